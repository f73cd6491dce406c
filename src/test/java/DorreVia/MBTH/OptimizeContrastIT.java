/*
 * Checks that OptimizeContrast, given a folder through the macro option "please", writes an
 * optimized copy of each .tif in it, where the square near the lower right corner has a mean of
 * 200 within 1.
 */
package DorreVia.MBTH;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;

import java.io.File;

import org.junit.Test;

public class OptimizeContrastIT extends ImageJTest {

	@Test
	public void everyTifOfTheFolderIsSavedWithItsReferenceSquareAt200() throws Exception {
		File dir = tmp.newFolder("my images");
		IJ.saveAsTiff(IJ.createImage("a", "8-bit ramp", 400, 400, 1), new File(dir, "a.tif").getPath());
		IJ.saveAsTiff(IJ.createImage("b", "16-bit ramp", 300, 250, 1), new File(dir, "b.tif").getPath());
		Macro.setOptions("please=[" + dir + "]");
		new OptimizeContrast().run("");
		for (String name : new String[] { "a", "b" }) {
			ImagePlus out = IJ.openImage(new File(dir, name + ".tif_optimized.tif").getPath());
			// The square starts 200 px from the right and bottom edges and is 150 px wide, so it
			// ends 50 px short of them.
			out.setRoi(out.getWidth() - 200, out.getHeight() - 200, 150, 150);
			assertEquals(name, 200, out.getStatistics().mean, 1);
		}
		// The two inputs plus their two copies: nothing else may be written to the folder.
		assertEquals(4, dir.list().length);
	}
}
