/*
 * Aligns the slices of a colony stack: doAlign translates each slice, either so its ROI's bounding
 * box lands in the image center or by a given shift, and doRotateAlign then rotates slices 2
 * onward to best match slice 1. doRotateAlign stores the first slice in basearray and
 * getDifference reads it, so getDifference needs doRotateAlign to have run first. The rotation is
 * searched in whole degrees by summed absolute pixel difference inside a circular region.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.Duplicator;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Rectangle;

public class RadialAlignColonies {

	private float[][] basearray;

	/**
	 * Roi i belongs to slice i+1, and each ROI is also moved to the center. Example: width 1000
	 * and a box 200 wide at x 100 give a shift of 500 - 100 - 100 = 300 pixels.
	 */
	public ImagePlus doAlign( ImagePlus image, Roi[] Rois ){
		for (int i = 0; i < Rois.length; i++ ){
				Roi cRoi = Rois[i];
				Rectangle  rcRoi = cRoi.getBounds();
				cRoi.setLocation(image.getWidth()/2-rcRoi.width/2, image.getHeight()/2-rcRoi.height/2);
				image.setSlice(i+1);
				IJ.run(image, "Translate...", "x="+(image.getWidth()/2-rcRoi.width/2-rcRoi.x)+
						" y="+(image.getHeight()/2-rcRoi.height/2-rcRoi.y)+" interpolation=None slice");
		}
		return image;
	}
	
	/**
	 * shifts[i] holds a ready {dx, dy} shift for slice i+1.
	 */
	public ImagePlus doAlign( ImagePlus image, int[][] shifts ){
		for (int i = 0; i < shifts.length; i++ ){
				image.setSlice(i+1);
				IJ.run(image, "Translate...", "x="+(shifts[i][0])+" y="+(shifts[i][1])+" interpolation=None slice");
		}
		return image;
	}
	
	public ImagePlus doRotateAlign(ImagePlus image){
		
		// A centered oval of 75% of the image size; everything outside it is cleared on all
		// slices, and that region shrunk by 2 pixels is kept as the comparison area.
		IJ.run(image, "Specify...", "width="+image.getWidth()*0.75+" height="+image.getHeight()*0.75+" x="+image.getWidth()/2+" y="+image.getHeight()/2+" slice=1 oval constrain centered");
		IJ.run(image, "Clear Outside", "stack");
		IJ.run(image, "Enlarge...", "enlarge=-2");
		Roi cRoi = image.getRoi();
		IJ.run(image, "Select None", "");
		ImageStack is = image.getImageStack();
		ImageProcessor base = is.getProcessor(1);
		basearray = base.getFloatArray();
		image.show();
		int nSlices = image.getDimensions()[3];
		double minDif = Double.MAX_VALUE;
		int optimalRotation = 0;
		ImageStack isrot = new ImageStack(); 
		// find the rotation of each following slice that best matches the first slice
		for (int i = 1; i < nSlices; i ++){
			minDif = Double.MAX_VALUE;
			// Each of the 360 trial angles rotates a fresh copy of slice i+1, so rotations never
			// accumulate; on a tie the smaller angle wins because the test is strict.
			for (int j = 0; j < 360; j ++){
				Duplicator dp = new Duplicator(); 
				ImagePlus toRotate = dp.run(image, 1, 1, i+1, i+1, 1, 1);
				IJ.run(toRotate,"Rotate... ", "angle="+j+" grid=1 interpolation=Bilinear fill slice");
				isrot.addSlice(toRotate.getProcessor());
				double cDif = getDifference(toRotate, cRoi);
				if (cDif < minDif){
					minDif = cDif;
					optimalRotation = j;
				}
			}
			IJ.log(optimalRotation+"");
			// Only the oval on this slice is rotated, by the best angle found.
			IJ.run(image, "Specify...", "width="+image.getWidth()*0.75+" height="+image.getHeight()*0.75+" x="+image.getWidth()/2+" y="+image.getHeight()/2+" slice="+(i+1)+" oval constrain centered");
			IJ.run(image,"Rotate... ", "angle="+optimalRotation+" grid=1 interpolation=Bilinear fill slice");
			IJ.run(image, "Select None", "");
		}
		ImagePlus rotating = new ImagePlus("turning", isrot);
		FileSaver fs = new FileSaver(rotating);
		// every rotation tried, for checking the search, goes to ImageJ's temp folder
		String cFile = IJ.getDirectory("temp") + "rotating.tif";
		fs.saveAsTiff(cFile);
		return image;
	}
	
	public double getDifference(ImagePlus checkD, Roi cRoi){
		ImageProcessor toCheck = checkD.getProcessor();
		float [][] checkarray = toCheck.getFloatArray();
		double dif = 0;
		
		Point[] ps = cRoi.getContainedPoints();
		// Sums over the points of cRoi only, indexed [x][y] as getFloatArray lays them out,
		// against the slice that checkD currently shows.
		for (int i = 0 ; i < ps.length; i++){
			dif += Math.abs(basearray[ps[i].x][ps[i].y] - checkarray[ps[i].x][ps[i].y]);
		}
			
		return dif;
	}
	
	public static void main(String[] args) {
		
		ImagePlus imp  =  IJ.openImage("F:/OneDrive - Universiteit Leiden/projects/colony morphology/wt029_8bit/selected_colonies_7.tif");
		imp.show();
		RoiManager rm = RoiManager.getRoiManager();
		IJ.openImage("F:/OneDrive - Universiteit Leiden/projects/colony morphology/wt029_8bit/selected_colonies_7/RoiSetTest.zip");
		RadialAlignColonies RAC = new RadialAlignColonies();
		ImagePlus aligned = RAC.doAlign(imp, rm.getRoisAsArray());
		RAC.doRotateAlign(aligned);
		aligned.show();
	}

}
