package DorreVia.MBTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;

import org.junit.Test;

public class RoiWithinRoiDistanceIT extends ImageJTest {

	@Test
	public void eachPairGetsItsDistanceOrDoesNotOverlap() {
		RoiManager rm = RoiManager.getRoiManager();
		rm.addRoi(new OvalRoi(50, 50, 200, 200)); // radius 100
		rm.addRoi(new OvalRoi(45, 40, 220, 220)); // radius 110, 5 px to the right: gaps 5 to 15
		rm.addRoi(new OvalRoi(300, 300, 40, 40)); // radius 20 ...
		rm.addRoi(new OvalRoi(285, 285, 70, 70)); // ... in radius 35 with the same centre
		new RoiWithinRoiDistance().run("");
		ResultsTable rt = table("Distances");
		assertEquals(6, rt.size());
		assertEquals("Roi 1 to Roi 2", rt.getStringValue("Comparing", 0));
		// enlarged 5 times the first ROI first leaves the second, 16 times it leaves it whole, and
		// after 11 fewer than half of its outline points stay inside
		assertEquals(5, rt.getValue("First outside", 0), 0);
		assertEquals(16, rt.getValue("All outside", 0), 0);
		assertEquals(11, rt.getValue("Distance", 0), 0);
		assertEquals("Roi 1 does not overlap with Roi 3", rt.getStringValue("Distance", 1));
		assertEquals("Roi 2 does not overlap with Roi 4", rt.getStringValue("Distance", 4));
		// the concentric outline leaves in one step: its distance is that step
		assertEquals("Roi 3 to Roi 4", rt.getStringValue("Comparing", 5));
		assertEquals(15, rt.getValue("First outside", 5), 0);
		assertEquals(16, rt.getValue("Distance", 5), 0);
	}

	@Test
	public void fewerThanTwoRoisAreReported() throws Exception {
		RoiManager.getRoiManager().addRoi(new Roi(10, 10, 20, 20));
		if (WindowManager.getWindow("Distances") != null) {
			WindowManager.getWindow("Distances").dispose();
		}
		assertTrue(showsMessage(() -> new RoiWithinRoiDistance().run("")));
		assertNull(table("Distances"));
	}
}
