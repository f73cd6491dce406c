package DorreVia.MBTH;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SideVarianceIT {

	@Test
	public void deviationsAreTakenFromTheModeOnEachSide() {
		// mode 2; left: 2 pixels 1 below it; right: the mode itself, 2 pixels 1 above, 1 pixel 4 above
		int[] histogram = { 0, 2, 6, 2, 0, 0, 1 };
		double[] stats = new SideVariance().SideVar(histogram, 11);
		assertArrayEquals(new double[] { 1, 2, Math.sqrt(18.0 / 9), Math.sqrt(20.0 / 11), 26.0 / 11 },
				stats, 1e-12);
	}
}
