/*
 * Measures intensity profiles in concentric rings around a chosen start point: run gathers the
 * start position, the ring width and a background level per channel, getProfiles steps the ring
 * outward and averages above-background pixels per channel and per channel pair, and
 * makeResultsTable writes one row per ring. Channel i is read from stack slice i+1. getProfiles
 * clears the ROI manager and replaces the image's selection while it works.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Point;

public class RadialIntensityProfiles implements PlugIn {

	public void run(String arg){
		
		ImagePlus imp = IJ.getImage();
		
		GenericDialog gd = new GenericDialog("Settings");
		gd.addChoice("Starting position of profile", new String[] {"Top left", "Middle left", "Bottom left", "Top Center", "Bottom center", "Top right", "Middle right", "Bottom right", "Center", "point selection"}, "Center");
		gd.addNumericField("CircleSize", 100, 0);
		// One background field per channel; the dialog returns them in the same order, after the
		// choice and the ring size.
		int[] bckarr = new int[imp.getDimensions()[2]];
		for (int i = 0; i < imp.getDimensions()[2]; i++) {
			gd.addNumericField("background channel " + i, 20, 0);
		}

		gd.showDialog();
		if (gd.wasCanceled()) {
			return;
		}
		int choice = gd.getNextChoiceIndex();
		// Index 9 is the last option, point selection; the first point of that selection becomes
		// the center.
		if (choice == 9 && imp.getRoi() == null) {
			IJ.error("Radial Intensity Profiles", "Starting at a point selection needs a point selection on the image.");
			return;
		}
		int Circlesize = (int) gd.getNextNumber(); // distance between
													// two measurements
		for (int i = 0; i < bckarr.length; i++) {
			bckarr[i] = (int) gd.getNextNumber();
		}
		
		double[][][] res = getProfiles(imp, Circlesize, bckarr, choice);
		
		makeResultsTable(res);
		
	}
	
	/**
	 * res is laid out as getProfiles returns it, with rows being ring indices; pair columns are
	 * named from the {i, j} labels in res[4], which print as doubles, for example "ch1.0&2.0
	 * value", and each count column takes its name from its pair's first label row, k*2.
	 */
	public void makeResultsTable(double[][][] res){
		ResultsTable rt = new ResultsTable();
		for (int i = 0 ; i < 4; i++){
			
		for (int j = 0 ; j < res[0][0].length ; j ++){
			for (int k = 0 ; k < res[0].length ; k++){
				rt.setValue("Ch" + (k+1) + " value", j, res[0][k][j]);
			}	
		}
		for (int k = 0 ; k < res[1].length ; k++){
			for (int j = 0 ; j < res[1][0].length ; j ++){
				rt.setValue("Ch" + (k+1) + " count", j, res[1][k][j]);
			}	
		}
		for (int k = 0 ; k < res[2].length ; k++){
			for (int j = 0 ; j < res[2][0].length ; j ++){
				rt.setValue("ch" + (res[4][k][0]+1)+ "&" + (res[4][k][1]+1) + " value", j, res[2][k][j]);
			}	
		}
		for (int k = 0 ; k < res[3].length ; k++){
			for (int j = 0 ; j < res[3][0].length ; j ++){
				rt.setValue("ch" + (res[4][k*2][0]+1)+ "&" + (res[4][k*2][1]+1) + " count", j, res[3][k][j]);
			}	
		}
		
		}
		rt.show("Summary");
		
	}
	

	
	public static double[][][] getProfiles(ImagePlus imp, int Circlesize, int[] bcks, int choice){
		int width = imp.getWidth();
		int height = imp.getHeight();
		
		// Any ROIs already in the manager are removed.
		RoiManager rm = RoiManager.getInstance2();
		if (rm != null){
			rm.reset();
		}else{
			rm = new RoiManager();
		}
		ImageStack is = imp.getImageStack();
		ImageProcessor[] ips = new ImageProcessor[bcks.length];
		for (int i = 0 ; i < bcks.length ; i++ ){
			ips[i]= is.getProcessor(i+1);
		}
		int[][][] ints= new int[bcks.length][][];
		for (int i = 0 ; i < bcks.length ; i++ ){
			ints[i] = ips[i].getIntArray();
		}
		
		double[][] avvalues = new double[bcks.length][];
		double[][] avCvalues = new double[bcks.length][];
		double[][] avcovalues = new double[bcks.length * (bcks.length-1)][];
		double[][] avcochannels = new double[bcks.length * (bcks.length-1)][];
		double[][] avcoCvalues = new double[(bcks.length * (bcks.length-1)) / 2][];
		for (int i = 0 ; i < bcks.length ; i++ ){
			// The ring count is twice the larger of width and height divided by the ring width.
			// Example: 1000 by 800 with ring width 100 gives max(10, 8) * 2 = 20 rings, the last
			// circle 2000 pixels across.
			avvalues[i] = new double[Math.max((width / Circlesize),(height / Circlesize))*2];
			avCvalues[i] = new double[Math.max((width / Circlesize),(height / Circlesize))*2];
		}
		for (int i = 0 ; i < bcks.length * (bcks.length-1) ; i++ ){
			avcovalues[i] = new double[Math.max((width / Circlesize),(height / Circlesize))*2];
			avcochannels[i] = new double[Math.max((width / Circlesize),(height / Circlesize))*2];
		}
		for (int i = 0 ; i < (bcks.length * (bcks.length-1)) / 2 ; i++ ){
			avcoCvalues[i] = new double[Math.max((width / Circlesize),(height / Circlesize))*2];
		}	
		ShapeRoi PrevRoi = null;
		// Read before the loop, because each step replaces the image's selection with a new
		// circle.
		Roi cpRoi = imp.getRoi();
		// the point selection is only needed for the custom starting position
		Point[] p = cpRoi != null ? cpRoi.getContainedPoints() : null;
		for (int k = 1; k <= Math.max((width / Circlesize),(height / Circlesize))*2; k++) {
			switch (choice) {
			case 0: // top left
				// With centered, x and y place the circle's center, so edge and corner starts
				// leave part of each circle outside the image.
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x=0 y=0 slice=1 oval centered");
				break;
			case 1: // middle left
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x=0 y="+height/2+" slice=1 oval centered");
				break;
			case 2: // bottom left
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x=0 y="+height+" slice=1 oval centered");
				break;
			case 3: // top center
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width/2 + " y=0 slice=1 oval centered");
				break;
			case 4: // bottom center
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width/2 + " y="+height+" slice=1 oval centered");
				break;
			case 5: // top right
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width + " y=0 slice=1 oval centered");
				break;
			case 6: // middle right
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width + " y="+height/2+" slice=1 oval centered");
				break;
			case 7: // bottom right
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width + " y="+height+" slice=1 oval centered");
				break;
			case 8: // center
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+width/2 + " y="+height/2+" slice=1 oval centered");
				break;
			case 9: //custom
				IJ.run(imp, "Specify...", "width=" + (Circlesize * k) + " height=" + (Circlesize * k) + " x="+p[0].x + " y="+p[0].y+" slice=1 oval centered");
			default:
				break;
			}
			Roi cRoi = imp.getRoi();

			// ring between the previous and the current circle
			ShapeRoi csRoi = new ShapeRoi(cRoi);
			// For the first step the ring is the whole disk; later it is the xor of this circle
			// and the previous one, which for nested circles is the band between them.
			ShapeRoi bandRoi = csRoi;
			if (k>1){
				bandRoi = PrevRoi.xor(csRoi);
			}	
			
			imp.setRoi(bandRoi);					
			Point[] points = bandRoi.getContainedPoints();
			// average intensity above background for each channel
			for (int i = 0; i < bcks.length ; i++){
				int count = 0; // total count of points for intensity measurement
				double sumInt = 0;
				for (int j = 0; j < points.length; j++){
					// Only points with 0 < x < width and 0 < y < height are counted, and only
					// where the value exceeds that channel's background.
					if (points[j].x > 0 && points[j].x < width && points[j].y > 0 && points[j].y < height){
						if (ints[i][points[j].x][points[j].y] > bcks[i]){
							count ++;
							sumInt += ints[i][points[j].x][points[j].y];
						}
					}
				}
				// With no qualifying pixels this is 0/0, which gives NaN for that ring.
				double avInt = sumInt / count;
				avvalues[i][k-1]=avInt;
				avCvalues[i][k-1] = count;
			 }
			// find colocalization if present
			int index = 0;
			// For three channels the pairs come as (0,1), (0,2), (1,2), so index takes 0, 2, 4:
			// the six mean rows hold two channels per pair and the three count rows sit at
			// index/2.
			for (int i = 0; i < bcks.length; i++) {
				for (int j = i+1; j < bcks.length; j++) {
					// Pair labels are written on the first ring only, replacing the rows allocated
					// above with {i, j} for the mean of channel i and {j, i} for that of channel j.
					if (k==1){
						avcochannels[index] = new double[]{i,j};
						avcochannels[index+1] = new double[]{j,i};
					}
					int count = 0; // total count of points for intensity measurement
					double sumInt1 = 0;
					double sumInt2 = 0;
					for (int l = 0; l < points.length; l++) {
						if (points[l].x > 0 && points[l].x < width && points[l].y > 0 && points[l].y < height){
							double val1 = ints[i][points[l].x][points[l].y]; 
							double val2 = ints[j][points[l].x][points[l].y];
							// A pixel counts for a pair only if both channels exceed their own
							// backgrounds.
							if (val1 > bcks[i] && val2 > bcks[j]) {
								count++;
								sumInt1 += val1;
								sumInt2 += val2;
							}
						}
					}
					double avInt1 = sumInt1 / count;
					double avInt2 = sumInt2 / count;
					avcovalues[index][k - 1] = avInt1;
					avcovalues[index + 1][k - 1] = avInt2;
					avcoCvalues[index/2][k-1] = count;
					index += 2;
				}
			}
			// The full circle, not the ring, is kept so the next xor yields only the new band.
			PrevRoi = csRoi;
		}
		// Slots: 0 means and 1 counts per channel, 2 pair means, 3 pair counts, 4 pair labels.
		double[][][] results = new double[5][][];
		results[0] = avvalues;
		results[1] = avCvalues;
		results[2] = avcovalues;
		results[3] = avcoCvalues;
		results[4] = avcochannels;
		return results;
	}
		
	public static void main(String[] args) {
		
	      ImagePlus	imp  =  IJ.openImage("http://imagej.nih.gov/ij/images/Rat_Hippocampal_Neuron.zip");
	      imp.setRoi(new PointRoi(376.0, 282.0, "small red hybrid"));
	      imp.show();
	      RadialIntensityProfiles rip = new RadialIntensityProfiles();
	      rip.run(null);
	      
	      

	}


}
