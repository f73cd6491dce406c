/*
 * Checks RadialAlignColonies on two-slice 8-bit stacks. doAlign either centres each slice on its
 * ROI or shifts it by given offsets. doRotateAlign turns slice 2 to match slice 1 and saves a
 * stack of trial rotations in ImageJ's temp folder.
 */
package DorreVia.MBTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.File;

import org.junit.Test;

public class RadialAlignColoniesIT extends ImageJTest {

	/**
	 * Sum of absolute pixel differences over the points of the ROI; it is 0 only where both images
	 * agree at every point.
	 */
	static double difference(ImageProcessor a, ImageProcessor b, Roi within) {
		double sum = 0;
		for (Point p : within.getContainedPoints()) {
			sum += Math.abs(a.getf(p.x, p.y) - b.getf(p.x, p.y));
		}
		return sum;
	}

	@Test
	public void slicesAreCentredOnTheirRoisAndTurnedToMatchSliceOne() {
		ImagePlus imp = IJ.createImage("colonies", "8-bit black", 300, 300, 2);
		for (int s = 1; s <= 2; s++) {
			ImageProcessor ip = imp.getStack().getProcessor(s);
			ip.setColor(255);
			ip.fillRect(20, 30, 80, 60); // the colony, off centre
			ip.setColor(120);
			ip.fillRect(20, 30, 80, 15); // a mark on its upper side
			ip.fillRect(50, 50, 10, 30);
		}
		Roi colony = new Roi(20, 30, 80, 60);
		ImagePlus aligned = new RadialAlignColonies().doAlign(imp, new Roi[] { (Roi) colony.clone(), colony });
		ImageProcessor first = aligned.getStack().getProcessor(1);
		// The colony at (20, 30), 80 by 60, must be moved so that the image centre lies on it and
		// its old corner is left black.
		assertEquals(255, first.get(150, 150));
		assertEquals(0, first.get(30, 40));
		aligned.setSlice(2);
		// Slice 2 is turned 40 degrees, so doRotateAlign has a known rotation to undo.
		IJ.run(aligned, "Rotate... ", "angle=40 grid=1 interpolation=Bilinear fill slice");
		File rotations = new File(IJ.getDirectory("temp"), "rotating.tif");
		// The file is deleted first, so the last check sees only what doRotateAlign writes.
		rotations.delete();
		Roi oval = new OvalRoi(90, 90, 120, 120);
		double before = difference(first, aligned.getStack().getProcessor(2), oval);
		new RadialAlignColonies().doRotateAlign(aligned);
		double after = difference(aligned.getStack().getProcessor(1), aligned.getStack().getProcessor(2), oval);
		// Within the central circle, alignment must cut the difference to under a tenth of what it
		// was.
		assertTrue(before + " then " + after, after < before / 10);
		assertEquals(360, IJ.openImage(rotations.getPath()).getStackSize());
	}

	@Test
	public void slicesAreShiftedByReadyShifts() {
		ImagePlus imp = IJ.createImage("colonies", "8-bit black", 100, 100, 2);
		imp.getStack().getProcessor(2).set(10, 10, 255);
		new RadialAlignColonies().doAlign(imp, new int[][] { { 0, 0 }, { 5, -3 } });
		// The offset {5, -3} moves the pixel at (10, 10) to (15, 7), in the stack passed in.
		assertEquals(255, imp.getStack().getProcessor(2).get(15, 7));
	}
}
