/*
 * Stand-in for Fiji's Hyperstack_rearranger plug-in, which no Maven registry serves; written from
 * this project's calls, it hands the work on to ImageJ's own HyperStackConverter.
 */
package fiji.stacks;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.HyperStackConverter;
import ij.plugin.PlugIn;

public class Hyperstack_rearranger implements PlugIn {

	/**
	 * The command "Re-order Hyperstack ...": asks, for the channels, the slices and the frames, the
	 * dimension of the active image that becomes them.
	 */
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		String[] dimensions = { "Channels (c)", "Slices (z)", "Frames (t)" };
		GenericDialog gd = new GenericDialog("Re-order Hyperstack");
		gd.addChoice("channels", dimensions, dimensions[0]);
		gd.addChoice("slices", dimensions, dimensions[1]);
		gd.addChoice("frames", dimensions, dimensions[2]);
		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		String order = "";
		for (int i = 0; i < 3; i++) {
			order += "CZT".charAt(gd.getNextChoiceIndex());
		}
		reorderHyperstack(imp, order, false, true).updateAndRepaintWindow();
	}

	/**
	 * Returns the image with its dimensions in the order that newOrder names: its letters, in turn,
	 * name the dimension that becomes the channels, the slices and the frames, e.g. "CTZ" turns
	 * slices into frames and frames into slices. The image is reordered in place, neither shown nor
	 * closed.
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
