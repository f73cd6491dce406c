/*
 * Stand-in for Fiji's Hyperstack_rearranger plug-in, which no Maven registry serves; written from
 * this project's call, it hands the work on to ImageJ's own HyperStackConverter.
 */
package fiji.stacks;

import ij.ImagePlus;
import ij.plugin.HyperStackConverter;

public class Hyperstack_rearranger {

	/**
	 * Returns the image with its dimensions in the order that newOrder names: its letters, in turn,
	 * name the dimension that becomes the channels, the slices and the frames, e.g. "CTZ" turns
	 * slices into frames and frames into slices. The image is neither shown nor closed.
	 */
	public static ImagePlus reorderHyperstack(ImagePlus imp, String newOrder,
			boolean duplicate, boolean show) {
		String czt = "CZT";
		int[] old = { imp.getNChannels(), imp.getNSlices(), imp.getNFrames() };
		int[] dims = new int[3];
		char[] order = new char[3];
		for (int i = 0; i < 3; i++) {
			int from = czt.indexOf(Character.toUpperCase(newOrder.charAt(i)));
			dims[i] = old[from];
			order[from] = czt.charAt(i);
		}
		return HyperStackConverter.toHyperStack(imp, dims[0], dims[1], dims[2],
				"xy" + new String(order).toLowerCase(), "color");
	}
}
