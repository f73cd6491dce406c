/*
 * Checks Timed_Skeleton_Analysis on small drawn skeletons: a tree with a loop, a six-frame growing
 * skeleton, and a folder of both, chosen through the macro option "please". Full runs are judged
 * by the CSV tables and TIFF images written to a folder named after the image, beside the image's
 * file. Smaller tests call analyse2Dskeleton, getEdgeLengths, getCenter and getQI directly and
 * compare their fields with values worked out here.
 */
package DorreVia.MBTH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import sc.fiji.analyzeSkeleton.Graph;
import sc.fiji.analyzeSkeleton.SkeletonResult;

public class TimedSkeletonAnalysisIT extends ImageJTest {

	/** A skeletonized tree: a trunk, two branches, a side branch and, if asked, a closed loop. */
	static ImagePlus tree(String title, boolean loop) {
		ImagePlus imp = IJ.createImage(title, "8-bit black", 200, 200, 1);
		ImageProcessor ip = imp.getProcessor();
		ip.setColor(255);
		// The trunk rises from (100, 190) to (100, 100) and splits into left and right branches;
		// the side branch rises from (75, 75) on the left branch.
		ip.drawLine(100, 190, 100, 100);
		ip.drawLine(100, 100, 50, 50);
		ip.drawLine(100, 100, 150, 50);
		ip.drawLine(75, 75, 75, 30);
		if (loop) {
			// Three sides of a rectangle from x 100 to 150 and y 120 to 150, closed by the trunk
			// itself.
			ip.drawLine(100, 150, 150, 150);
			ip.drawLine(150, 150, 150, 120);
			ip.drawLine(150, 120, 100, 120);
		}
		return skeletonized(imp);
	}

	/** Skeletonizes the white lines drawn on black. */
	static ImagePlus skeletonized(ImagePlus imp) {
		// With blackBackground set, Skeletonize takes the white lines as foreground. The
		// preference is global and stays set after the test.
		Prefs.blackBackground = true;
		IJ.run(imp, "Skeletonize", "");
		return imp;
	}

	/** Six frames of a skeleton whose three arms grow 12 px a frame, away from (100, 100). */
	static ImagePlus growing() {
		ImagePlus imp = IJ.createImage("grow", "8-bit black", 200, 200, 6);
		for (int t = 1; t <= 6; t++) {
			ImageProcessor ip = imp.getStack().getProcessor(t);
			// The horizontal arm is 32 px in frame 1 and 92 px in frame 6. The diagonal arms move
			// d = round(0.7 * l) on each axis, close to the same length: l 32 gives d 22, about 31
			// px.
			int l = 20 + 12 * t;
			int d = (int) Math.round(l * 0.7);
			ip.setColor(255);
			ip.drawLine(100, 100, 100 - l, 100);
			ip.drawLine(100, 100, 100 + d, 100 - d);
			ip.drawLine(100, 100, 100 + d, 100 + d);
		}
		// The six slices become six frames, so the stack is read as a time series.
		imp.setDimensions(1, 1, 6);
		return imp;
	}

	static ResultsTable csv(File dir, String name) throws Exception {
		return ResultsTable.open(new File(dir, name).getPath());
	}

	/**
	 * Counts the rows whose value in the column is not 0.
	 */
	static int nonZero(ResultsTable rt, String column) {
		int n = 0;
		for (int i = 0; i < rt.size(); i++) {
			n += rt.getValue(column, i) != 0 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void a2DSkeletonGivesItsTablesLacunaeAndComplexityImages() throws Exception {
		ImagePlus imp = tree("tree", true);
		imp.getCalibration().setUnit("um");
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = 2; // a pixel over one unit
		// openSaved gives the image a file path and shows it, so the run writes its folder into
		// tmp.
		openSaved(imp, tmp.getRoot());
		new Timed_Skeleton_Analysis().run("");
		File out = new File(tmp.getRoot(), "tree");
		for (String name : new String[] { "Lacunas", "LacunaSummary", "LengthTable", "StartAngles",
				"EndAngles", "ChangeInAngles", "Tortuosities", "AngleChangePerMicron",
				"SmallestBranchAngles", "ConvexHullArea", "Summary", "ApicalDominance" }) {
			// Each table is named by its kind followed by the image title.
			assertTrue(name, new File(out, name + "tree.csv").isFile());
		}
		// 8 branches: the 4 ending in a tip have depth 1, the others depth 2
		ResultsTable lengths = csv(out, "LengthTabletree.csv");
		assertEquals(4, nonZero(lengths, "depth1"));
		assertEquals(4, nonZero(lengths, "depth2"));
		ResultsTable summary = csv(out, "Summarytree.csv");
		assertEquals(8, summary.getValue("# of measurements", 0), 0);
		// the two loop edges and the two trunk edges that meet the loop are cycle edges
		assertEquals(4, summary.getValue("# of measurements (no cycles)", 0), 0);
		double total = 0;
		for (int i = 0; i < lengths.size(); i++) {
			total += lengths.getValue("depth1", i) + lengths.getValue("depth2", i);
		}
		// The two depth columns together must add up to the Summary's Total length.
		assertEquals(total, summary.getValue("Total length", 0), 0.01);
		assertEquals(1, csv(out, "Lacunastree.csv").size());
		ResultsTable angles = csv(out, "SmallestBranchAnglestree.csv");
		assertEquals(4, angles.size());
		// the largest is the right angle between the two branches at the top of the trunk
		assertEquals(90, Arrays.stream(angles.getColumnAsDoubles(0)).max().getAsDouble(), 0);
		assertEquals(1, csv(out, "ApicalDominancetree.csv").size());
		int[] links = IJ.openImage(new File(out, "ComplexityStack.tif").getPath()).getProcessor().getHistogram();
		// each link between vertices carries the level of the vertex it reaches: 3, 5, 7, ...
		assertTrue(links[3] > 0 && links[5] > 0 && links[7] > 0);
		ImagePlus depths = IJ.openImage(new File(out, "ComplexityStackCenter.tif").getPath());
		// The depth image holds values up to 2, matching the depth1 and depth2 columns.
		assertEquals(2, depths.getStatistics().max, 0);
		// Colour 1 of the lookup table has different red and green values, so the table is not
		// grey.
		Color one = new Color(depths.getProcessor().getColorModel().getRGB(1));
		assertNotEquals("glasbey_on_dark, not grey", one.getRed(), one.getGreen());
	}

	@Test
	public void aTimeSeriesGivesTipsTracksAndPerFrameTables() throws Exception {
		openSaved(growing(), tmp.getRoot());
		// a ROI left in the ROI Manager by an earlier analysis, over a tip of frame 1
		RoiManager.getRoiManager().addRoi(new Roi(110, 70, 30, 30));
		new Timed_Skeleton_Analysis().run("");
		File out = new File(tmp.getRoot(), "grow");
		// Tips.tif keeps one frame per input frame.
		assertEquals(6, IJ.openImage(new File(out, "Tips.tif").getPath()).getNFrames());
		assertTrue(new File(out, "CenterRemoved.tif").isFile());
		assertEquals(6, csv(out, "Summarygrow.csv").size());
		for (String name : new String[] { "InternalBranch", "CH", "BranchAngles", "Centers", "Quadrants" }) {
			assertTrue(name, new File(out, name + "grow.csv").isFile());
		}
		// three tracks, each following its tip 12 px a frame away from the centre
		ResultsTable tracks = csv(out, "Tracks.csv");
		// 18 rows: 3 tips in each of 6 frames.
		assertEquals(18, tracks.size());
		// The rows go frame by frame, 3 per frame, so row i and row i - 3 are the same tip one
		// frame apart. It must keep its track and move 12 ± 1 px further from (100, 100).
		for (int i = 3; i < tracks.size(); i++) {
			assertEquals(tracks.getValue("Track", i - 3), tracks.getValue("Track", i), 0);
			double before = Math.hypot(tracks.getValue("X", i - 3) - 100, tracks.getValue("Y", i - 3) - 100);
			double now = Math.hypot(tracks.getValue("X", i) - 100, tracks.getValue("Y", i) - 100);
			assertEquals(12, now - before, 1);
		}
	}

	@Test
	public void withNoImageOpenEveryTifOfTheChosenFolderIsAnalysed() throws Exception {
		File dir = tmp.newFolder();
		IJ.saveAsTiff(tree("tree1", true), new File(dir, "tree1.tif").getPath());
		IJ.saveAsTiff(tree("tree2", true), new File(dir, "tree2.tif").getPath());
		IJ.saveAsTiff(growing(), new File(dir, "grow.tif").getPath());
		// The option answers the folder chooser that opens when no image is open.
		Macro.setOptions("please=[" + dir + "]");
		new Timed_Skeleton_Analysis().run("");
		// each image's own lacuna, and all tips of the time series
		assertEquals(1, csv(new File(dir, "tree1"), "Lacunastree1.csv").size());
		assertEquals(1, csv(new File(dir, "tree2"), "Lacunastree2.csv").size());
		assertEquals(18, csv(new File(dir, "grow"), "Tracks.csv").size());
	}

	@Test
	public void thePublicVariantSavesTheComplexityImagesOnly() {
		ImagePlus imp = openSaved(tree("tree", true), tmp.getRoot());
		// With the flag set, only the three complexity images are written, and the "Lengthtable"
		// window gets one row of eight columns.
		new Timed_Skeleton_Analysis().Analyse(imp, true);
		File out = new File(tmp.getRoot(), "tree");
		String[] saved = out.list();
		Arrays.sort(saved);
		assertArrayEquals(new String[] { "ComplexityEdgeStack.tif", "ComplexityStack.tif",
				"ComplexityStackCenter.tif" }, saved);
		ResultsTable lengths = table("Lengthtable");
		assertEquals(1, lengths.size());
		assertEquals(8, lengths.getLastColumn() + 1);
	}

	@Test
	public void onlyEdgesOnOrBesideALoopAreCycleEdges() {
		Timed_Skeleton_Analysis tsa = new Timed_Skeleton_Analysis();
		SkeletonResult[] looped = tsa.analyse2Dskeleton(tree("loop", true));
		// Result 1 holds the cycle graph: the test expects it to have 2 vertices and 4 edges.
		Graph cycles = looped[1].getGraph()[0];
		assertEquals(2, cycles.getVertices().size());
		assertEquals(4, cycles.getEdges().size());
		SkeletonResult[] plain = tsa.analyse2Dskeleton(tree("plain", false));
		// Without the loop the cycle graph has no edges, while the main graph still has some.
		assertTrue(plain[1].getGraph()[0].getEdges().isEmpty());
		assertFalse(plain[0].getGraph()[0].getEdges().isEmpty());
	}

	@Test
	public void anEdgeBetweenBranchPointsMetBeforeItsNeighboursGetsDepthTwo() {
		// a loop at the top, between two branch points that each have a stem down to a tip
		ImagePlus imp = IJ.createImage("theta", "8-bit black", 200, 200, 1);
		ImageProcessor ip = imp.getProcessor();
		ip.setColor(255);
		// The stems meet the oval at its leftmost and rightmost points (60, 50) and (140, 50).
		// Those points are the two branch points, joined by both arcs of the oval.
		ip.drawOval(60, 20, 80, 60);
		ip.drawLine(60, 50, 60, 150);
		ip.drawLine(140, 50, 140, 150);
		Timed_Skeleton_Analysis tsa = new Timed_Skeleton_Analysis();
		SkeletonResult[] sr = tsa.analyse2Dskeleton(skeletonized(imp));
		int[] depths = tsa.getEdgeLengths(sr[0], sr[1]).depthE[0];
		Arrays.sort(depths);
		// Each stem ends in a tip and has depth 1; each arc joins the two branch points and has
		// depth 2.
		assertArrayEquals(new int[] { 1, 1, 2, 2 }, depths);
	}

	@Test
	public void deviationsAreTakenFromTheMeanOfTheirOwnEdgesAtEveryDepth() {
		Timed_Skeleton_Analysis tsa = new Timed_Skeleton_Analysis();
		SkeletonResult[] sr = tsa.analyse2Dskeleton(tree("loop", true));
		Timed_Skeleton_Analysis.ImageEdgeLengths iel = tsa.getEdgeLengths(sr[0], sr[1]);
		// maxmin is the number of depths, so these arrays hold one sum per depth.
		double[] varD = new double[iel.maxmin];
		double[] varDC = new double[iel.maxmin];
		double varLC = 0;
		// For each edge of graph 0, the squared gap from the mean length of its depth is added up.
		// Edges not on a cycle are also measured from the no-cycle means. These are plain sums,
		// not divided by a count.
		for (int j = 0; j < iel.lengths[0].length; j++) {
			double l = iel.lengths[0][j];
			int d = iel.depthE[0][j] - 1;
			varD[d] += Math.pow(l - iel.avDepthLength[d], 2);
			if (!iel.cycled[0][j]) {
				varDC[d] += Math.pow(l - iel.avDepthLengthC[d], 2);
				varLC += Math.pow(l - iel.avLengthC, 2);
			}
		}
		assertEquals(2, iel.maxmin);
		assertArrayEquals(varD, iel.varD, 1e-9);
		assertArrayEquals(varDC, iel.varDC, 1e-9);
		assertEquals(varLC, iel.varLC, 1e-9);
	}

	@Test
	public void eachGraphIsCentredOnItsOwnVertices() {
		ImagePlus imp = IJ.createImage("bars", "8-bit black", 300, 100, 1);
		imp.getProcessor().setColor(255);
		imp.getProcessor().drawLine(20, 50, 80, 50);
		imp.getProcessor().drawLine(200, 50, 260, 50);
		Timed_Skeleton_Analysis tsa = new Timed_Skeleton_Analysis();
		double[] centres = tsa.getCenter(tsa.analyse2Dskeleton(imp)[0], imp.getCalibration());
		// Each bar is its own graph, centred halfway between its end vertices: (20 + 80) / 2 = 50
		// and (200 + 260) / 2 = 230, as x, y pairs at a scale of 1 px per unit.
		assertArrayEquals(new double[] { 50, 50, 230, 50 }, centres, 0);
	}

	@Test
	public void compassFractionsAddTheirNeighbouringQuadrants() {
		ImagePlus imp = IJ.createImage("mass", "8-bit black", 100, 100, 1);
		imp.getProcessor().setColor(255);
		imp.getProcessor().fillRect(60, 10, 10, 10); // north-east of (50, 50)
		imp.getProcessor().fillRect(10, 60, 30, 10); // south-west, three times as much
		double[] qi = new Timed_Skeleton_Analysis().getQI(imp, new double[] { 50, 50 });
		// The 100 px block lies to the north-east and the 300 px block to the south-west: 0.25 and
		// 0.75 of the 400 px. In the order N, NE, E, SE, S, SW, W, NW, N = NE + NW = 0.25, E = NE
		// + SE = 0.25, S = SE + SW = 0.75, W = SW + NW = 0.75, and SE and NW are 0.
		assertArrayEquals(new double[] { 0.25, 0.25, 0.25, 0, 0.75, 0.75, 0.75, 0 }, qi, 1e-9);
	}
}
