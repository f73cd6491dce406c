package DorreVia.MBTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.process.ImageProcessor;

import org.junit.Test;

public class RemoveSkeletonCenterIT extends ImageJTest {

	/**
	 * Eight frames of a colony whose eight arms grow 20 px a frame, but for the one to the right
	 * that stops after frame 4, and a small speck.
	 */
	static ImagePlus colony() {
		ImagePlus imp = IJ.createImage("colony", "8-bit black", 400, 400, 8);
		for (int t = 1; t <= 8; t++) {
			ImageProcessor ip = imp.getStack().getProcessor(t);
			ip.setColor(255);
			for (int a = 0; a < 8; a++) {
				int l = 30 + 20 * (a == 0 ? Math.min(t, 4) : t);
				ip.drawLine(200, 200, 200 + (int) Math.round(l * Math.cos(a * Math.PI / 4)),
						200 + (int) Math.round(l * Math.sin(a * Math.PI / 4)));
			}
			ip.fillOval(10, 10, 6, 6);
		}
		imp.setDimensions(1, 1, 8);
		Prefs.blackBackground = true;
		return imp;
	}

	@Test
	public void theProjectedSkeletonOfTheColonyIsShown() {
		ImagePlus imp = colony();
		imp.show();
		new removeSkeletonCenter().run("");
		ImagePlus skeleton = IJ.getImage();
		assertEquals("MAX_DUP_colony", skeleton.getTitle());
		ImageProcessor ip = skeleton.getProcessor();
		int[] histogram = ip.getHistogram();
		// one pixel wide arms of up to 190 px, the speck (under 1000 px) dropped
		assertEquals(400 * 400, histogram[0] + histogram[255]);
		assertTrue(histogram[255] > 1000 && histogram[255] < 8 * 190);
		assertEquals(255, ip.get(200, 200));
		assertEquals(255, ip.get(11, 200));
		assertEquals(0, ip.get(12, 12));
	}

	@Test
	public void onlyTheTipsOutsideTheColonyOfTheFrameBeforeAreKept() {
		ImagePlus imp = colony();
		removeSkeletonCenter rsc = new removeSkeletonCenter();
		ImagePlus tips = rsc.getTips(imp, rsc.getRois(imp));
		for (int t = 1; t <= 8; t++) {
			// the arm ends, grown to 3x3, with the value 0: from frame 5 on without the stopped arm
			int[] histogram = tips.getStack().getProcessor(t).getHistogram();
			assertEquals("frame " + t, (t <= 4 ? 8 : 7) * 9, histogram[0]);
		}
	}
}
