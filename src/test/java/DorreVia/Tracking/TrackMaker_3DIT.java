/*
 * Checks TrackMaker_3D on three frames of 3x3 tips. The nearest pairs link first, a tip whose
 * nearest tip is taken goes to the next free one, and a tip left over starts track 3.
 */
package DorreVia.Tracking;

import static org.junit.Assert.assertArrayEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackMaker_3DIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nearestPairsLinkFirstAndLeftOverTipsStartTracks() throws Exception {
		int[][][] tips = { { { 30, 50 }, { 70, 50 } }, // P, Q
				{ { 40, 50 }, { 46, 58 } }, // R nearest to P; S nearer to P than to Q, but P is taken
				{ { 40, 40 }, { 48, 62 }, { 80, 90 } } }; // near R, near S, and one left over
		ImagePlus imp = IJ.createImage("Tips", "8-bit black", 100, 100, tips.length);
		for (int f = 0; f < tips.length; f++) {
			ImageProcessor ip = imp.getStack().getProcessor(f + 1);
			ip.setColor(255);
			for (int[] tip : tips[f]) {
				// ImageJ puts pixel centres at +0.5, so the square around x 30 has its centroid at
				// 30.5.
				ip.fillRect(tip[0] - 1, tip[1] - 1, 3, 3);
			}
		}
		// The folder is given with a trailing slash, since the constructor puts the file name
		// straight after it.
		new TrackMaker_3D(imp, false, tmp.getRoot() + "/");
		ResultsTable rt = ResultsTable.open(new File(tmp.getRoot(), "Tracks.csv").getPath());
		// In frame 2, R–P is 10, S–P is 17.9 and S–Q is 25.3, so R takes track 1 and S gets track
		// 2. In frame 3 the tips lie 10 and 4.5 px from R and S, and (80, 90) starts track 3.
		assertArrayEquals(new double[] { 1, 2, 1, 2, 1, 2, 3 }, rt.getColumn("Track"), 0);
		assertArrayEquals(new double[] { 1, 1, 2, 2, 3, 3, 3 }, rt.getColumn("Frame"), 0);
		assertArrayEquals(new double[] { 30.5, 70.5, 40.5, 46.5, 40.5, 48.5, 80.5 }, rt.getColumn("X"), 0);
	}
}
