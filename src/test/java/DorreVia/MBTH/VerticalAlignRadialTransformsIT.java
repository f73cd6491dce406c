/*
 * Checks VerticalAlignRadialTransforms.main, which takes no arguments and reads a stack from a
 * fixed path. Three 360 px wide frames of one angular profile, rotated by 0, 30 and 250 px, must
 * come out as equal columns in the "Arrays" table and as equal slices in the saved aligned image.
 */
package DorreVia.MBTH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

public class VerticalAlignRadialTransformsIT extends ImageJTest {

	@Test
	public void mainRealignsTheFramesByTheirProfiles() {
		// the file that main opens, relative to the working directory
		File dir = new File("F:/data/projects/colony morphology/Testing000003/optimized");
		dir.mkdirs();
		// Old files are removed, so the run reads and writes only this test's files.
		for (File old : dir.listFiles()) {
			old.delete();
		}
		int[] shifts = { 0, 30, 250 };
		ImagePlus imp = IJ.createImage("radial", "8-bit black", 360, 60, shifts.length);
		for (int f = 0; f < shifts.length; f++) {
			ImageProcessor ip = imp.getStack().getProcessor(f + 1);
			for (int x = 0; x < 360; x++) {
				// Pixel x shows the profile at angle x minus the frame's shift, wrapped into 0 to
				// 359. For example, shift 250 at x 290 gives angle 40, the start of the 200 band.
				int angle = (x + 360 - shifts[f]) % 360;
				// The profile has a 40 px band of 200, a 10 px band of 120, and 50 elsewhere, so
				// it has only one best alignment.
				int value = angle >= 40 && angle < 80 ? 200 : angle >= 200 && angle < 210 ? 120 : 50;
				ip.setColor(value);
				ip.drawLine(x, 0, x, 59);
			}
		}
		IJ.saveAsTiff(imp, new File(dir, "optimizedRadial_Transformed_Images.tif").getPath());
		VerticalAlignRadialTransforms.main(new String[0]);
		ResultsTable rt = table("Arrays");
		assertEquals(360, rt.size());
		// One row per angle and one column per frame; equal columns mean the profiles were brought
		// into line.
		assertArrayEquals(rt.getColumn("Col 0"), rt.getColumn("Col 1"), 0);
		assertArrayEquals(rt.getColumn("Col 0"), rt.getColumn("Col 2"), 0);
		ImagePlus aligned = IJ.openImage(new File(dir,
				"optimizedRadial_Transformed_Images.tifaligned_Profile.tif").getPath());
		assertEquals(360, aligned.getWidth());
		assertArrayEquals((byte[]) aligned.getStack().getPixels(1), (byte[]) aligned.getStack().getPixels(2));
		assertArrayEquals((byte[]) aligned.getStack().getPixels(1), (byte[]) aligned.getStack().getPixels(3));
	}
}
