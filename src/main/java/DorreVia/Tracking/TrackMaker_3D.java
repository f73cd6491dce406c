package DorreVia.Tracking;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Tracks the tips of a time series: the tip particles (pixels of 255) of each frame are linked to
 * the nearest tip of the frame before that no nearer tip has claimed, and a tip left over starts a new track.
 * The tracks are saved as Tracks.csv in the given folder, a row per tip per frame.
 */
public class TrackMaker_3D {

	public TrackMaker_3D(ImagePlus tips, boolean show, String outputdir) {
		ImageStack is = tips.getImageStack();
		ResultsTable rt = new ResultsTable();
		double[][] previous = new double[0][];
		int[] previousTracks = new int[0];
		int nTracks = 0;
		for (int f = 1; f <= is.getSize(); f++) {
			double[][] current = getTips(is.getProcessor(f));
			int[] currentTracks = new int[current.length];
			boolean[] claimed = new boolean[previous.length];
			// all pairs of a tip and a tip of the frame before, the nearest first
			ArrayList<double[]> pairs = new ArrayList<double[]>();
			for (int i = 0; i < current.length; i++) {
				for (int j = 0; j < previous.length; j++) {
					pairs.add(new double[] { Math.hypot(current[i][0] - previous[j][0],
							current[i][1] - previous[j][1]), i, j });
				}
			}
			pairs.sort((a, b) -> Double.compare(a[0], b[0]));
			for (double[] pair : pairs) {
				int i = (int) pair[1];
				int j = (int) pair[2];
				if (currentTracks[i] == 0 && !claimed[j]) {
					currentTracks[i] = previousTracks[j];
					claimed[j] = true;
				}
			}
			for (int i = 0; i < current.length; i++) {
				if (currentTracks[i] == 0) {
					currentTracks[i] = ++nTracks;
				}
				rt.incrementCounter();
				rt.addValue("Track", currentTracks[i]);
				rt.addValue("Frame", f);
				rt.addValue("X", current[i][0]);
				rt.addValue("Y", current[i][1]);
			}
			previous = current;
			previousTracks = currentTracks;
		}
		if (show) {
			rt.show("Tracks");
		}
		try {
			rt.saveAs(outputdir + "Tracks.csv");
		} catch (IOException e) {
			IJ.log("could not save the tracks");
			e.printStackTrace();
		}
	}

	/**
	 * The centroids {x, y} of the particles of 255 in one frame.
	 */
	double[][] getTips(ImageProcessor frame) {
		ImageProcessor ip = frame.duplicate();
		ip.setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
		ResultsTable rt = new ResultsTable();
		ParticleAnalyzer pa = new ParticleAnalyzer(0, Measurements.CENTROID, rt, 0,
				Double.POSITIVE_INFINITY);
		pa.analyze(new ImagePlus("frame", ip), ip);
		double[][] centroids = new double[rt.size()][];
		for (int i = 0; i < centroids.length; i++) {
			centroids[i] = new double[] { rt.getValue("X", i), rt.getValue("Y", i) };
		}
		return centroids;
	}
}
