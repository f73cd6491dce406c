/*
 * Measures branching skeleton networks in binary images with AnalyzeSkeleton and writes images and
 * CSV tables into a folder beside the source image. run takes the active image, or every .tif in a
 * chosen folder, and hands it to Analyse. Analyse treats a single plane as one 2D skeleton and a
 * stack with several slices or frames as a series of 2D planes processed one after another. For
 * each plane, analyse2Dskeleton builds the skeleton graph plus a cycle-only copy, and
 * getEdgeLengths uses both to give every edge a depth. The angle, complexity, convex hull, center,
 * quadrant and apical dominance methods read those same graphs and depths. The progress bar field
 * is shared by the per-frame helpers, which advance it as they loop.
 */
package DorreVia.MBTH;

import DorreVia.Tracking.TrackMaker_3D;

import fiji.stacks.Hyperstack_rearranger;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.ProgressBar;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.process.ImageStatistics;

import java.awt.Button;
import java.awt.Polygon;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import sc.fiji.analyzeSkeleton.AnalyzeSkeleton_;
import sc.fiji.analyzeSkeleton.Edge;
import sc.fiji.analyzeSkeleton.Graph;
import sc.fiji.analyzeSkeleton.Point;
import sc.fiji.analyzeSkeleton.SkeletonResult;
import sc.fiji.analyzeSkeleton.Vertex;

/**
 * This plugin contains functions to analyze binary image stacks of skeletonized images
 *
 */
public class Timed_Skeleton_Analysis implements PlugIn {
	/**
	 * Shared progress bar. The stack branch of both Analyse methods places it in a dialog, and
	 * each per-frame helper calls show(i + 1, n) while it steps through frames.
	 */
	ProgressBar pb = new ProgressBar(500, 10);

	/**
	 * Starts ImageJ, opens a fixed test image and shows it, so run takes the active-image branch.
	 */
	public static void main(String[] arg) {
		ImageJ imageJ = new ImageJ();
		imageJ.getInfo();
		ImagePlus imp = IJ.openImage("F:/OneDrive - Example Org/projects/Single colony development/SK54-2.tif");
		imp.show();
		Timed_Skeleton_Analysis tsa = new Timed_Skeleton_Analysis();
		tsa.run("");
	}

	/**
	 * With no image open, asks for a folder and analyses every .tif file in it; otherwise only the
	 * active image is analysed.
	 */
	@Override
	public void run(String arg) {
		if (WindowManager.getImageCount() <= 0) {
			DirectoryChooser dc = new DirectoryChooser(
					"Please select the folder to which contains the skeletonized image stacks");
			String dir = dc.getDirectory();
			if (dir == null) {
				return;
			}
			File folder = new File(dir);
			File[] LOF = folder.listFiles();

			// The .tif check ignores case but does not match .tiff. Each image is shown before
			// Analyse so that it is the current image, whose folder IJ.getDirectory("image")
			// returns there; afterwards it is hidden, not closed.
			for (int i = 0; i < LOF.length; i++) {
				String tFileName = LOF[i].toString();
				if (tFileName.toLowerCase().endsWith(".tif")) {
					ImagePlus imp2 = IJ.openImage(tFileName);
					imp2.show();
					Analyse(imp2);
					imp2.hide();
				}
			}
		} else {
			ImagePlus imp = IJ.getImage();
			Analyse(imp);
		}
	}

	/**
	 * Measures the enclosed spaces between skeleton lines. A copy of planes 1 to max(slices,
	 * frames) is dilated to thicken the lines and then inverted, so the spaces become foreground.
	 * Analyze Particles then measures them; with "exclude" it drops spaces that touch the image
	 * border. The particle and summary tables are written into the per-image folder, which Analyse
	 * creates before calling this.
	 */
	public void getLacunes(ImagePlus il, String loc, String shtitle) {
		int[] Dim = il.getDimensions();
		int maxTZ = Math.max(Dim[3], Dim[4]);
		Duplicator dup = new Duplicator();
		ImagePlus il2 = dup.run(il, 1, maxTZ);

		// Dilate and Invert read foreground from this global preference; with a black background,
		// the white skeleton is the foreground that Dilate grows.
		Prefs.blackBackground = true;
		IJ.run(il2, "Dilate", "stack");
		IJ.run(il2, "Invert", "stack");
		// Set Measurements is a global ImageJ setting and stays changed after this method returns.
		IJ.run("Set Measurements...",
				"area perimeter fit shape feret's stack redirect=None decimal=3");
		ResultsTable.getResultsTable().reset(); // only this image's lacunae go into its table
		IJ.run(il2,
				"Analyze Particles...",
				"  show=Masks display exclude summarize add stack");
		// The summary window is looked up as "Summary of <title>" first and as plain "Summary" if
		// that name is absent; a table that is still missing is skipped when saving.
		ResultsTable rtl = ResultsTable.getResultsTable("Results");
		ResultsTable rtls = ResultsTable.getResultsTable("Summary of "
				+ il2.getTitle());
		if (rtls == null) {
			rtls = ResultsTable.getResultsTable("Summary");
		}
		// A failed write is logged and the analysis goes on.
		try {
			if (rtl != null) {
				rtl.saveAs(loc + "/" + shtitle + "/Lacunas" + shtitle + ".csv");
			}
			if (rtls != null) {
				rtls.saveAs(loc + "/" + shtitle + "/LacunaSummary" + shtitle
						+ ".csv");
			}
		} catch (IOException e) {
			IJ.log("could not save lacune data");
			e.printStackTrace();
		}
	}

	/**
	 * Runs the whole analysis for one image and writes its output into a folder named after the
	 * title up to its first dot. Tip extraction and tracking run only for stacks, and lacunae are
	 * measured for every image. After that, either the single-plane path shows and saves per-graph
	 * tables, or the per-frame path builds one summary row per frame.
	 */
	public void Analyse(ImagePlus image) {
		int[] Dim = image.getDimensions();
		String loc = IJ.getDirectory("image");
		String title = image.getTitle();
		// A title with no dot makes indexOf return -1 and substring throw, so input files need an
		// extension in their title.
		String shtitle = title.substring(0, title.indexOf("."));
		File f1 = new File(loc + "/" + shtitle);
		// The output folder is created once and reused by every later save in this method and in
		// getLacunes.
		if (!f1.isDirectory()) {
			new File(loc + "/" + shtitle).mkdir();
		}
		// getDimensions returns width, height, channels, slices and frames, so indices 3 and 4 are
		// slices and frames; a stack along either axis takes this branch.
		if (Dim[3] > 1 || Dim[4] > 1) {
			// removeSkeletonCenter.run is called with 4 and its result is saved. getTips then
			// receives the thisrois field of the same instance after that call. The tip image is
			// reordered to CTZ, inverted, saved, and read back from disk before TrackMaker_3D gets
			// it together with the output folder.
			removeSkeletonCenter rsc = new removeSkeletonCenter();
			ImagePlus centerRemoved = rsc.run(image, 4);
			IJ.save(centerRemoved, loc + "/" + shtitle + "/CenterRemoved.tif");
			ImagePlus tips = rsc.getTips(image, rsc.thisrois);
			tips = Hyperstack_rearranger.reorderHyperstack(tips, "CTZ", false,
					false);
			IJ.run(tips, "Invert", "stack");
			IJ.save(tips, loc + "/" + shtitle + "/Tips.tif");
			ImagePlus toTrack = IJ.openImage(loc + "/" + shtitle + "/Tips.tif");
			new TrackMaker_3D(toTrack, false, loc + "/"
					+ shtitle + "/");
		}
		// Lacunae are measured before the skeleton analysis, for single planes and stacks alike.
		getLacunes(image, loc, shtitle);
		Calibration cal = image.getCalibration();
		// This is whole pixels per calibrated unit, at least 1: a pixel larger than one unit gives 1.
		int MicPix = Math.max(1, (int) Math.floor(1 / cal.pixelHeight));
		// Single plane: one pair of SkeletonResults, whose tables are shown on screen and then
		// saved.
		if (Dim[3] <= 1 && Dim[4] <= 1) {
			SkeletonResult[] sr = analyse2Dskeleton(image);
			// sr[1] holds the cycle-only graphs, which getEdgeLengths uses to flag loop edges. The
			// depths it returns feed both the depth image in getComplexity and the apical
			// dominance table.
			ImageEdgeLengths ieldata = getEdgeLengths(sr[0], sr[1]);
			InternalBranchAngles ba = getAngles(sr[0], cal, Dim[0], Dim[1],
					true);
			ComplexityImages CI = getComplexity(sr[0], Dim[0], Dim[1],
					ieldata.depthE);
			CI.C.show();
			CI.CE.show();

			CI.CE.setCalibration(cal);
			CI.C.setCalibration(cal);
			CI.CSC.setCalibration(cal);
			// The glasbey LUT gives each small integer level its own colour, so neighbouring
			// levels 1, 2 and 3 stay distinguishable in the saved images.
			IJ.run(CI.CE, "glasbey_on_dark", "");
			IJ.run(CI.C, "glasbey_on_dark", "");
			IJ.run(CI.CSC, "glasbey_on_dark", "");
			IJ.save(CI.CE, loc + "/" + shtitle + "/ComplexityEdgeStack.tif");
			IJ.save(CI.C, loc + "/" + shtitle + "/ComplexityStack.tif");
			IJ.save(CI.CSC, loc + "/" + shtitle + "/ComplexityStackCenter.tif");
			// One row per edge, with the length placed in a column named after its depth. Example:
			// a depth-2 edge of length 35.2 fills only column depth2 in its row.
			ResultsTable rt2 = new ResultsTable(ieldata.nBranches);
			for (int i = 0; i < ieldata.nBranches; i++) {
				for (int j = 0; j < ieldata.nLengths[i]; j++) {
					rt2.incrementCounter();
					rt2.addValue("depth" + ieldata.depthE[i][j],
							ieldata.lengths[i][j]);
				}
			}
			rt2.show("Lengthtable");
			// Uses the same sr[0] and ieldata, because edges are matched by object identity there.
			ResultsTable rt11 = analyzeApicalDominance(sr[0], ieldata);
			rt11.show("Apical dominance analysis");
			// A one-row table of whole-image statistics.
			ResultsTable rt10 = new ResultsTable(1);
			if (ieldata != null) {
				rt10.setValue("Total length", 0, ieldata.totLength);
				rt10.setValue("# of measurements", 0, ieldata.nTotal);
				rt10.setValue("Average length", 0, ieldata.avLength);
				// varL is a sum of squared deviations, so dividing by the count and taking the
				// root gives a population standard deviation. Example: lengths 2 and 4 give varL
				// 2, then 2 / 2 = 1, root 1.
				rt10.setValue("StDevP Length", 0,
						Math.sqrt(ieldata.varL / ieldata.nTotal));
				// lshp is sorted ascending in ImageEdgeLengths, so its last entry is the largest
				// per-graph shortest-path value.
				rt10.setValue("Longest Shortest Parh", 0,
						ieldata.lshp[ieldata.lshp.length - 1]);
				rt10.setValue("# of main branches", 0, ieldata.tTotal);
				rt10.setValue("Average main length", 0, ieldata.tavLength);
				rt10.setValue("StDevP main length", 0,
						Math.sqrt(ieldata.varT / ieldata.tTotal));
				rt10.setValue("Total length (no cycles)", 0,
						ieldata.totLengthC);
				rt10.setValue("# of measurements (no cycles)", 0,
						ieldata.cTotal);
				rt10.setValue("Average length (no cyclces)", 0,
						ieldata.avLengthC);
				rt10.setValue("StDevP length (no cycles)", 0,
						Math.sqrt(ieldata.varLC / ieldata.cTotal));
				rt10.setValue("# of main branches (no cycles)", 0,
						ieldata.ctTotal);
				rt10.setValue("Average main length (no cycles)", 0,
						ieldata.tavLengthc);
				rt10.setValue("StDevP main lenght (no cycles)", 0,
						Math.sqrt(ieldata.varTC / ieldata.ctTotal));
				rt10.setValue("Total depth", 0, ieldata.totalDepth);
				// The per-depth arrays have maxmin entries, and index j holds depth j + 1. A depth
				// with no edges gives 0 / 0 in the average, which is NaN.
				for (int j = 0; j < ieldata.avDepthLength.length; j++) {
					rt10.setValue(
							"Average length at Depth " + (j + 1),
							0,
							ieldata.avDepthLength[j]);
					rt10.setValue("nBranches at Depth " + (j + 1),
							0,
							ieldata.DepthCount[j]);
					rt10.setValue(
							"StDevP at Depth " + (j + 1),
							0,
							Math.sqrt(ieldata.varD[j] / ieldata.DepthCount[j]));
					rt10.setValue(
							"Average length (no cycles) at Depth " + (j + 1),
							0,
							ieldata.avDepthLengthC[j]);
					rt10.setValue(
							"nBranches (no cycles) at Depth " + (j + 1),
							0,
							ieldata.DepthCountC[j]);
					rt10.setValue(
							"StDevP (no cycles) at Depth " + (j + 1),
							0,
							Math.sqrt(ieldata.varDC[j] / ieldata.DepthCountC[j]));
				}
			}
			rt10.show("Summary");
			// In these angle tables, setValue(column, row, value) puts graph i on row i and each
			// of its edges in column j, so a graph with more edges widens the table.
			ResultsTable rt3 = new ResultsTable(ba.nAngles);
			ResultsTable rt4 = new ResultsTable(ba.nAngles);
			ResultsTable rt5 = new ResultsTable(ba.nAngles);
			ResultsTable rt6 = new ResultsTable(ba.nAngles);
			ResultsTable rt7 = new ResultsTable(ba.nAngles);
			for (int i = 0; i < ba.nAngles; i++) {
				for (int j = 0; j < ba.nLengths[i]; j++) {
					rt3.setValue(j, i, ba.StartAngles[i][j]);
					rt4.setValue(j, i, ba.EndAngles[i][j]);
					rt5.setValue(j, i, ba.AngleChanges[i][j]);
					rt6.setValue(j, i, ba.Tortuosities[i][j]);
					// Angle change per length unit uses the edge length at the same [graph][edge]
					// position. Both arrays come from the same getEdges order of sr[0]. A graph
					// without edges gives NaN / NaN.
					rt7.setValue(j, i, ba.AngleChanges[i][j]
							/ ieldata.lengths[i][j]);
				}
			}
			rt3.show("Start angles");
			rt4.show("End angles");
			rt5.show("Change in angles");
			rt6.show("Tortuosities");
			rt7.show("Angle change per micron");
			// MicPix is the slab offset used to measure each branch direction in getBranchAngles.
			ArrayList<Double> extangles = getBranchAngles(sr[0], MicPix);
			ResultsTable rt8 = new ResultsTable(extangles.size());
			for (int i = 0; i < extangles.size(); i++) {
				// Every angle goes into column 1, one per row.
				rt8.setValue(1, i, extangles.get(i));
			}
			rt8.show("Smallest branching angles");

			// One calibrated hull area per graph.
			double[] chas = getConvexHullAreas(sr[0], cal);
			ResultsTable rt9 = new ResultsTable(chas.length);
			for (int i = 0; i < chas.length; i++) {
				rt9.setValue(1, i, chas[i]);
			}
			rt9.show("Convex Hull Areas");
			// All ten tables are written inside one try block, so an IO failure skips every write
			// after it.
			try {
				rt2.saveAs(loc + "/" + shtitle + "/LengthTable" + shtitle + ".csv");
				rt3.saveAs(loc + "/" + shtitle + "/StartAngles" + shtitle + ".csv");
				rt4.saveAs(loc + "/" + shtitle + "/EndAngles" + shtitle + ".csv");
				rt5.saveAs(loc + "/" + shtitle + "/ChangeInAngles" + shtitle + ".csv");
				rt6.saveAs(loc + "/" + shtitle + "/Tortuosities" + shtitle + ".csv");
				rt7.saveAs(loc + "/" + shtitle + "/AngleChangePerMicron" + shtitle + ".csv");
				rt8.saveAs(loc + "/" + shtitle + "/SmallestBranchAngles" + shtitle + ".csv");
				rt9.saveAs(loc + "/" + shtitle + "/ConvexHullArea" + shtitle + ".csv");
				rt10.saveAs(loc + "/" + shtitle + "/Summary" + shtitle + ".csv");
				rt11.saveAs(loc + "/" + shtitle + "/ApicalDominance" + shtitle + ".csv");
			} catch (IOException e) {
				IJ.log("could not save the tables: " + e.getMessage());
				e.printStackTrace();
			}

		} else {

			// A non-modal dialog used only as a progress display. The shared progress bar is
			// added, the first two buttons are hidden, and the title names the current stage.
			GenericDialog gd = new GenericDialog("progress");
			gd.add(this.pb);
			gd.addMessage("");
			gd.setModal(false);
			gd.showDialog();
			Button[] bs = gd.getButtons();
			bs[0].setVisible(false);
			bs[1].setVisible(false);
			gd.setTitle("Analyzing skeletons");
			// srs[0][f] holds the full result and srs[1][f] the cycle-only result of frame f; the
			// helpers below use the same frame index.
			SkeletonResult[][] srs = analyse3Dskeleton(image, Dim);

			gd.setTitle("Analyzing lengths");
			ImageEdgeLengths[] ieldatas = get3DEdgelengths(srs);

			gd.setTitle("Analyzing internal angles");
			InternalBranchAngles[] angledatas = get3DAngles(srs[0], cal,
					Dim[0], Dim[1]);

			gd.setTitle("Analyzing Complexity");
			// Frames without a result still get a ComplexityImages entry, so the three stacks
			// built below have one slice per frame.
			ComplexityImages[] CIS = get3DComplexity(srs[0], Dim[0], Dim[1],
					ieldatas);
			// One slice per frame is taken from each frame's three images, in frame order.
			ImageStack CESs = new ImageStack();
			ImageStack CSs = new ImageStack();
			ImageStack CSCs = new ImageStack();

			for (int i = 0; i < CIS.length; i++) {
				CESs.addSlice(CIS[i].CE.getProcessor());
				CSs.addSlice(CIS[i].C.getProcessor());
				CSCs.addSlice(CIS[i].CSC.getProcessor());
			}
			ImagePlus CES = new ImagePlus("Complexity Edge Stack", CESs);
			ImagePlus CS = new ImagePlus("Complexity Stack ", CSs);
			ImagePlus CSC = new ImagePlus("Complexity Stack Center", CSCs);
			CES.setCalibration(cal);
			CS.setCalibration(cal);
			CSC.setCalibration(cal);
			IJ.save(CES, loc + "/" + shtitle + "/ComplexityEdgeStack.tif");
			IJ.save(CS, loc + "/" + shtitle + "/ComplexityStack.tif");
			IJ.save(CSC, loc + "/" + shtitle + "/ComplexityStackCenter.tif");

			gd.setTitle("Analyzing convex hull area");
			double[][] chas = get3DConvexHullAreas(srs[0], cal);

			gd.setTitle("Analyzing centers");
			// centers[f] holds one x,y pair per graph of frame f; getQI reads only the first pair.
			double[][] centers = get3DCenters(srs[0], cal);
			double[][] quadrants = null;
			if (centers != null) {
				gd.setTitle("Analyzing Quadrant information");
				quadrants = get3DQuadrantInformation(image, centers);
			}

			gd.setTitle("Analyzing branch angles");
			ArrayList<ArrayList<Double>> BA3D = get3DBranchAngles(srs[0],
					MicPix);
			// One row per frame. The loops below add further columns to the same rows.
			ResultsTable rt2 = new ResultsTable(ieldatas.length);

			for (int i = 0; i < ieldatas.length; i++) {
				if (ieldatas[i] != null) {
					rt2.setValue("Total length", i, ieldatas[i].totLength);
					rt2.setValue("# of measurements", i,
							ieldatas[i].nTotal);
					rt2.setValue("Average length", i, ieldatas[i].avLength);
					rt2.setValue("StDevP Length", i,
							Math.sqrt(ieldatas[i].varL / ieldatas[i].nTotal));
					rt2.setValue("Longest Shortest Parh", i,
							ieldatas[i].lshp[ieldatas[i].lshp.length - 1]);

					rt2.setValue("# of main branches", i, ieldatas[i].tTotal);
					rt2.setValue("Average main length", i, ieldatas[i].tavLength);
					rt2.setValue("StDevP main length", i,
							Math.sqrt(ieldatas[i].varT / ieldatas[i].tTotal));

					rt2.setValue("Total length (no cycles)", i,
							ieldatas[i].totLengthC);
					rt2.setValue("# of measurements (no cycles)", i,
							ieldatas[i].cTotal);
					rt2.setValue("Average length (no cyclces)", i,
							ieldatas[i].avLengthC);
					rt2.setValue("StDevP length (no cycles)", i,
							Math.sqrt(ieldatas[i].varLC / ieldatas[i].cTotal));

					rt2.setValue("# of main branches (no cycles)", i,
							ieldatas[i].ctTotal);
					rt2.setValue("Average main length (no cycles)", i,
							ieldatas[i].tavLengthc);
					rt2.setValue("StDevP main lenght (no cycles)", i,
							Math.sqrt(ieldatas[i].varTC / ieldatas[i].ctTotal));
				}
			}

			ResultsTable rt3 = new ResultsTable();
			// Writes one row per edge of every frame, NaN rows included. Edges whose start angle
			// is NaN (too short for the offset in getAngles, or from a graph without edges) are
			// left out of the averages. If a frame has no valid edge, counter stays 0 and the
			// averages become 0 / 0 = NaN.
			for (int i = 0; i < angledatas.length; i++) {
				double counter = 0;
				double avStart = 0;
				double avEnd = 0;
				double avChange = 0;
				double avTort = 0;
				double avMicChange = 0;
				InternalBranchAngles ciba = angledatas[i];
				if (ciba != null) {
					for (int j = 0; j < ciba.nAngles; j++) {
						for (int k = 0; k < ciba.nLengths[j]; k++) {
							rt3.incrementCounter();
							rt3.addValue("Frame", i + 1);
							rt3.addValue("Start angles", ciba.StartAngles[j][k]);
							rt3.addValue("End angles", ciba.EndAngles[j][k]);
							rt3.addValue("Angle change", ciba.AngleChanges[j][k]);
							rt3.addValue("Tortuosity", ciba.Tortuosities[j][k]);
							rt3.addValue(
									"Angle change per micron",
									ciba.AngleChanges[j][k]
											/ ieldatas[i].lengths[j][k]);
							if (Double.isNaN(ciba.StartAngles[j][k])) {
								continue;
							}
							counter += 1;
							avStart += ciba.StartAngles[j][k];
							avEnd += ciba.EndAngles[j][k];
							avChange += ciba.AngleChanges[j][k];
							avTort += ciba.Tortuosities[j][k];
							avMicChange += ciba.AngleChanges[j][k]
									/ ieldatas[i].lengths[j][k];

						}
					}
				}
				avStart /= counter;
				avEnd /= counter;
				avChange /= counter;
				avTort /= counter;
				avMicChange /= counter;
				// Frame numbers and the angle averages go into the same rows as the length
				// statistics.
				rt2.setValue("Frame", i, i + 1);
				rt2.setValue("Average start angle", i, avStart);
				rt2.setValue("Average end angle", i, avEnd);
				rt2.setValue("Average angle change", i, avChange);
				rt2.setValue("Average Tortuosity", i, avTort);
				rt2.setValue("Average angle change per micron", i, avMicChange);
			}

			ResultsTable rt4 = new ResultsTable();

			// Only positive hull areas are listed and counted, and the total is stored before it
			// is divided into an average. Example: areas 20, 0 and 40 give columns Convex hull1 =
			// 20 and Convex hull2 = 40, total 60 and average 30.
			for (int i = 0; i < chas.length; i++) {
				rt4.incrementCounter();
				rt4.addValue("Frame", i + 1);
				double avCH = 0;
				int counter = 0;
				if (chas[i] != null) {
					for (int j = 0; j < chas[i].length; j++) {
						if (chas[i][j] > 0) {
							counter++;
							rt4.addValue("Convex hull" + counter, chas[i][j]);
							avCH += chas[i][j];
						}
					}
				}
				rt2.setValue("Total convex hull", i, avCH);
				avCH /= counter;
				rt2.setValue("Average convex hull", i, avCH);
			}

			ResultsTable rt6 = new ResultsTable();
			// Centers come in x,y pairs, so j steps by 2, and a pair is kept when its x is
			// positive.
			for (int i = 0; i < centers.length; i++) {
				rt6.incrementCounter();
				rt6.addValue("Frame", i + 1);
				double avX = 0;
				double avY = 0;
				int counter = 0;
				if (centers[i] != null) {
					for (int j = 0; j < centers[i].length; j += 2) {
						if (centers[i][j] > 0) {
							counter++;
							rt6.addValue("Center X" + counter, centers[i][j]);
							rt6.addValue("Center Y" + counter, centers[i][j + 1]);
							avX += centers[i][j];
							avY += centers[i][j + 1];
						}

					}
				}
				avX /= counter;
				avY /= counter;
				rt2.setValue("Average center X", i, avX);
				rt2.setValue("Average center Y", i, avY);
			}

			ResultsTable rt7 = new ResultsTable();
			if (quadrants != null) {
				for (int i = 0; i < quadrants.length; i++) {
					rt7.incrementCounter();
					rt7.addValue("Frame", i + 1);
					double avN = 0;
					double avNE = 0;
					double avE = 0;
					double avSE = 0;
					double avS = 0;
					double avSW = 0;
					double avW = 0;
					double avNW = 0;
					int counter = 0;
					if (quadrants[i] != null) {
						// Each row from getQI has eight values, so this loop runs once per frame
						// and reads N, NE, E, SE, S, SW, W and NW at offsets 0 to 7. The row is
						// kept when its north fraction is positive.
						for (int j = 0; j < quadrants[i].length; j += 8) {
							if (quadrants[i][j] > 0) {
								counter++;
								rt7.addValue("North Hyphal %" + counter,
										quadrants[i][j]);
								rt7.addValue("North-East Hyphal %" + counter,
										quadrants[i][j + 1]);
								rt7.addValue("East Hyphal %" + counter,
										quadrants[i][j + 2]);
								rt7.addValue("South-East Hyphal %" + counter,
										quadrants[i][j + 3]);
								rt7.addValue("South Hyphal %" + counter,
										quadrants[i][j + 4]);
								rt7.addValue("South-West Hyphal %" + counter,
										quadrants[i][j + 5]);
								rt7.addValue("West Hyphal %" + counter,
										quadrants[i][j + 6]);
								rt7.addValue("North-West Hyphal %" + counter,
										quadrants[i][j + 7]);

								avN += quadrants[i][j];
								avNE += quadrants[i][j + 1];
								avE += quadrants[i][j + 2];
								avSE += quadrants[i][j + 3];
								avS += quadrants[i][j + 4];
								avSW += quadrants[i][j + 5];
								avW += quadrants[i][j + 6];
								avNW += quadrants[i][j + 7];

							}

						}
					}
					avN /= counter;
					avNE /= counter;
					avE /= counter;
					avSE /= counter;
					avS /= counter;
					avSW /= counter;
					avW /= counter;
					avNW /= counter;
					rt2.setValue("Average N %", i, avN);
					rt2.setValue("Average NE %", i, avNE);
					rt2.setValue("Average E %", i, avE);
					rt2.setValue("Average SE %", i, avSE);
					rt2.setValue("Average S %", i, avS);
					rt2.setValue("Average SW %", i, avSW);
					rt2.setValue("Average W %", i, avW);
					rt2.setValue("Average NW %", i, avNW);
				}
			}

			ResultsTable rt5 = new ResultsTable();

			// Zero angles are skipped. A frame with no nonzero angle gives an average of 0 / 0,
			// which is NaN.
			for (int i = 0; i < BA3D.size(); i++) {
				rt5.incrementCounter();
				rt5.addValue("Frame", i + 1);
				ArrayList<Double> ta3d = BA3D.get(i);
				double avBA = 0;
				int counter = 0;
				for (int j = 0; j < ta3d.size(); j++) {
					if (ta3d.get(j) != 0) {
						counter++;
						rt5.addValue("Branch angle " + counter, ta3d.get(j));
						avBA += ta3d.get(j);
					}
				}
				avBA /= counter;
				rt2.setValue("Average Branch Angle", i, avBA);
			}
			// maxmin can differ between frames, so frames with deeper trees add more depth columns
			// than frames with shallower ones.
			for (int i = 0; i < ieldatas.length; i++) {
				if (ieldatas[i] != null) {
					rt2.setValue("Total depth", i, ieldatas[i].totalDepth);
					for (int j = 0; j < ieldatas[i].avDepthLength.length; j++) {
						rt2.setValue(
								"Average length at Depth " + (j + 1),
								i,
								ieldatas[i].avDepthLength[j]);
						rt2.setValue("nBranches at Depth " + (j + 1),
								i,
								ieldatas[i].DepthCount[j]);
						rt2.setValue("StDevP at Depth " + (j + 1),
								i,
								Math.sqrt(ieldatas[i].varD[j]
										/ ieldatas[i].DepthCount[j]));
						rt2.setValue(
								"Average length (no cycles) at Depth " + (j + 1),
								i,
								ieldatas[i].avDepthLengthC[j]);
						rt2.setValue("nBranches (no cycles) at Depth " + (j + 1),
								i,
								ieldatas[i].DepthCountC[j]);
						rt2.setValue("StDevP (no cycles) at Depth " + (j + 1),
								i,
								Math.sqrt(ieldatas[i].varDC[j]
										/ ieldatas[i].DepthCountC[j]));

					}
				}
			}
			// The quadrant table is written even when no quadrant data were computed; it then has
			// no rows.
			try {
				rt2.saveAs(loc + "/" + shtitle + "/Summary" + shtitle + ".csv");
				rt3.saveAs(loc + "/" + shtitle + "/InternalBranch" + shtitle + ".csv");
				rt4.saveAs(loc + "/" + shtitle + "/CH" + shtitle + ".csv");
				rt5.saveAs(loc + "/" + shtitle + "/BranchAngles" + shtitle + ".csv");
				rt6.saveAs(loc + "/" + shtitle + "/Centers" + shtitle + ".csv");
				rt7.saveAs(loc + "/" + shtitle + "/Quadrants" + shtitle + ".csv");
			} catch (IOException e) {
				IJ.log("could not save the tables: " + e.getMessage());
				e.printStackTrace();
			}

			gd.setVisible(false);
		}
	}

	/**
	 * Finds branching points where two depth-1 edges and one depth-2 edge meet, and lists their
	 * position, the lengths of those edges and each edge's first slab point. ie must come from
	 * getEdgeLengths on this same SkeletonResult, because edges are matched with == on the Edge
	 * objects.
	 */
	public ResultsTable analyzeApicalDominance(SkeletonResult sr,
			ImageEdgeLengths ie) {
		ResultsTable rt = new ResultsTable();
		Graph[] cg = sr.getGraph();

		for (int i = 0; i < cg.length; i++) {
			ArrayList<Vertex> vr = cg[i].getVertices();
			for (int j = 0; j < vr.size(); j++) {
				Vertex cv = vr.get(j);
				ArrayList<Edge> ve = cv.getBranches();
				ArrayList<Edge> d1 = new ArrayList<>();
				ArrayList<Edge> d2 = new ArrayList<>();
				for (int k = 0; k < ve.size(); k++) {
					Edge ce = ve.get(k);
					// Each branch is searched through every graph's edge array, so the cost grows
					// with the number of branches times the total number of edges.
					for (int l = 0; l < ie.edges.length; l++) {
						for (int m = 0; m < ie.edges[l].length; m++) {
							if (ie.edges[l][m] == ce) {
								if (ie.depthE[l][m] == 1) {
									d1.add(ce);
								} else if (ie.depthE[l][m] == 2) {
									d2.add(ce);
								}
							}
						}
					}
				}
				// a branching point with two depth-1 edges and one depth-2 edge
				if (d1.size() == 2 && d2.size() == 1) {
					rt.incrementCounter();
					// This is the vertex index within its own graph, not a number across graphs.
					rt.addValue("Branching point", j);
					Point cp = cv.getPoints().get(0);
					rt.addValue("Position x", cp.x);
					rt.addValue("Position y", cp.y);
					Edge c1e = d1.get(0);
					Edge c2e = d1.get(1);
					Edge ce2 = d2.get(0);
					// An edge with no slab points makes get(0) throw. The row then gets an Error
					// text, and the values added before the failure stay in it.
					try {
						rt.addValue("1.1 length", c1e.getLength());
						rt.addValue("1.1 x", c1e.getSlabs().get(0).x);
						rt.addValue("1.1 y", c1e.getSlabs().get(0).y);
						rt.addValue("1.2 length", c2e.getLength());
						rt.addValue("1.2 x", c2e.getSlabs().get(0).x);
						rt.addValue("1.2 y", c2e.getSlabs().get(0).y);
						rt.addValue("2 length", ce2.getLength());
						rt.addValue("2 x", ce2.getSlabs().get(0).x);
						rt.addValue("2 y", ce2.getSlabs().get(0).y);

					} catch (IndexOutOfBoundsException e) {
						rt.addValue("Error", "cannot measure all data");
					}

					// If one depth-1 edge is shorter than 4 length units, the other one's share of
					// itself plus the depth-2 edge is reported as a percentage. Example: lengths 2
					// and 30 with a depth-2 edge of 10 give 100 * 30 / 40 = 75 and a d1 ratio of 2
					// / 30 ≈ 0.067. When both are at least 4, only the ratio of shorter to longer
					// is recorded.
					if (c1e.getLength() < 4) {
						rt.addValue("Apical dominance",
								100 * c2e.getLength()
										/ (c2e.getLength() + ce2.getLength()));
						rt.addValue("d1 ratio", c1e.getLength()
								/ c2e.getLength());
					} else if (c2e.getLength() < 4) {
						rt.addValue("Apical dominance",
								100 * c1e.getLength()
										/ (c1e.getLength() + ce2.getLength()));
						rt.addValue("d1 ratio", c2e.getLength()
								/ c1e.getLength());
					} else {
						if (c1e.getLength() > c2e.getLength()) {
							rt.addValue("d1 ratio", c2e.getLength()
									/ c1e.getLength());
						} else {
							rt.addValue("d1 ratio", c1e.getLength()
									/ c2e.getLength());
						}
					}

				}
			}
		}
		return rt;
	}

	/**
	 * Takes the same analysis steps as Analyse(ImagePlus) without lacunae, tips or tracking, and
	 * without setting calibration or LUTs on the complexity images. The single-plane path saves
	 * only the complexity images. The stack path writes no quadrant table.
	 */
	public Object[] Analyse(ImagePlus image, boolean Omero) {
		Object[] objs = new Object[8];
		int[] Dim = image.getDimensions();
		String loc = IJ.getDirectory("image");
		String title = image.getTitle();
		String shtitle = title.substring(0, title.indexOf("."));
		File f1 = new File(loc + "/" + shtitle);
		if (!f1.isDirectory()) {
			new File(loc + "/" + shtitle).mkdir();
		}
		Calibration cal = image.getCalibration();
		int MicPix = Math.max(1, (int) Math.floor(1 / cal.pixelHeight));
		if (Dim[3] <= 1 && Dim[4] <= 1) {
			SkeletonResult[] sr = analyse2Dskeleton(image);
			ImageEdgeLengths ieldata = getEdgeLengths(sr[0], sr[1]);
			InternalBranchAngles ba = getAngles(sr[0], cal, Dim[0], Dim[1],
					true);
			ComplexityImages CI = getComplexity(sr[0], Dim[0], Dim[1],
					ieldata.depthE);
			CI.C.show();
			CI.CE.show();
			CI.CSC.show();
			IJ.save(CI.CE, loc + "/" + shtitle + "/ComplexityEdgeStack.tif");
			IJ.save(CI.C, loc + "/" + shtitle + "/ComplexityStack.tif");
			IJ.save(CI.CSC, loc + "/" + shtitle + "/ComplexityStackCenter.tif");
			// Here the length table uses setValue(column, row, value): row i is a graph and column
			// j is its edge, with no split by depth.
			ResultsTable rt2 = new ResultsTable(ieldata.nBranches);
			for (int i = 0; i < ieldata.nBranches; i++) {
				for (int j = 0; j < ieldata.nLengths[i]; j++) {
					rt2.setValue(j, i, ieldata.lengths[i][j]);
				}
			}
			rt2.show("Lengthtable");

			ResultsTable rt3 = new ResultsTable(ba.nAngles);
			ResultsTable rt4 = new ResultsTable(ba.nAngles);
			ResultsTable rt5 = new ResultsTable(ba.nAngles);
			ResultsTable rt6 = new ResultsTable(ba.nAngles);
			ResultsTable rt7 = new ResultsTable(ba.nAngles);
			for (int i = 0; i < ba.nAngles; i++) {
				for (int j = 0; j < ba.nLengths[i]; j++) {
					rt3.setValue(j, i, ba.StartAngles[i][j]);
					rt4.setValue(j, i, ba.EndAngles[i][j]);
					rt5.setValue(j, i, ba.AngleChanges[i][j]);
					rt6.setValue(j, i, ba.Tortuosities[i][j]);
					rt7.setValue(j, i, ba.AngleChanges[i][j]
							/ ieldata.lengths[i][j]);
				}
			}
			rt3.show("Start angles");
			rt4.show("End angles");
			rt5.show("Change in angles");
			rt6.show("Tortuosities");
			rt7.show("Angle change per micron");
			ArrayList<Double> extangles = getBranchAngles(sr[0], MicPix);
			ResultsTable rt8 = new ResultsTable(extangles.size());
			for (int i = 0; i < extangles.size(); i++) {
				rt8.setValue(1, i, extangles.get(i));
			}
			rt8.show("Smallest branching angles");

			double[] chas = getConvexHullAreas(sr[0], cal);
			ResultsTable rt9 = new ResultsTable(chas.length);
			for (int i = 0; i < chas.length; i++) {
				rt9.setValue(1, i, chas[i]);
			}
			rt9.show("Convex Hull Areas");
			return objs;

		} else {

			GenericDialog gd = new GenericDialog("progress");
			gd.add(this.pb);
			gd.addMessage("");
			gd.setModal(false);
			gd.showDialog();
			Button[] bs = gd.getButtons();
			bs[0].setVisible(false);
			bs[1].setVisible(false);
			gd.setTitle("Analyzing skeletons");
			SkeletonResult[][] srs = analyse3Dskeleton(image, Dim);

			gd.setTitle("Analyzing lengths");
			ImageEdgeLengths[] ieldatas = get3DEdgelengths(srs);

			gd.setTitle("Analyzing internal angles");
			InternalBranchAngles[] angledatas = get3DAngles(srs[0], cal,
					Dim[0], Dim[1]);

			gd.setTitle("Analyzing Complexity");
			ComplexityImages[] CIS = get3DComplexity(srs[0], Dim[0], Dim[1],
					ieldatas);
			ImageStack CESs = new ImageStack();
			ImageStack CSs = new ImageStack();
			ImageStack CSCs = new ImageStack();

			for (int i = 0; i < CIS.length; i++) {
				CESs.addSlice(CIS[i].CE.getProcessor());
				CSs.addSlice(CIS[i].C.getProcessor());
				CSCs.addSlice(CIS[i].CSC.getProcessor());
			}
			ImagePlus CES = new ImagePlus("Complexity Edge Stack", CESs);
			ImagePlus CS = new ImagePlus("Complexity Stack ", CSs);
			ImagePlus CSC = new ImagePlus("Complexity Stack Center", CSCs);
			IJ.save(CES, loc + "/" + shtitle + "/ComplexityEdgeStack.tif");
			IJ.save(CS, loc + "/" + shtitle + "/ComplexityStack.tif");
			IJ.save(CSC, loc + "/" + shtitle + "/ComplexityStackCenter.tif");

			gd.setTitle("Analyzing convex hull area");
			double[][] chas = get3DConvexHullAreas(srs[0], cal);

			gd.setTitle("Analyzing centers");
			double[][] centers = get3DCenters(srs[0], cal);

			gd.setTitle("Analyzing branch angles");
			ArrayList<ArrayList<Double>> BA3D = get3DBranchAngles(srs[0],
					MicPix);
			ResultsTable rt2 = new ResultsTable(ieldatas.length);

			for (int i = 0; i < ieldatas.length; i++) {
				if (ieldatas[i] != null) {
					rt2.setValue("Total length", i, ieldatas[i].totLength);
					rt2.setValue("# of measurements", i,
							ieldatas[i].nTotal);
					rt2.setValue("Average length", i, ieldatas[i].avLength);
					rt2.setValue("StDevP Length", i,
							Math.sqrt(ieldatas[i].varL / ieldatas[i].nTotal));
					rt2.setValue("Longest Shortest Parh", i,
							ieldatas[i].lshp[ieldatas[i].lshp.length - 1]);

					rt2.setValue("# of main branches", i, ieldatas[i].tTotal);
					rt2.setValue("Average main length", i, ieldatas[i].tavLength);
					rt2.setValue("StDevP main length", i,
							Math.sqrt(ieldatas[i].varT / ieldatas[i].tTotal));

					rt2.setValue("Total length (no cycles)", i,
							ieldatas[i].totLengthC);
					rt2.setValue("# of measurements (no cycles)", i,
							ieldatas[i].cTotal);
					rt2.setValue("Average length (no cyclces)", i,
							ieldatas[i].avLengthC);
					rt2.setValue("StDevP length (no cycles)", i,
							Math.sqrt(ieldatas[i].varLC / ieldatas[i].cTotal));

					rt2.setValue("# of main branches (no cycles)", i,
							ieldatas[i].ctTotal);
					rt2.setValue("Average main length (no cycles)", i,
							ieldatas[i].tavLengthc);
					rt2.setValue("StDevP main lenght (no cycles)", i,
							Math.sqrt(ieldatas[i].varTC / ieldatas[i].ctTotal));
				}
			}

			ResultsTable rt3 = new ResultsTable();
			for (int i = 0; i < angledatas.length; i++) {
				double counter = 0;
				double avStart = 0;
				double avEnd = 0;
				double avChange = 0;
				double avTort = 0;
				double avMicChange = 0;
				InternalBranchAngles ciba = angledatas[i];
				if (ciba != null) {
					for (int j = 0; j < ciba.nAngles; j++) {
						for (int k = 0; k < ciba.nLengths[j]; k++) {
							rt3.incrementCounter();
							rt3.addValue("Frame", i + 1);
							rt3.addValue("Start angles", ciba.StartAngles[j][k]);
							rt3.addValue("End angles", ciba.EndAngles[j][k]);
							rt3.addValue("Angle change", ciba.AngleChanges[j][k]);
							rt3.addValue("Tortuosity", ciba.Tortuosities[j][k]);
							rt3.addValue(
									"Angle change per micron",
									ciba.AngleChanges[j][k]
											/ ieldatas[i].lengths[j][k]);
							if (Double.isNaN(ciba.StartAngles[j][k])) {
								continue;
							}
							counter += 1;
							avStart += ciba.StartAngles[j][k];
							avEnd += ciba.EndAngles[j][k];
							avChange += ciba.AngleChanges[j][k];
							avTort += ciba.Tortuosities[j][k];
							avMicChange += ciba.AngleChanges[j][k]
									/ ieldatas[i].lengths[j][k];

						}
					}
				}
				avStart /= counter;
				avEnd /= counter;
				avChange /= counter;
				avTort /= counter;
				avMicChange /= counter;
				rt2.setValue("Frame", i, i + 1);
				rt2.setValue("Average start angle", i, avStart);
				rt2.setValue("Average end angle", i, avEnd);
				rt2.setValue("Average angle change", i, avChange);
				rt2.setValue("Average Tortuosity", i, avTort);
				rt2.setValue("Average angle change per micron", i, avMicChange);
			}

			ResultsTable rt4 = new ResultsTable();

			for (int i = 0; i < chas.length; i++) {
				rt4.incrementCounter();
				rt4.addValue("Frame", i + 1);
				double avCH = 0;
				int counter = 0;
				if (chas[i] != null) {
					for (int j = 0; j < chas[i].length; j++) {
						if (chas[i][j] > 0) {
							counter++;
							rt4.addValue("Convex hull" + counter, chas[i][j]);
							avCH += chas[i][j];
						}
					}
				}
				rt2.setValue("Total convex hull", i, avCH);
				avCH /= counter;
				rt2.setValue("Average convex hull", i, avCH);
			}

			ResultsTable rt6 = new ResultsTable();
			for (int i = 0; i < centers.length; i++) {
				rt6.incrementCounter();
				rt6.addValue("Frame", i + 1);
				double avX = 0;
				double avY = 0;
				int counter = 0;
				if (centers[i] != null) {
					for (int j = 0; j < centers[i].length; j += 2) {
						if (centers[i][j] > 0) {
							counter++;
							rt6.addValue("Center X" + counter, centers[i][j]);
							rt6.addValue("Center Y" + counter, centers[i][j + 1]);
							avX += centers[i][j];
							avY += centers[i][j + 1];
						}

					}
				}
				avX /= counter;
				avY /= counter;
				rt2.setValue("Average center X", i, avX);
				rt2.setValue("Average center Y", i, avY);
			}

			ResultsTable rt5 = new ResultsTable();

			for (int i = 0; i < BA3D.size(); i++) {
				rt5.incrementCounter();
				rt5.addValue("Frame", i + 1);
				ArrayList<Double> ta3d = BA3D.get(i);
				double avBA = 0;
				int counter = 0;
				for (int j = 0; j < ta3d.size(); j++) {
					if (ta3d.get(j) != 0) {
						counter++;
						rt5.addValue("Branch angle " + counter, ta3d.get(j));
						avBA += ta3d.get(j);
					}
				}
				avBA /= counter;
				rt2.setValue("Average Branch Angle", i, avBA);
			}
			for (int i = 0; i < ieldatas.length; i++) {
				if (ieldatas[i] != null) {
					rt2.setValue("Total depth", i, ieldatas[i].totalDepth);
					for (int j = 0; j < ieldatas[i].avDepthLength.length; j++) {
						rt2.setValue(
								"Average length at Depth " + (j + 1),
								i,
								ieldatas[i].avDepthLength[j]);
						rt2.setValue("nBranches at Depth " + (j + 1),
								i,
								ieldatas[i].DepthCount[j]);
						rt2.setValue("StDevP at Depth " + (j + 1),
								i,
								Math.sqrt(ieldatas[i].varD[j]
										/ ieldatas[i].DepthCount[j]));
						rt2.setValue(
								"Average length (no cycles) at Depth " + (j + 1),
								i,
								ieldatas[i].avDepthLengthC[j]);
						rt2.setValue("nBranches (no cycles) at Depth " + (j + 1),
								i,
								ieldatas[i].DepthCountC[j]);
						rt2.setValue("StDevP (no cycles) at Depth " + (j + 1),
								i,
								Math.sqrt(ieldatas[i].varDC[j]
										/ ieldatas[i].DepthCountC[j]));

					}
				}
			}
			try {
				rt2.saveAs(loc + "/" + shtitle + "/Summary" + shtitle + ".csv");
				rt3.saveAs(loc + "/" + shtitle + "/InternalBranch" + shtitle + ".csv");
				rt4.saveAs(loc + "/" + shtitle + "/CH" + shtitle + ".csv");
				rt5.saveAs(loc + "/" + shtitle + "/BranchAngles" + shtitle + ".csv");
				rt6.saveAs(loc + "/" + shtitle + "/Centers" + shtitle + ".csv");
			} catch (IOException e) {
				IJ.log("could not save the tables: " + e.getMessage());
				e.printStackTrace();
			}

			gd.setVisible(false);

			return objs;
		}
	}

	/**
	 * Returns one row of eight compass fractions per frame. It requires centers to have one center
	 * entry per frame.
	 */
	public double[][] get3DQuadrantInformation(ImagePlus image, double[][] centers) {
		// Each frame's plane is duplicated by stack position i + 1 and measured around centers[i].
		// A frame whose centers are null gets a null row, which Analyse skips.
		double[][] quadrants = new double[centers.length][];
		Duplicator dup = new Duplicator();
		for (int i = 0; i < centers.length; i++) {
			this.pb.show(i + 1, centers.length);
			ImagePlus i2d = dup.run(image, i + 1, i + 1);
			quadrants[i] = getQI(i2d, centers[i]);
		}
		return quadrants;
	}

	/**
	 * Fraction of the image density in the eight compass directions around
	 * the given center; diagonal quadrants are measured, the straight
	 * directions are sums of their two neighbouring quadrants.
	 */
	public double[] getQI(ImagePlus imp, double[] center) {
		if (imp == null || center == null) {
			IJ.log(imp.toString());
			IJ.log("no centers");
			return null;
		} else {
			double[] QI = new double[8];
			// These four corners span the whole image, so the first ROI measures the total
			// intensity that divides every quadrant sum.
			float[] xp = new float[] { 0, imp.getWidth(), imp.getWidth(), 0 };
			float[] yp = new float[] { imp.getHeight(), imp.getHeight(), 0, 0 };
			// Area times mean is the summed pixel value inside the ROI.
			Roi All = new PolygonRoi(xp, yp, Roi.POLYGON);
			imp.setRoi(All);
			ImageStatistics is = imp.getStatistics(Measurements.AREA + Measurements.MEAN);
			double totDen = is.area * is.mean;

			// Image y grows downward, so the north-east rectangle runs from the center to the
			// right edge and up to y = 0. Example: a 100 x 80 image with center (40, 30) gives
			// corners (40,30), (100,30), (100,0) and (40,0).
			xp = new float[] { (float) center[0], imp.getWidth(), imp.getWidth(), (float) center[0] };
			yp = new float[] { (float) center[1], (float) center[1], 0, 0 };
			Roi NE = new PolygonRoi(xp, yp, Roi.POLYGON);
			imp.setRoi(NE);
			is = imp.getStatistics(Measurements.AREA + Measurements.MEAN);
			QI[1] = (is.area * is.mean) / totDen;

			xp = new float[] { (float) center[0], imp.getWidth(), imp.getWidth(), (float) center[0] };
			yp = new float[] { (float) center[1], (float) center[1],
					imp.getHeight(), imp.getHeight() };
			Roi SE = new PolygonRoi(xp, yp, Roi.POLYGON);
			imp.setRoi(SE);
			is = imp.getStatistics(Measurements.AREA + Measurements.MEAN);
			QI[3] = (is.area * is.mean) / totDen;

			xp = new float[] { (float) center[0], 0, 0, (float) center[0] };
			yp = new float[] { (float) center[1], (float) center[1],
					imp.getHeight(), imp.getHeight() };
			Roi SW = new PolygonRoi(xp, yp, Roi.POLYGON);
			imp.setRoi(SW);
			is = imp.getStatistics(Measurements.AREA + Measurements.MEAN);
			QI[5] = (is.area * is.mean) / totDen;

			xp = new float[] { (float) center[0], 0, 0, (float) center[0] };
			yp = new float[] { (float) center[1], (float) center[1], 0, 0 };
			Roi NW = new PolygonRoi(xp, yp, Roi.POLYGON);
			imp.setRoi(NW);
			is = imp.getStatistics(Measurements.AREA + Measurements.MEAN);
			QI[7] = (is.area * is.mean) / totDen;

			// Each straight direction is the sum of its two diagonal neighbours. Example: NE 0.2
			// and NW 0.1 give N 0.3.
			QI[0] = (QI[7] + QI[1]);
			QI[2] = (QI[3] + QI[1]);
			QI[4] = (QI[3] + QI[5]);
			QI[6] = (QI[7] + QI[5]);
			return QI;
		}
	}

	/**
	 * Builds complexity images frame by frame; srs and ieldatas must share the same frame index.
	 */
	public ComplexityImages[] get3DComplexity(SkeletonResult[] srs, int width,
			int height, ImageEdgeLengths[] ieldatas) {
		ComplexityImages[] CIS = new ComplexityImages[srs.length];
		for (int i = 0; i < srs.length; i++) {
			this.pb.show(i + 1, srs.length);
			if (srs[i] != null && ieldatas[i] != null) {
				// Each frame's own depths are passed, so its CSC image shows that frame's depth
				// values.
				CIS[i] = getComplexity(srs[i], width, height, ieldatas[i].depthE);
			} else {
				// An empty result and null depths keep this frame's position in the array, so the
				// stacks built in Analyse stay aligned with frame numbers.
				CIS[i] = getComplexity(new SkeletonResult(1), width, height,
						null);
			}

		}
		return CIS;
	}

	/**
	 * Draws three 8-bit images of one skeleton. CE paints each edge's slab points with its
	 * breadth-first level. C draws straight lines between linked vertices in the child vertex's
	 * level. CSC paints edges with their depths from getEdgeLengths, so depthE needs one entry per
	 * edge in getEdges order for each graph.
	 */
	public ComplexityImages getComplexity(SkeletonResult sr, int width,
			int height, int[][] depthE) {
		Graph[] ga = sr.getGraph();

		ImagePlus comp = IJ.createImage("Complexity", "8-bit black", width,
				height, 1);
		ImagePlus comp2 = IJ.createImage("Complexity Edges", "8-bit black",
				width, height, 1);
		ImagePlus comp3 = IJ.createImage("Complexity Center", "8-bit black",
				width, height, 1);
		if (ga != null) {
			for (int i = 0; i < ga.length; i++) {
				int maxLevel = 1;
				Vertex v = ga[i].getRoot();
				ArrayList<Vertex> vrooted = new ArrayList<Vertex>();
				ArrayList<Vertex> allvs = ga[i].getVertices();
				ArrayList<Edge> alles = ga[i].getEdges();
				boolean[] visited = new boolean[allvs.size()];
				int[] complexity = new int[allvs.size()];
				boolean[] Edgevisited = new boolean[alles.size()];
				int[] Edgecomplexity = new int[alles.size()];
				vrooted.add(v);
				// The root vertex gets level 1, an edge gets its start vertex's level + 1, and a
				// newly reached vertex gets its parent's level + 2. The levels therefore run
				// outward: root 1, its edges 2, their far vertices 3, the next edges 4.
				int startp = allvs.indexOf(v);
				complexity[startp] = 1;
				// breadth-first walk from the root, drawing each edge and
				// vertex link with its level as grey value
				for (int k = 0; k < vrooted.size(); k++) {
					Vertex vt = vrooted.get(k);
					int pos1 = allvs.indexOf(vt);
					visited[pos1] = true;
					ArrayList<Edge> ae = vt.getBranches();
					for (int j = 0; j < ae.size(); j++) {
						int epos = alles.indexOf(ae.get(j));
						// Edgevisited stops an edge shared by two visited vertices from being
						// drawn twice; the first vertex to reach the edge fixes its level.
						if (!Edgevisited[epos]) {
							Edgecomplexity[epos] = complexity[pos1] + 1;
							Edge ce = ae.get(j);
							ArrayList<Point> eps = ce.getSlabs();
							PointRoi cr = new PointRoi();
							for (int l = 0; l < eps.size(); l++) {
								cr.addPoint(eps.get(l).x, eps.get(l).y);
							}
							Edgevisited[epos] = true;
							comp2.setRoi(cr);
							// Draw uses the global foreground colour, so it is set to the level as
							// a grey value, equal in R, G and B, before each draw.
							IJ.setForegroundColor(complexity[pos1] + 1,
									complexity[pos1] + 1, complexity[pos1] + 1);
							IJ.run(comp2, "Draw", "slice");
						}
						Vertex v2 = ae.get(j).getOppositeVertex(vt);
						int pos = allvs.indexOf(v2);
						// A vertex is marked visited when it is taken from the list, not when it
						// is added to it.
						if (!visited[pos]) {
							complexity[pos] = complexity[pos1] + 2;
							comp.setRoi(new Line(vt.getPoints().get(0).x, vt
									.getPoints().get(0).y, v2.getPoints().get(0).x, v2
									.getPoints().get(0).y));

							IJ.setForegroundColor(complexity[pos],
									complexity[pos], complexity[pos]);
							IJ.run(comp, "Draw", "slice");
							vrooted.add(v2);
							if (complexity[pos] > maxLevel) {
								maxLevel = complexity[pos];
							}
						}
					}
				}
			}
			// Second pass: every edge of every graph is drawn with its depth, indexed
			// [graph][edge] in getEdges order.
			for (int i = 0; i < ga.length; i++) {
				ArrayList<Edge> edges = ga[i].getEdges();
				if (edges.size() > 0) {
					for (int j = 0; j < edges.size(); j++) {
						Edge ce = edges.get(j);
						ArrayList<Point> eps = ce.getSlabs();
						PointRoi cr = new PointRoi();
						for (int l = 0; l < eps.size(); l++) {
							cr.addPoint(eps.get(l).x, eps.get(l).y);
						}
						comp3.setRoi(cr);
						IJ.setForegroundColor(depthE[i][j], depthE[i][j],
								depthE[i][j]);
						IJ.run(comp3, "Draw", "slice");
					}
				}
			}
		}
		return new ComplexityImages(comp2, comp, comp3);
	}

	/**
	 * One list of smallest branch angles per frame, in frame order.
	 */
	public ArrayList<ArrayList<Double>> get3DBranchAngles(
			SkeletonResult[] srs, int MP) {
		ArrayList<ArrayList<Double>> BAS = new ArrayList<>();
		for (int i = 0; i < srs.length; i++) {
			this.pb.show(i + 1, srs.length);
			BAS.add(getBranchAngles(srs[i], MP));
		}
		return BAS;
	}

	/**
	 * For each vertex with exactly three distinct branches, measures the direction from the vertex
	 * to a point MP slabs along each branch and records the smallest of the three pairwise angles
	 * in degrees. A vertex is skipped if any of its branches has MP or fewer slab points.
	 */
	public ArrayList<Double> getBranchAngles(SkeletonResult sr, int MP) {
		Graph[] ga = sr.getGraph();
		ArrayList<Double> BA = new ArrayList<>();
		if (ga != null) {
			for (int i = 0; i < ga.length; i++) {
				ArrayList<Vertex> vs = ga[i].getVertices();
				for (int j = 0; j < vs.size(); j++) {
					Vertex cv = vs.get(j);
					if (!cv.isVisited()) {
						ArrayList<Edge> ce = cv.getBranches();
						// drop duplicate branches with identical slabs
						for (int k = (ce.size() - 1); k >= 0; k--) {
							Edge currentEdge = ce.get(k);
							ArrayList<Point> ep = currentEdge.getSlabs();
							// Scanning from the end lets remove(k) run without shifting indices
							// still to be checked. An edge is dropped when an earlier one has an
							// equal slab list.
							for (int l = 0; l < k; l++) {
								if (ce.get(l).getSlabs().equals(ep)) {
									ce.remove(k);
									break;
								}
							}
						}
						if (ce.size() == 3) {
							Edge e0 = ce.get(0);
							Edge e1 = ce.get(1);
							Edge e2 = ce.get(2);
							ArrayList<Point> p0 = e0.getSlabs();
							ArrayList<Point> p1 = e1.getSlabs();
							ArrayList<Point> p2 = e2.getSlabs();
							ArrayList<Point> v = cv.getPoints();
							// Index MP - 1 is the MP-th point along the branch. Example: MP = 3
							// reads index 2.
							if (p0.size() > MP && p1.size() > MP
									&& p2.size() > MP) {
								Point v0 = v.get(0);
								Point s0 = p0.get(MP - 1);
								Point s1 = p1.get(MP - 1);
								Point s2 = p2.get(MP - 1);
								double dx0 = (v0.x - s0.x);
								double dy0 = (v0.y - s0.y);
								double dx1 = (v0.x - s1.x);
								double dy1 = (v0.y - s1.y);
								double dx2 = (v0.x - s2.x);
								double dy2 = (v0.y - s2.y);
								// atan2 keeps the quadrant, so each direction lies in -180..180
								double val0 = Math.toDegrees(Math.atan2(dy0, dx0));
								double val1 = Math.toDegrees(Math.atan2(dy1, dx1));
								double val2 = Math.toDegrees(Math.atan2(dy2, dx2));
								// Example: directions 0, 90 and -170 give differences 90, 170 and
								// 260. The 260 folds to 360 - 260 = 100, and the recorded minimum
								// is 90.
								double a0 = Math.abs(val0 - val1);
								double a1 = Math.abs(val0 - val2);
								double a2 = Math.abs(val2 - val1);
								if (a0 > 180) {
									a0 = 360 - a0;
								}
								if (a1 > 180) {
									a1 = 360 - a1;
								}
								if (a2 > 180) {
									a2 = 360 - a2;
								}
								BA.add(Math.min(a0, Math.min(a1, a2)));
							}
						}
					}
				}
			}
			return BA;
		}
		return BA;
	}

	/**
	 * One array of center pairs per frame, in frame order.
	 */
	public double[][] get3DCenters(SkeletonResult[] srs, Calibration cal) {
		double[][] centers = new double[srs.length][];
		for (int i = 0; i < srs.length; i++) {
			this.pb.show(i + 1, srs.length);
			centers[i] = getCenter(srs[i], cal);
		}
		return centers;
	}

	/**
	 * Returns one x,y pair per graph: the midpoint of the bounding box of that graph's vertex
	 * points, in pixels, without branch slabs. Example: vertices with x from 10 to 30 and y from 5
	 * to 25 give (20, 15). Returns null when the result has no graphs.
	 */
	public double[] getCenter(SkeletonResult sr, Calibration cal) {
		Graph[] ga = sr.getGraph();
		if (ga != null) {
			double[] centers = new double[ga.length * 2];
			for (int i = 0; i < (ga.length * 2); i += 2) {
				// each graph's centre comes from its own bounds
				double xmin = Double.MAX_VALUE;
				double ymin = Double.MAX_VALUE;
				double xmax = Double.MIN_VALUE;
				double ymax = Double.MIN_VALUE;
				ArrayList<Vertex> vs = ga[i / 2].getVertices();
				for (int j = 0; j < vs.size(); j++) {
					ArrayList<Point> ps = vs.get(j).getPoints();
					for (int k = 0; k < ps.size(); k++) {
						Point cp = ps.get(k);
						if (cp.x < xmin) {
							xmin = cp.x;
						}
						if (cp.x > xmax) {
							xmax = cp.x;
						}
						if (cp.y < ymin) {
							ymin = cp.y;
						}
						if (cp.y > ymax) {
							ymax = cp.y;
						}
					}
				}
				centers[i] = (xmax - xmin) / 2 + xmin;
				centers[i + 1] = (ymax - ymin) / 2 + ymin;
			}
			return centers;
		}
		return null;
	}

	/**
	 * One array of hull areas per frame, in frame order.
	 */
	public double[][] get3DConvexHullAreas(SkeletonResult[] srs,
			Calibration cal) {
		double[][] chas = new double[srs.length][];
		for (int i = 0; i < srs.length; i++) {
			this.pb.show(i + 1, srs.length);
			chas[i] = getConvexHullAreas(srs[i], cal);
		}
		return chas;
	}

	/**
	 * Builds the convex hull of every vertex point of each graph and converts its area to
	 * calibrated units by multiplying by pixel width and height. Example: 100 pixels at 0.5 x 0.5
	 * units give 25. Returns null when the result has no graphs.
	 */
	public double[] getConvexHullAreas(SkeletonResult sr, Calibration cal) {
		Graph[] ga = sr.getGraph();
		if (ga != null) {
			double[] chas = new double[ga.length];
			for (int i = 0; i < ga.length; i++) {
				PointRoi pr = new PointRoi();
				ArrayList<Vertex> vs = ga[i].getVertices();
				for (int j = 0; j < vs.size(); j++) {
					ArrayList<Point> ps = vs.get(j).getPoints();
					for (int k = 0; k < ps.size(); k++) {
						pr.addPoint(ps.get(k).x, ps.get(k).y);
					}
				}
				Polygon polyroi = pr.getConvexHull();
				PolygonRoi chroi = new PolygonRoi(polyroi, Roi.POLYGON);

				ImageStatistics is = chroi.getStatistics();
				chas[i] = is.area * cal.pixelHeight * cal.pixelWidth;
			}
			return chas;
		}
		return null;
	}

	/**
	 * draw is false for frames, so no angle image is drawn.
	 */
	public InternalBranchAngles[] get3DAngles(SkeletonResult[] srs,
			Calibration cal, int width, int height) {
		InternalBranchAngles[] angles = new InternalBranchAngles[srs.length];
		for (int i = 0; i < srs.length; i++) {
			this.pb.show(i + 1, srs.length);
			angles[i] = getAngles(srs[i], cal, width, height, false);
		}
		return angles;

	}

	/**
	 * Duplicates stack positions 1 to max(slices, frames) one at a time and analyses each plane.
	 * Row 0 of the returned array holds the full results and row 1 the cycle-only results, both
	 * indexed by frame.
	 */
	public SkeletonResult[][] analyse3Dskeleton(ImagePlus i3d, int[] Dim) {
		Duplicator dup = new Duplicator();
		SkeletonResult[][] srs = new SkeletonResult[2][Math.max(Dim[3], Dim[4])];
		for (int i = 0; i < Math.max(Dim[3], Dim[4]); i++) {
			this.pb.show(i + 1, srs[0].length);
			ImagePlus i2d = dup.run(i3d, i + 1, i + 1);
			SkeletonResult[] tsr = analyse2Dskeleton(i2d);
			srs[0][i] = tsr[0];
			srs[1][i] = tsr[1];
		}
		return srs;
	}

	/**
	 * For each edge of each graph, measures the start direction, the end direction, their
	 * difference and the tortuosity. Each direction uses two points one unit of slabs apart at
	 * that end of the edge. Edges too short for that get NaN in all four values, and a graph
	 * without edges gets a single NaN entry.
	 */
	public InternalBranchAngles getAngles(SkeletonResult sr, Calibration cal,
			int width, int height, boolean draw) {
		ImagePlus comp3 = IJ.createImage("angles", "8-bit black", width,
				height, 1);
		Graph[] ga = sr.getGraph();
		if (ga != null) {
			double[][] start = new double[ga.length][];
			double[][] end = new double[ga.length][];
			double[][] change = new double[ga.length][];
			double[][] tort = new double[ga.length][];
			// This is the number of whole pixels in one calibrated unit, at least 1. Example:
			// pixelHeight 0.3 gives floor(3.33) = 3, and pixelHeight 2 gives 1.
			int MicronPix = Math.max(1, (int) (Math.floor(1 / cal.pixelHeight)));
			for (int i = 0; i < ga.length; i++) {
				ArrayList<Edge> edges = ga[i].getEdges();
				if (edges.size() > 0) {
					double[] s = new double[edges.size()];
					double[] e = new double[edges.size()];
					double[] c = new double[edges.size()];
					double[] t = new double[edges.size()];
					for (int j = 0; j < edges.size(); j++) {
						ArrayList<Point> points = edges.get(j).getSlabs();
						// Example: with MicronPix 3 an edge needs at least 4 slab points; a
						// 3-point edge gets NaN.
						if (points.size() <= MicronPix) {
							s[j] = Double.NaN;
							e[j] = Double.NaN;
							c[j] = Double.NaN;
							t[j] = Double.NaN;
						} else {
							// Example with MicronPix 3 and 10 slab points: the start direction
							// uses points 0 and 3, and the end direction uses points 6 and 9.
							Point s1 = points.get(0);
							Point s2 = points.get(MicronPix);
							Point e1 = points.get(points.size() - MicronPix
									- 1);
							Point e2 = points.get(points.size() - 1);
							// The chord from the last to the first slab point is drawn with grey
							// value j, the edge's index in its graph.
							if (draw) {
								comp3.setRoi(new Line(e2.x, e2.y, s1.x, s1.y));
								IJ.setForegroundColor(j, j, j);
								IJ.run(comp3, "Draw", "slice");
							}
							// l is the straight chord between the first and last slab points, in
							// pixels.
							double l = Math.sqrt(Math.pow((e2.x - s1.x), 2)
									+ Math.pow((e2.y - s1.y), 2));
							double dxs = (s2.x - s1.x);
							double dys = (s2.y - s1.y);
							double dxe = (e2.x - e1.x);
							double dye = (e2.y - e1.y);
							// A vertical step gives a slope of plus or minus infinity, and atan
							// returns plus or minus 90. When both steps are zero, the slope is NaN
							// and so is the angle.
							double stan = dys / dxs;
							double etan = dye / dxe;
							double sval = Math.toDegrees(Math.atan(stan));
							double eval = Math.toDegrees(Math.atan(etan));
							// map the atan result onto a full 0-360 degree range
							if (dxs < 0) {
								// Examples: dx -1, dy 1 gives atan -45, plus 180 = 135; dx 1, dy
								// -1 gives -45 + 360 = 315; dx 0, dy -1 gives -90 + 360 = 270.
								sval += 180;
							} else if (dys < 0) {
								sval += 360;
							}
							// The end direction is mapped with the same rule, so both directions
							// lie between 0 and 360.
							if (dxe < 0) {
								eval += 180;
							} else if (dye < 0) {
								eval += 360;
							}
							s[j] = sval;
							e[j] = eval;
							// The change is the plain difference, so it ranges from -360 to 360.
							// Example: start 350 and end 10 give -340.
							c[j] = eval - sval;
							// Tortuosity is edge length over the chord scaled by pixel width.
							// Example: 12 over a 10-pixel chord at pixel width 1 gives 1.2, and a
							// straight edge gives about 1.
							t[j] = edges.get(j).getLength() / (l * cal.pixelWidth);
						}
					}
					start[i] = s;
					end[i] = e;
					change[i] = c;
					tort[i] = t;
				} else {
					start[i] = new double[] { Double.NaN };
					end[i] = new double[] { Double.NaN };
					change[i] = new double[] { Double.NaN };
					tort[i] = new double[] { Double.NaN };
				}
			}
			return new InternalBranchAngles(start, end, change, tort);
		}
		return null;
	}

	/**
	 * Holds four [graph][edge] arrays of the same shape. nAngles is the number of graphs, and
	 * nLengths[i] is the entry count of graph i, taken from StartAngles.
	 */
	class InternalBranchAngles {
		int nAngles;
		int[] nLengths;
		double[][] StartAngles;
		double[][] EndAngles;
		double[][] AngleChanges;
		double[][] Tortuosities;

		public InternalBranchAngles(double[][] StartAngles,
				double[][] EndAngles, double[][] AngleChanges,
				double[][] Tortuosities) {
			this.nAngles = StartAngles.length;
			this.nLengths = new int[nAngles];
			for (int i = 0; i < nAngles; i++) {
				this.nLengths[i] = StartAngles[i].length;
			}
			this.StartAngles = StartAngles;
			this.EndAngles = EndAngles;
			this.AngleChanges = AngleChanges;
			this.Tortuosities = Tortuosities;
		}
	}

	/**
	 * srs must hold the full results in row 0 and the cycle-only results in row 1, as
	 * analyse3Dskeleton returns them.
	 */
	public ImageEdgeLengths[] get3DEdgelengths(SkeletonResult[][] srs) {
		ImageEdgeLengths[] iels = new ImageEdgeLengths[srs[0].length];
		for (int i = 0; i < srs[0].length; i++) {
			this.pb.show(i + 1, srs[0].length);
			iels[i] = getEdgeLengths(srs[0][i], srs[1][i]);
		}
		return iels;

	}

	/**
	 * Returns the skeleton analysis result and a second result that holds only
	 * the edges and vertices that are part of cycles.
	 */
	public SkeletonResult[] analyse2Dskeleton(ImagePlus i2d) {
		// setup is called before run. The run call passes AnalyzeSkeleton_.NONE as its prune mode,
		// so no pruning is requested.
		AnalyzeSkeleton_ as = new AnalyzeSkeleton_();
		as.setup("", i2d);
		SkeletonResult sr = as.run(AnalyzeSkeleton_.NONE, false, true, i2d,
				true, true);
		Graph[] gr = sr.getGraph();
		SkeletonResult sr2 = null;
		if (gr != null) {
			sr2 = new SkeletonResult(gr.length);
			Graph[] gr2 = new Graph[gr.length];
			for (int i = 0; i < gr.length; i++) {
				Graph cg = gr[i];
				ArrayList<Edge> ce = cg.getEdges();
				ArrayList<Vertex> cv = cg.getVertices();
				// Per graph, cycle flags edges and cyclePoint flags vertices; their indices follow
				// the getEdges and getVertices order.
				boolean[] cycle = new boolean[ce.size()];
				boolean[] cyclePoint = new boolean[cv.size()];
				for (int j = 0; j < cv.size(); j++) {
					cyclePoint[j] = false;
				}
				for (int j = 0; j < cv.size(); j++) {
					Vertex ccv = cv.get(j);
					// A vertex with one branch cannot lie on a cycle, so it starts no search. Any
					// other vertex not yet known to be on a cycle starts a fresh DFS with a new
					// visited array.
					if (isEndpoint(ccv)) {
						Edge cce = ccv.getBranches().get(0);
						cycle[ce.indexOf(cce)] = false;
					} else if (cyclePoint[cv.indexOf(ccv)] == false) {
						boolean[] visited = new boolean[cv.size()];
						for (int k = 0; k < cv.size(); k++) {
							visited[k] = false;
						}
						DFS(cv, ccv, cycle, cyclePoint, ce, visited, null);
					}
				}
				// Any edge with an end on a cycle vertex is then flagged, so an edge joining a
				// loop vertex to a tip is included as well.
				for (int j = 0; j < ce.size(); j++) {
					Edge cce = ce.get(j);
					if (cyclePoint[cv.indexOf(cce.getV1())]
							|| cyclePoint[cv.indexOf(cce.getV2())]) {
						cycle[ce.indexOf(cce)] = true;
					}
				}
				// The cycle graph holds the same Edge and Vertex objects as the full graph.
				Graph sr2g = new Graph();
				for (int j = 0; j < ce.size(); j++) {
					if (cycle[j]) {
						sr2g.addEdge(ce.get(j));
					}
				}
				for (int j = 0; j < cv.size(); j++) {
					if (cyclePoint[j]) {
						sr2g.addVertex(cv.get(j));
					}
				}
				gr2[i] = sr2g;
			}
			sr2.setGraph(gr2);
		}
		// sr2 is null when the skeleton has no graphs.
		return new SkeletonResult[] { sr, sr2 };
	}

	/**
	 * Depth-first search that marks vertices and edges closing a cycle.
	 */
	public static void DFS(ArrayList<Vertex> cv, Vertex v, boolean[] cycle,
			boolean[] cyclePoint, ArrayList<Edge> ce, boolean[] visited,
			Vertex parent) {
		// visited is shared across the recursion. A neighbour that is already visited, and is
		// neither v itself nor the vertex v came from, closes a cycle. Example: in a triangle
		// A-B-C started at A, the walk A, B, C finds A again from C, so A, C and edge C-A are
		// flagged; B's edges are added later by the pass in analyse2Dskeleton.
		visited[cv.indexOf(v)] = true;
		ArrayList<Edge> ccea = v.getBranches();
		ArrayList<Vertex> ccva = new ArrayList<>();
		for (int j = 0; j < ccea.size(); j++) {
			Edge nowe = ccea.get(j);
			// The neighbour list pairs each branch with its far end. A self-loop edge adds v
			// itself, which the v != nv test then ignores.
			if (v == nowe.getV1()) {
				ccva.add(nowe.getV2());
			} else {
				ccva.add(nowe.getV1());
			}
		}
		for (int j = 0; j < ccva.size(); j++) {
			Vertex nv = ccva.get(j);
			if (visited[cv.indexOf(nv)] == false) {
				DFS(cv, nv, cycle, cyclePoint, ce, visited, v);
			} else {
				if (v != nv && nv != parent) {
					cyclePoint[cv.indexOf(nv)] = true;
					cyclePoint[cv.indexOf(v)] = true;
					for (int l = 0; l < ccea.size(); l++) {
						Edge nowe = ccea.get(l);
						if ((nowe.getV1() == v || nowe.getV2() == v)
								&& (nowe.getV1() == nv || nowe.getV2() == nv)) {
							cycle[ce.indexOf(nowe)] = true;
						}
					}
				}
			}
		}
	}

	/**
	 * One branch marks a tip; a vertex with none or with two or more branches is not an endpoint.
	 */
	public boolean isEndpoint(Vertex v) {
		if (v.getBranches().size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Collects, per graph, the edge lengths, the lengths of edges between two three-branch
	 * vertices, a depth per edge, a flag for edges also found in the cycle graph, and the graph's
	 * shortest-path value. It then passes them to ImageEdgeLengths for the statistics. Depth 1
	 * marks an edge ending in a tip and grows inward. A depth is only lowered toward neighbouring
	 * values or filled in where it is still 0.
	 */
	public ImageEdgeLengths getEdgeLengths(SkeletonResult sr,
			SkeletonResult loops) {
		Graph[] gr = sr.getGraph();
		// The shortest-path list is read by graph index, so it needs one entry per graph.
		ArrayList<Double> lshps = sr.getShortestPathList();
		// Without a loop result, loop is a one-element array holding null.
		Graph[] loop = new Graph[1];
		if (loops != null) {
			loop = loops.getGraph();
		}

		if (gr != null) {
			double[][] iel = new double[gr.length][];
			double[][] ielT = new double[gr.length][];
			double[] lshp = new double[gr.length];
			int[][] ielD = new int[gr.length][];
			boolean[][] cycled = new boolean[gr.length][];
			Edge[][] edgeA = new Edge[gr.length][];
			int maxmin = 0;
			for (int i = 0; i < gr.length; i++) {
				lshp[i] = lshps.get(i);
				ArrayList<Edge> edges = gr[i].getEdges();
				ArrayList<Edge> loopedges;
				if (loop[i] != null) {
					loopedges = loop[i].getEdges();
				} else {
					loopedges = null;
				}
				if (edges.size() > 0) {
					double[] lengths = new double[edges.size()];
					double[] lengthsT = new double[edges.size()];
					int[] depthE = new int[edges.size()];
					boolean[] ccycles = new boolean[edges.size()];
					Edge[] edgeB = new Edge[edges.size()];
					for (int j = 0; j < edges.size(); j++) {
						lengths[j] = edges.get(j).getLength();
						Edge te = edges.get(j);
						edgeB[j] = te;
						ArrayList<Point> Ps = te.getSlabs();
						// An edge is flagged as cycled when its slab list equals that of any
						// cycle-graph edge, compared element by element with equals.
						for (int k = 0; k < loopedges.size(); k++) {
							ArrayList<Point> CPS = loopedges.get(k).getSlabs();
							if (CPS.equals(Ps)) {
								ccycles[j] = true;
							}
						}
						Vertex v1 = te.getV1();
						Vertex v2 = te.getV2();
						ArrayList<Edge> v1e = v1.getBranches();
						ArrayList<Edge> v2e = v2.getBranches();

						// Duplicate branches with equal slab lists are removed from both end
						// vertices' branch lists, so a count of 3 below means three distinct
						// branches.
						for (int k = (v1e.size() - 1); k >= 0; k--) {
							Edge currentEdge = v1e.get(k);
							ArrayList<Point> ep = currentEdge.getSlabs();
							for (int l = 0; l < k; l++) {
								if (v1e.get(l).getSlabs().equals(ep)) {
									v1e.remove(k);
									break;
								}
							}
						}

						for (int k = (v2e.size() - 1); k >= 0; k--) {
							Edge currentEdge = v2e.get(k);
							ArrayList<Point> ep = currentEdge.getSlabs();
							for (int l = 0; l < k; l++) {
								if (v2e.get(l).getSlabs().equals(ep)) {
									v2e.remove(k);
									break;
								}
							}
						}

						// an edge ending in an endpoint has depth 1; its
						// neighbours get at most depth 2
						if (v2e.size() == 1) {
							// Example: if the other end meets edges of depth 0, 2 and 5, the 0 and
							// 2 stay and the 5 is lowered to 2.
							depthE[j] = 1;
							for (int k = 0; k < v1e.size(); k++) {
								if (v1e.get(k) != v2e.get(0)) {
									if (depthE[edges.indexOf(v1e.get(k))] > 2) {
										depthE[edges.indexOf(v1e.get(k))] = 2;
									}
								}
							}

						} else if (v1e.size() == 1) {
							depthE[j] = 1;
							for (int k = 0; k < v2e.size(); k++) {
								if (v2e.get(k) != v1e.get(0)) {
									if (depthE[edges.indexOf(v2e.get(k))] > 2) {
										depthE[edges.indexOf(v2e.get(k))] = 2;
									}
								}
							}
						} else if (v1e.size() == 3 && v2e.size() == 3) {
							// An edge between two three-branch vertices counts as a main branch
							// and its length is stored. Other non-tip edges keep 0 in lengthsT and
							// are not counted.
							lengthsT[j] = edges.get(j).getLength();
							int min = Integer.MAX_VALUE;
							for (int k = 0; k < v1e.size(); k++) {
								int cmin = depthE[edges.indexOf(v1e.get(k))];
								if (cmin < min && cmin != 0) {
									min = cmin;
								}
							}
							for (int k = 0; k < v2e.size(); k++) {
								int cmin = depthE[edges.indexOf(v2e.get(k))];
								if (cmin < min && cmin != 0) {
									min = cmin;
								}
							}
							// A depth of 0 means "not yet assigned", so it is ignored when looking
							// for the minimum. Example: neighbouring depths 1 and 2 give this edge
							// depth 2, and unset or deeper neighbours are set to 3. Depths come
							// only from edges handled earlier, so the result depends on the order
							// of getEdges(). With no neighbour assigned yet, the edge takes depth 2,
							// the least for an edge without an endpoint.
							if (min == Integer.MAX_VALUE) {
								min = 1;
							}
							depthE[j] = min + 1;
							for (int k = 0; k < v1e.size(); k++) {
								int cmin = depthE[edges.indexOf(v1e.get(k))];
								if (cmin  > (min + 2) || cmin == 0) {
									depthE[edges.indexOf(v1e.get(k))] = min + 2;
								}
							}
							for (int k = 0; k < v2e.size(); k++) {
								int cmin = depthE[edges.indexOf(v2e.get(k))];
								if (cmin > (min + 2) || cmin == 0) {
									depthE[edges.indexOf(v2e.get(k))] = min + 2;
								}
							}

						} else {
							// Vertices of other branch counts use the same depth rule but do not
							// make the edge a main branch.
							lengthsT[j] = 0;
							int min = Integer.MAX_VALUE;
							for (int k = 0; k < v1e.size(); k++) {
								int cmin = depthE[edges.indexOf(v1e.get(k))];
								if (cmin < min && cmin != 0) {
									min = cmin;
								}
							}
							for (int k = 0; k < v2e.size(); k++) {
								int cmin = depthE[edges.indexOf(v2e.get(k))];
								if (cmin < min && cmin != 0) {
									min = cmin;
								}
							}
							if (min == Integer.MAX_VALUE) {
								min = 1;
							}
							depthE[j] = min + 1;
							for (int k = 0; k < v1e.size(); k++) {
								int cmin = depthE[edges.indexOf(v1e.get(k))];
								if (cmin > (min + 2) || cmin == 0) {
									depthE[edges.indexOf(v1e.get(k))] = min + 2;
								}
							}
							for (int k = 0; k < v2e.size(); k++) {
								int cmin = depthE[edges.indexOf(v2e.get(k))];
								if (cmin > (min + 2) || cmin == 0) {
									depthE[edges.indexOf(v2e.get(k))] = min + 2;
								}
							}
						}

					}
					iel[i] = lengths;
					ielT[i] = lengthsT;
					ielD[i] = depthE;
					cycled[i] = ccycles;
					// maxmin is the largest depth over all graphs, which sizes the per-depth
					// arrays in ImageEdgeLengths.
					for (int j = 0; j < ielD[i].length; j++) {
						if (maxmin < ielD[i][j]) {
							maxmin = ielD[i][j];
						}
					}
					edgeA[i] = edgeB;
				} else {
					// A graph without edges gets NaN lengths, so ImageEdgeLengths skips it; its
					// cycled and edge rows stay null.
					iel[i] = new double[] { Double.NaN };
					ielT[i] = new double[] { Double.NaN };
					ielD[i] = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
				}
			}
			return new ImageEdgeLengths(iel, ielT, ielD, maxmin, cycled, lshp, edgeA);
		}
		// Returns null when the skeleton has no graphs.
		return null;
	}

	/**
	 * Turns the per-graph arrays into totals, means and sums of squared deviations: overall, for
	 * main branches, per depth, and again for edges not flagged as cycled. Each mean is a sum over
	 * a count, so an empty group gives NaN. The var fields are not divided by their counts;
	 * Analyse does that before taking the root.
	 */
	class ImageEdgeLengths {
		int nBranches;
		int[] nLengths;
		int nTotal;
		int tTotal;
		int cTotal;
		int ctTotal;
		int maxmin;
		double totLength;
		double TtotLength;
		double[][] lengths;
		double[][] lengthsT;
		int[][] depthE;
		double avLength;
		double tavLength;
		double[] avDepthLength;
		double[] DepthCount;
		double[] totalDepthLength;
		boolean[][] cycled;
		double totLengthC;
		double TtotLengthC;
		double avLengthC;
		double tavLengthc;
		double[] avDepthLengthC;
		double[] DepthCountC;
		double[] totalDepthLengthC;
		double varL;
		double varLC;
		double varT;
		double varTC;
		double[] varD;
		double[] varDC;
		int totalDepth;
		double[] lshp;
		Edge[][] edges;

		public ImageEdgeLengths(double[][] lengths, double[][] lengthsT,
				int[][] depthE, int maxmin, boolean[][] cycled, double[] lshp,
				Edge[][] edges) {
			this.nBranches = lengths.length;
			this.nLengths = new int[nBranches];
			this.nTotal = 0;
			this.tTotal = 0;
			this.cTotal = 0;
			this.ctTotal = 0;
			this.totLength = 0;
			this.TtotLength = 0;
			this.totLengthC = 0;
			this.TtotLengthC = 0;
			this.avLengthC = 0;
			this.tavLengthc = 0;
			// Per-depth arrays use index depth - 1: depth 1 is at index 0 and depth maxmin at
			// maxmin - 1.
			this.avDepthLength = new double[maxmin];
			this.DepthCount = new double[maxmin];
			this.totalDepthLength = new double[maxmin];
			this.avDepthLengthC = new double[maxmin];
			this.DepthCountC = new double[maxmin];
			this.totalDepthLengthC = new double[maxmin];
			this.varD = new double[maxmin];
			this.varDC = new double[maxmin];
			this.totalDepth = 0;
			for (int i = 0; i < nBranches; i++) {
				this.nLengths[i] = lengths[i].length;
				// Graphs with NaN lengths have no edges and are left out of every total.
				if (!Double.isNaN(lengths[i][0])) {
					this.nTotal += lengths[i].length;
					for (int j = 0; j < lengths[i].length; j++) {
						totLength += lengths[i][j];
						if (depthE[i][j] >= 0 && depthE[i][j] <= maxmin) {
							int cdepth = depthE[i][j] - 1;
							DepthCount[cdepth] += 1;
							totalDepthLength[cdepth] += lengths[i][j];
						}
						// totalDepth is the sum of edge depths. Example: three edges of depth 1, 1
						// and 2 give 4.
						totalDepth += depthE[i][j];
						if (cycled[i][j] == false) {
							this.cTotal++;
							this.totLengthC += lengths[i][j];
							if (depthE[i][j] >= 0 && depthE[i][j] <= maxmin) {
								DepthCountC[depthE[i][j] - 1] += 1;
								totalDepthLengthC[depthE[i][j] - 1] += lengths[i][j];
							}
						}
					}
				}
				if (!Double.isNaN(lengthsT[i][0])) {
					for (int j = 0; j < lengthsT[i].length; j++) {
						// Only positive entries of lengthsT count as main branches, matching the 0
						// stored for other edges.
						if (lengthsT[i][j] > 0) {
							this.tTotal++;
							TtotLength += lengthsT[i][j];
							if (cycled[i][j] == false) {
								this.ctTotal++;
								this.TtotLengthC += lengthsT[i][j];
							}
						}
					}
				}
			}
			// Example: lengths 2, 4 and 6 give totLength 12, nTotal 3 and avLength 4, and the next
			// pass gives varL = 4 + 0 + 4 = 8.
			this.avLength = totLength / nTotal;
			this.tavLength = TtotLength / tTotal;
			this.avLengthC = totLengthC / cTotal;
			this.tavLengthc = TtotLengthC / ctTotal;
			for (int i = 0; i < maxmin; i++) {
				this.avDepthLength[i] = totalDepthLength[i] / DepthCount[i];
				this.avDepthLengthC[i] = totalDepthLengthC[i] / DepthCountC[i];
			}
			this.varL = 0;
			this.varLC = 0;
			this.varT = 0;
			this.varTC = 0;
			// The deviations need the averages computed above, so they are summed in a second pass
			// over the same arrays.
			for (int i = 0; i < nBranches; i++) {
				this.nLengths[i] = lengths[i].length;
				if (!Double.isNaN(lengths[i][0])) {
					for (int j = 0; j < lengths[i].length; j++) {
						varL += Math.pow((lengths[i][j] - avLength), 2);
						if (depthE[i][j] >= 0 && depthE[i][j] <= maxmin) {
							varD[depthE[i][j] - 1] += Math
									.pow((lengths[i][j] - avDepthLength[depthE[i][j] - 1]),
											2);
							if (cycled[i][j] == false) {
								varLC += Math.pow((lengths[i][j] - avLengthC), 2);
								varDC[depthE[i][j] - 1] += Math
										.pow((lengths[i][j] - avDepthLengthC[depthE[i][j] - 1]),
												2);
							}
						}
					}
				}
				if (!Double.isNaN(lengthsT[i][0])) {
					for (int j = 0; j < lengthsT[i].length; j++) {
						if (lengthsT[i][j] > 0) {
							varT += Math.pow((lengthsT[i][j] - tavLength), 2);
							if (cycled[i][j] == false) {
								varTC += Math
										.pow((lengthsT[i][j] - tavLengthc), 2);
							}
						}
					}
				}
			}
			this.lengths = lengths;
			this.lengthsT = lengthsT;
			this.depthE = depthE;
			this.maxmin = maxmin;
			this.cycled = cycled;
			// Sorting the array in place puts the largest shortest-path value last, where Analyse
			// reads it. After sorting, positions no longer match graph indices.
			Arrays.sort(lshp);
			this.lshp = lshp;
			this.edges = edges;

		}

	}

	/**
	 * Holds the three images from getComplexity: CE is edges by breadth-first level, C is vertex
	 * links by level, and CSC is edges by depth.
	 */
	class ComplexityImages {
		ImagePlus CE;
		ImagePlus C;
		ImagePlus CSC;

		public ComplexityImages(ImagePlus CE, ImagePlus C, ImagePlus CSC) {
			this.CE = CE;
			this.C = C;
			this.CSC = CSC;

		}
	}
}
