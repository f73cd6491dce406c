/*
 * Finds spots on the last time point of a stack, traces each spot on every time point, and sorts
 * the spots into germinated, ungerminated and overgrown by how area and circularity change between
 * frames. Find Maxima on the last slice gives one point per spot. The wand then outlines the
 * region at that same point in each slice, filling area and circularity arrays indexed by spot and
 * slice-1. A backward walk through those arrays files each spot in exactly one of three lists,
 * which are written out as sections of one table.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.process.ImageStatistics;

import java.awt.Point;
import java.util.ArrayList;

public class SporeGermination implements PlugIn {

public void run(String arg) {
	ImagePlus imp = IJ.getImage();
	// getDimensions()[3] is the slice count. A single-slice stack has its time points stored as
	// frames, so this swaps slices and frames to make the time points slices.
	if (imp.getDimensions()[3]==1){
	IJ.run("Re-order Hyperstack ...", "channels=[Channels (c)] slices=[Frames (t)] frames=[Slices (z)]");
	}
	// Find Maxima acts on the current slice, so the spots are those found on the last time point.
	imp.setSlice(imp.getNSlices());

	imp = IJ.getImage();
	imp.hide();
	// Prominence 4000 sets how far a maximum must rise above its surroundings, exclude drops
	// maxima at the image edge, and light treats the background as the bright side.
	IJ.run(imp, "Find Maxima...", "prominence=4000 exclude light output=[Point Selection]");
	PointRoi		roi = (PointRoi) imp.getRoi();
	Point ps[] = roi.getContainedPoints();
	ResultsTable 	rt = new ResultsTable();
	ResultsTable	rt2 = new ResultsTable();
	double[][]			circs = new double[ps.length][imp.getNSlices()];
	double[][]			areas = new double[ps.length][imp.getNSlices()];
	for (int i=0; i < ps.length; i++){
		Point cp = ps[i];
		rt.incrementCounter();
		rt2.incrementCounter();
		rt.addValue("Point", i);
		rt2.addValue("Point", i);
		rt.addValue("X", cp.x);
		rt.addValue("Y", cp.y);
		for (int j=imp.getNSlices(); j>0; j--){
			imp.setSlice(j);
			// The same pixel is used in every slice, so the traced region follows whatever covers
			// that point over time.
			IJ.doWand(imp, cp.x, cp.y, 2500.0, "Legacy");
			Roi cRoi = imp.getRoi();
			// circularity = 4*pi*area/perimeter^2
			ImageStatistics stats = imp.getStatistics(Measurements.AREA);
			rt.addValue("Slice "+j, 4*Math.PI*((stats.area)/(cRoi.getLength()*cRoi.getLength())));
			circs[i][j-1] = 4*Math.PI*((stats.area)/(cRoi.getLength()*cRoi.getLength()));
			areas[i][j-1] = stats.area;
			rt2.addValue("Slice "+j+" area", stats.area);
			rt2.addValue("Slice "+j+" perimeter", cRoi.getLength());
			}
		}
	imp.show();

	ArrayList<double[]> germinated = new ArrayList<double[]>();
	ArrayList<double[]> ungerminated = new ArrayList<double[]>();
	ArrayList<double[]> overgrown = new ArrayList<double[]>();
	double prevArea = 0;
	double prevCirc = 0;
	
	for (int i=0; i<circs.length; i++){
		prevArea = 0;
		prevCirc = 0;
		System.err.println();
		// Goes from the last frame back to the first, so each change is the value at frame j minus
		// the value at the later frame j+1. Because the previous values are reset to zero, the
		// first step's changes are the whole area and circularity. The circularity change cannot
		// be negative there, so no germination test passes, while an area of 150 gives a change of
		// 150 and files the spot as overgrown.
		for (int j=circs[i].length-1; j>=0; j--){
			System.err.print(circs[i][j]+", "+i+", "+j+" ");
			//for germinating spores, we see an abrupt increase in area and a gradual decrease in circularity
			if (circs[i][j]<0.5) {
				// A record holds the 1-based spot and frame, the point's x and y, the area change
				// and the circularity change.
				if (areas[i][j]-prevArea<50 && areas[i][j]-prevArea>14 && circs[i][j] - prevCirc > -0.5 && circs[i][j] - prevCirc < 0){
					germinated.add(new double[]{i+1, j+1, ps[i].x,ps[i].y, areas[i][j]-prevArea, circs[i][j] - prevCirc});
					break;
				} else if (Math.abs(areas[i][j]-prevArea)>100){
					//too big a change to count as germination
					overgrown.add(new double[]{i+1, j+1, ps[i].x,ps[i].y, areas[i][j]-prevArea, circs[i][j] - prevCirc});
					break;
				} else if (Math.abs(areas[i][j]-prevArea) < 100 && areas[i][j]-prevArea > 50 && circs[i][j] - prevCirc > -0.5 && circs[i][j] - prevCirc < -0.1){
					germinated.add(new double[]{i+1, j+1, ps[i].x,ps[i].y, areas[i][j]-prevArea, circs[i][j] - prevCirc});
					break;
				} else {
					// Reaching frame 1 with no match files the spot as overgrown.
					if (j==0){
						overgrown.add(new double[]{i+1, j+1, ps[i].x,ps[i].y, (int) (areas[i][j]-prevArea), circs[i][j] - prevCirc});
						break;
						}
				}
			//ungerminated spores keep a (close to) constant area
			} else {
				// At circularity 0.5 or more nothing is decided before frame 1. There, an area
				// more than 5 above that of frame 2 means overgrown, and anything else means
				// ungerminated.
				if (j==0 && areas[i][j]-prevArea>5){
					overgrown.add(new double[]{i+1, j+1, ps[i].x,ps[i].y, (int) (areas[i][j]-prevArea), circs[i][j] - prevCirc});
					break;
				} else if (j==0){
					ungerminated.add(new double[]{i+1, j+1, ps[i].x,ps[i].y,(int) (areas[i][j]-prevArea), circs[i][j] - prevCirc});
					break;
					}
			}

		// Only reached when the frame was left unclassified, since every filing ends with break.
		prevArea = areas[i][j];
		prevCirc = circs[i][j];
		}
	}

	// Each section starts with a row that names its list under Spore #. N.D. fills the frame
	// columns that do not apply to germinated and ungerminated rows.
	ResultsTable rt3 = new ResultsTable();
	rt3.incrementCounter();
	rt3.addValue("Spore #", "Germinated");
	rt3.addValue("X", "");
	rt3.addValue("Y", "");
	rt3.addValue("Germination frame", "");
	rt3.addValue("Overgrown frame", "");
	rt3.addValue("Area change", "");
	rt3.addValue("Circ change", "");
	for (int i=0; i<germinated.size(); i++){
		rt3.incrementCounter();
		rt3.addValue("Spore #", germinated.get(i)[0]);
		rt3.addValue("X", germinated.get(i)[2]);
		rt3.addValue("Y", germinated.get(i)[3]);
		rt3.addValue("Germination frame", germinated.get(i)[1]);
		rt3.addValue("Overgrown frame", "N.D.");
		rt3.addValue("Area change", germinated.get(i)[4]);
		rt3.addValue("Circ change", germinated.get(i)[5]);
	}
	rt3.incrementCounter();
	rt3.addValue("Spore #", "Ungerminated");
	rt3.addValue("X", "");
	rt3.addValue("Y", "");
	rt3.addValue("Germination frame", "");
	rt3.addValue("Overgrown frame", "");
	rt3.addValue("Area change", "");
	rt3.addValue("Circ change", "");
	for (int i=0; i<ungerminated.size(); i++){
		rt3.incrementCounter();
		rt3.addValue("Spore #", ungerminated.get(i)[0]);
		rt3.addValue("X", ungerminated.get(i)[2]);
		rt3.addValue("Y", ungerminated.get(i)[3]);
		rt3.addValue("Germination frame", "N.D.");
		rt3.addValue("Overgrown frame", "N.D.");
		rt3.addValue("Area change", ungerminated.get(i)[4]);
		rt3.addValue("Circ change", ungerminated.get(i)[5]);
	}
	rt3.incrementCounter();
	rt3.addValue("Spore #", "Overgrown");
	rt3.addValue("X", "");
	rt3.addValue("Y", "");
	rt3.addValue("Germination frame", "");
	rt3.addValue("Overgrown frame", "");
	rt3.addValue("Area change", "");
	rt3.addValue("Circ change", "");
	for (int i=0; i<overgrown.size(); i++){
		rt3.incrementCounter();
		rt3.addValue("Spore #", overgrown.get(i)[0]);
		rt3.addValue("X", overgrown.get(i)[2]);
		rt3.addValue("Y", overgrown.get(i)[3]);
		rt3.addValue("Overgrown frame", overgrown.get(i)[1]);
		rt3.addValue("Area change", overgrown.get(i)[4]);
		rt3.addValue("Circ change", overgrown.get(i)[5]);
	}
	rt3.show("Germination table");
	}




/**
 * Opens a fixed file and shows it, so the plugin finds it as the active image.
 */
public static void main(String[] args) {
	ImagePlus imp = IJ.openImage("F:/data/projects/image analysis/spores/SIFTGB.tif");
	imp.show();
	SporeGermination sp = new SporeGermination();
	sp.run(null);
}

}
