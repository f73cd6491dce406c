/*
 * Reports, for every pair of ROIs in the ROI manager, how the first ROI's outline leaves the
 * second as it grows: compareRois enlarges the first ROI one pixel at a time and records how many
 * outline points still lie inside the second, and getBetweenRoiDistance turns that series into a
 * distance. run writes one results row per pair and marks pairs whose first outline starts fully
 * outside as not overlapping.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImageJ;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.RoiEnlarger;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;

import java.util.ArrayList;

public class RoiWithinRoiDistance implements PlugIn {

	/* For every pair of ROIs in the ROI manager, the first ROI is enlarged
	 * step by step until its outline no longer lies within the second ROI.
	 * The number of steps is reported as the distance between both ROIs. */
	
	public void run(String arg){
		RoiManager rm = RoiManager.getInstance2();
		if (rm == null){rm = RoiManager.getInstance();}
		if (rm == null){IJ.showMessage("This tool requires an active ROI manager");return;}
		if (rm.getCount() < 2){IJ.showMessage("This tool requires at least two ROIs");return;}
		Roi[] rois = rm.getRoisAsArray();
		ResultsTable rt = new ResultsTable();
		for (int i = 0 ; i < rois.length; i++){
			Roi iroi = rois[i];
			for (int j = i+1; j < rois.length; j++){
				rt.incrementCounter();
				Roi jroi = rois[j];
				// counts holds, in order, the inside counts per step, the steps with any point
				// outside, and the step with none inside.
				ArrayList<ArrayList<Integer>> counts = compareRois(iroi, jroi);
				if (counts.get(0).size() > 0){
				int dist = getBetweenRoiDistance(counts.get(0));
				rt.addValue("Comparing", "Roi " + (i+1) + " to Roi " + (j+1));
				rt.addValue("Distance", dist);
				rt.addValue("First outside", counts.get(1).get(0));
				rt.addValue("All outside", counts.get(2).get(0));
				}else {
				rt.addValue("Comparing", "Roi " + (i+1) + " to Roi " + (j+1));
				rt.addValue("Distance", "Roi " + (i+1) +" does not overlap with Roi " + (j+1));
				}
			}
		}
		rt.show("Distances");
	}
	
	// index of the first count that drops below half of the maximum count
	public int getBetweenRoiDistance(ArrayList<Integer> data){
		// Example: counts 40, 42, 30, 18, 5 give max 42 and half 21 by integer division, so 18 at
		// index 3 is returned; if none drops below, the list length is returned.
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < data.size();i++){
			if (data.get(i)>max){max = data.get(i);}
		}
		for (int i = 0; i < data.size();i++){
			if (data.get(i) < max / 2 ){return(i);}
		}
		return data.size();
	}
	
	public ArrayList<ArrayList<Integer>> compareRois(Roi ir, Roi jr){
		int contains = 1;
		int enlarged = 0;
		ArrayList<ArrayList<Integer>> counts = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> inside = new ArrayList<Integer>();
		ArrayList<Integer> someOutside = new ArrayList<Integer>();
		ArrayList<Integer> noneInside = new ArrayList<Integer>();
		// Runs until no outline point is inside jr; that final step is the one entry noneInside
		// ever gets, and it also lands in someOutside whenever the outline has points.
		while (contains > 0){
			contains = 0;
			FloatPolygon fpi = ir.getInterpolatedPolygon();
			for (int i = 0; i < fpi.npoints; i++){
				if (jr.contains((int)fpi.xpoints[i], (int)fpi.ypoints[i])){
					contains++;
				}
			}
			if (contains > 0){
				inside.add(contains);
			}
			if (contains < fpi.npoints){
				someOutside.add(enlarged);
			}
			if (contains == 0){
				noneInside.add(enlarged);
			}
			ir = RoiEnlarger.enlarge(ir, 1);
			enlarged++;
		}
		counts.add(inside);
		counts.add(someOutside);
		counts.add(noneInside);
		return counts;
	}
	
	public static void main(String[] args){
		new ImageJ();
		IJ.openImage("F:/OneDrive - Universiteit Leiden/projects/image analysis/image analysis bac/SampleUser/RoiSet.zip");
		RoiWithinRoiDistance RWRD = new RoiWithinRoiDistance();
		RWRD.run("");
	}	
}
