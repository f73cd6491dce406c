/*
 * Checks that SporeGermination sorts three dark spores on a bright 16-bit background into
 * germinated, ungerminated and overgrown, going by the rows of its "Germination table".
 */
package DorreVia.MBTH;

import static org.junit.Assert.assertArrayEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import org.junit.Test;

public class SporeGerminationIT extends ImageJTest {

	@Test
	public void sporesAreSortedIntoGerminatedUngerminatedAndOvergrown() {
		int frames = 5;
		ImagePlus imp = IJ.createImage("spores", "16-bit black", 200, 200, frames);
		for (int t = 1; t <= frames; t++) {
			ImageProcessor ip = imp.getStack().getProcessor(t);
			ip.setColor(20000);
			ip.fill();
			ip.setColor(1000);
			ip.fillOval(34, 34, 12, 12); // stays round and alike
			ip.fillOval(134, 34, 12, 12); // grows a long tube from frame 3 on
			if (t >= 3) {
				// The tube starts at x 145 and is 8 * (t - 2) + 4 px long: 12 px in frame 3 and 28
				// px in frame 5.
				ip.fillRect(145, 38, 8 * (t - 2) + 4, 4);
			}
			ip.fillOval(34, 134, 12, 12); // 14 to 50 px larger and less round in frame 2 than in 3
			ip.fillRect(45, 139, t <= 2 ? 20 : 8, 3);
		}
		imp.setDimensions(1, 1, frames);
		imp.show();
		new SporeGermination().run("");
		ResultsTable rt = table("Germination table");
		String[] rows = new String[rt.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = rt.getStringValue("Spore #", i) + " " + rt.getStringValue("X", i) + ","
					+ rt.getStringValue("Y", i) + " " + rt.getStringValue("Germination frame", i) + " "
					+ rt.getStringValue("Overgrown frame", i);
		}
		// Each group opens with a heading row whose other cells are blank. The spore with the tube
		// gets germination frame 0 and is overgrown in frame 5.
		assertArrayEquals(new String[] { "Germinated ,  ", "1 41,140 2 N.D.", "Ungerminated ,  ",
				"3 40,40 N.D. N.D.", "Overgrown ,  ", "2 149,39 0 5" }, rows);
	}
}
