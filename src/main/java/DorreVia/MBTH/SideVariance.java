/*
 * Summarizes an intensity histogram, tH[i] being the number of pixels of value i: it finds the
 * mean, the mode and the root-mean-square spread around the mode below it, from it upward and
 * overall, returned as {left, mode, right, total, mean}.
 */
package DorreVia.MBTH;

import ij.IJ;

public class SideVariance {

	public double[] SideVar(int[] tH, int pixels) {
		double totalInt = 0;
		double mean = 0;
		double mode = 0;
		double modeVal = 0;
		double leftHand = 0;
		double rightHand = 0;
		double countL = 0;
		double countR = 0;
		double[] stats = new double[5];
		// Example: tH {1, 3, 1} with pixels 5 gives mean 1, mode 1, left 1, right sqrt(1/4) = 0.5
		// and total sqrt(2/5), about 0.63; the mode bin counts toward the right side, and an empty
		// side gives NaN.
		for (int i = 0; i < tH.length; i++) {
			totalInt += (double) i * tH[i];
			if (tH[i] > mode) {
				mode = tH[i];
				modeVal = i;
			}
		}
		mean = totalInt / pixels;
		IJ.log(mean+", mode:" + modeVal);
		stats[1] = modeVal;
		// deviations from the mode, separately for each side of the histogram
		for (int i = 0; i < tH.length; i++) {
			if (i < modeVal) {

				leftHand += Math.pow((modeVal - i),2) * tH[i];
				countL += tH[i];
			} else {
				rightHand += Math.pow((i - modeVal),2) * tH[i];
				countR += tH[i];
			}
		}
		double ldev = Math.sqrt(leftHand / countL);
		double rdev = Math.sqrt(rightHand / countR);
		double totaldev = Math.sqrt((leftHand + rightHand) / (countL + countR));
		stats[0] = ldev;
		stats[2] = rdev;
		stats[3] = totaldev;
		stats[4] = mean;
		return stats;
	}

}
