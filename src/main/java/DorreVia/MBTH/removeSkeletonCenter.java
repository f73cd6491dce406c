package DorreVia.MBTH;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.plugin.RoiEnlarger;
import ij.plugin.ZProjector;
import ij.plugin.frame.RoiManager;

import java.awt.Polygon;

import sc.fiji.analyzeSkeleton.AnalyzeSkeleton_;

public class removeSkeletonCenter implements PlugIn{
	
	/**
	 * Filled by either run method. main passes it to getTips.
	 */
	Roi[] thisrois;
	public void run(String arg) {
		//Get current image (assuming single image)
		ImagePlus toAnalyze = IJ.getImage();
		
		//get rois
		thisrois = getRois(toAnalyze);

		//clear earlier outlines and skeletonize
		ImagePlus stim = remove(toAnalyze, thisrois, 4);
		stim.show();
		IJ.log("Done");
	}
	

	public Roi[] getRois(ImagePlus imp){
		
		// binary options
		IJ.run(imp, "Options...", "iterations=1 count=1 black do=Nothing"); //black background
		IJ.setBackgroundColor(0, 0, 0);
		IJ.setForegroundColor(255, 255, 255);

		//Analyze Particles on binary
		RoiManager.getRoiManager().reset(); // only this image's particles go into the manager
		IJ.run(imp, "Analyze Particles...", "add stack");
		RoiManager rm = RoiManager.getInstance2();
		return rm.getRoisAsArray();
		
	}
	
	public ImagePlus run(ImagePlus toAnalyze, int nf){
		// binary options
		IJ.run(toAnalyze, "Options...", "iterations=1 count=1 black do=Nothing"); //black background
		IJ.setBackgroundColor(0, 0, 0);
		IJ.setForegroundColor(255, 255, 255);
		RoiManager.getRoiManager().reset(); // only this image's particles go into the manager
		IJ.run(toAnalyze, "Analyze Particles...", "add stack");
		RoiManager rm = RoiManager.getInstance2();
		Roi[] rois = rm.getRoisAsArray();
		thisrois = rois;
		//clear the rois from the stack and get the skeletonized projection
		return remove(toAnalyze, rois, nf);
	}
	
	
	/**
	 * Produces one slice per offset, from end down to start.
	 */
	public ImagePlus getRemoveColoured(int start, int end, Roi[] rois, ImagePlus toAnalyze){
		ImageStack newis = new ImageStack();
		int[][] colours = new int[7][];
		colours[0] = new int[]{255,255,255}; //  white
		colours[1] = new int[]{255,0,0};// red 
		colours[2] = new int[]{255,255,0};// yellow
		colours[3] = new int[]{0,255,0};// green
		colours[4] = new int[]{0,255,255};// cyan
		colours[5] = new int[]{0,0,255};// blue
		colours[6] = new int[]{255,0,255};// magenta
		int count = 0;
		for (int i = end; i>=start; i--){
			ImagePlus timp = remove(toAnalyze, rois, i);
			IJ.run(timp, "Create Selection", "");
			newis.addSlice(timp.getProcessor());
			count++;
			if (count>6) count = 0;
		}
		return new ImagePlus("Stack", newis);
	}
	
	public ImagePlus removeAndDraw(ImagePlus imp, Roi[] rois, int nf){ 
		ImagePlus emptyCenter = imp.duplicate(); //work on a copy
		int[] dim = imp.getDimensions();
		for (int i = 0; i < rois.length; i++){
			Roi cRoi = rois[i];
			// Keeps ROIs whose position+nf is still within the stack. With 10 frames and nf=4,
			// positions 1 to 6 qualify and clear frames 5 to 10.
			if (cRoi.getPosition() < Math.max(dim[3], dim[4])-nf+1){ // skip rois whose target frame lies past the end
				emptyCenter.setPosition(cRoi.getPosition()+nf); //go nf frames ahead of the roi's frame
				Polygon p = cRoi.getConvexHull(); //take the convex hull (the big blob found by Analyze Particles)
				PolygonRoi tRoi = new PolygonRoi(p, Roi.POLYGON); //polygon roi from the hull
				emptyCenter.setRoi(tRoi); //add roi
				IJ.run(emptyCenter, "Clear", "slice"); //remove the selected area
				IJ.run(emptyCenter, "Draw", "slice");
				}
			}
		emptyCenter.show();
		return emptyCenter;
		}
		
	public ImagePlus remove(ImagePlus imp, Roi[] rois, int nf){ 
		ImagePlus emptyCenter = imp.duplicate(); //work on a copy
		int[] dim = imp.getDimensions();
		for (int i = 0; i < rois.length; i++){
			Roi cRoi = rois[i];
			if (cRoi.getPosition() < Math.max(dim[3], dim[4])-nf+1){ // skip rois whose target frame lies past the end
				emptyCenter.setPosition(cRoi.getPosition()+nf); //go nf frames ahead of the roi's frame
				Polygon p = cRoi.getConvexHull(); //take the convex hull (the big blob found by Analyze Particles)
				PolygonRoi tRoi = new PolygonRoi(p, Roi.POLYGON); //polygon roi from the hull
				emptyCenter.setRoi(tRoi); //add roi
				IJ.run(emptyCenter, "Clear", "slice"); //remove the selected area
				}
			}
		// The max projection merges all cleared frames before skeletonizing.
		ImagePlus retimp = ZProjector.run(emptyCenter,"max");
		IJ.run(retimp, "Options...", "iterations=5 count=1 black do=Nothing"); 
		IJ.run(retimp, "Close-", "");
		// Skeletonize must see white as foreground, matching the black-background options above.
		Prefs.blackBackground = true;
		IJ.run(retimp, "Skeletonize", ""); // get skeleton
		// Sets the global binary iterations back to 1 after the 5-iteration close.
		IJ.run(retimp, "Options...", "iterations=1 count=1 black do=Nothing"); 
		// Replaces the skeleton with a mask of only the pieces of at least 1000 pixels.
		IJ.run(retimp, "Analyze Particles...", "size=1000-Infinity pixel show=Masks in_situ");
		return retimp;
	}
	
	public ImagePlus getTips(ImagePlus imp, Roi[] rois){
		ImageStack isori = imp.getImageStack();
		ImagePlus[] imps = new ImagePlus[isori.size()];
		for (int i = 0; i < imps.length; i++){
			imps[i] = new ImagePlus("Slice "+i, isori.getProcessor(i+1));
		}
		AnalyzeSkeleton_ as = new AnalyzeSkeleton_();
		ImageStack allis = new ImageStack();
		for (int i = 0; i < imps.length; i++){
			as.setup("prune=none", imps[i]);
			as.run(AnalyzeSkeleton_.NONE, false, false, imps[i], true, false);
			ImageStack resultStack = as.getResultImage(false);
			allis.addSlice(resultStack.getProcessor(1));
		}
		ImagePlus emptyCenter = new ImagePlus("test", allis);
		// Keeps only pixels whose tagged value in the skeleton result lies between 29 and 31.
		IJ.setRawThreshold(emptyCenter, 29, 31, null);
		IJ.run(emptyCenter, "Convert to Mask", "method=Default background=Dark");
		IJ.run(emptyCenter, "Invert", "stack");
		IJ.run(emptyCenter, "Dilate", "stack");
		int[] dim = imp.getDimensions();
		for (int i = 0; i < rois.length; i++){
			Roi cRoi = rois[i];
			// Position < last frame guarantees that the next frame, at position+1, exists.
			if (cRoi.getPosition() < Math.max(dim[3], dim[4])){ // skip rois in the last frame
				emptyCenter.setPosition(cRoi.getPosition()+1); //go to the frame after the roi's frame
				Polygon p = cRoi.getConvexHull(); //take the convex hull (the big blob found by Analyze Particles)
				PolygonRoi tRoi = new PolygonRoi(p, Roi.POLYGON); //polygon roi from the hull
				tRoi.isArea();
				// Grows the hull by 2 pixels so it also covers the dilated tips at its border.
				tRoi = (PolygonRoi) RoiEnlarger.enlarge(tRoi, 2);
				emptyCenter.setRoi(tRoi); //add roi
				IJ.run(emptyCenter, "Clear", "slice"); //remove the selected area
				}
			}
		emptyCenter.deleteRoi(); // drop the last hull, so that later commands act on whole frames
		emptyCenter.show();
		return emptyCenter;
	}
	
	public static void main(String[] args){
		new ImageJ();
		ImagePlus imp = IJ.openImage("F:/data/projects/Single colony development/Test.tif");
		imp.show();
		removeSkeletonCenter rsc = new removeSkeletonCenter();
		rsc.run("");
		ImagePlus imp2 = rsc.getTips(imp, rsc.thisrois);
		imp2.show();
	}
	
	}
