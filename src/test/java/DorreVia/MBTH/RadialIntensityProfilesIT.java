package DorreVia.MBTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.gui.PointRoi;
import ij.measure.ResultsTable;
import ij.plugin.HyperStackConverter;
import ij.process.ImageProcessor;

import org.junit.Test;

public class RadialIntensityProfilesIT extends ImageJTest {

	/** Channel 1: a disc of 100 (radius 50); channel 2: a ring of 80 (radii 30 to 60); both centred. */
	static ImagePlus twoChannels() {
		ImagePlus imp = IJ.createImage("two", "8-bit black", 200, 200, 2);
		ImageProcessor ch1 = imp.getStack().getProcessor(1);
		ImageProcessor ch2 = imp.getStack().getProcessor(2);
		ch1.setColor(100);
		ch1.fillOval(50, 50, 100, 100);
		ch2.setColor(80);
		ch2.fillOval(40, 40, 120, 120);
		ch2.setColor(0);
		ch2.fillOval(70, 70, 60, 60);
		return HyperStackConverter.toHyperStack(imp, 2, 1, 1, "grayscale");
	}

	@Test
	public void ringsFromTheCentreGiveMeansAboveBackgroundPerChannelAndPair() {
		twoChannels().show();
		Macro.setOptions("starting=Center circlesize=20 background=20 background_0=20");
		new RadialIntensityProfiles().run("");
		ResultsTable rt = table("Summary");
		assertEquals(20, rt.size());
		// ring 1: the central circle of diameter 20, only channel 1 above background
		assertEquals(100, rt.getValue("Ch1 value", 0), 0);
		assertEquals(Math.PI * 100, rt.getValue("Ch1 count", 0), 10);
		assertEquals(0, rt.getValue("Ch2 count", 0), 0);
		assertTrue(Double.isNaN(rt.getValue("Ch2 value", 0)));
		// ring 4 (radii 30 to 40): both channels, and each pair mean under its own channel
		assertEquals(100, rt.getValue("ch1.0&2.0 value", 3), 0);
		assertEquals(80, rt.getValue("ch2.0&1.0 value", 3), 0);
		assertEquals(rt.getValue("Ch2 count", 3), rt.getValue("ch1.0&2.0 count", 3), 0);
		// ring 6 (radii 50 to 60): channel 2 only
		assertEquals(0, rt.getValue("Ch1 count", 5), 0);
		assertEquals(80, rt.getValue("Ch2 value", 5), 0);
	}

	@Test
	public void aPointSelectionCentresTheRings() {
		ImagePlus imp = twoChannels();
		imp.setRoi(new PointRoi(100, 40));
		imp.show();
		Macro.setOptions("starting=[point selection] circlesize=20 background=20 background_0=20");
		new RadialIntensityProfiles().run("");
		ResultsTable rt = table("Summary");
		// the first circle lies in channel 2's ring, outside channel 1's disc
		assertEquals(0, rt.getValue("Ch1 count", 0), 0);
		assertEquals(80, rt.getValue("Ch2 value", 0), 0);
	}
}
