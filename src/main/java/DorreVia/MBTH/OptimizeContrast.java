/*
 * Batch-scales every .tif in a chosen folder: run opens each one, optimize stretches its contrast
 * and multiplies it so a fixed patch near the bottom-right corner averages 200, and the result is
 * saved beside the original.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.plugin.PlugIn;

import java.io.File;

public class OptimizeContrast implements PlugIn {

	
	public static void main(String[] args) {

		OptimizeContrast oc = new OptimizeContrast();
		oc.run("");
		
		
	}

	public void run(String arg) {
		DirectoryChooser dc = new DirectoryChooser("Please select the folder to which contains the images to optimize");
 		String dir = dc.getDirectory();
 		if (dir == null) {
 			return;
 		}
 		File folder = new File(dir);
 		File[] LOF = folder.listFiles();
 		for (int i=0; i<LOF.length; i++){
 			String tFileName = LOF[i].toString();
 			if (tFileName.toLowerCase().endsWith(".tif")){
 				ImagePlus imp2 = IJ.openImage(tFileName);
 				optimize(imp2);
 				// An opened file's title is its file name, so a.tif is saved as
 				// a.tif_optimized.tif.
 				IJ.saveAs(imp2, "Tiff", folder+"/"+imp2.getTitle()+"_optimized.tif");
 				
 			}
		}		
		
	}

	public void optimize(ImagePlus imp){
		IJ.run(imp, "Enhance Contrast", "saturated=0.0");
		// The 150 by 150 patch starts 200 pixels in from the right and bottom edges, leaving a
		// 50-pixel margin on both.
		imp.setRoi(imp.getWidth()-200, imp.getHeight()-200, 150, 150);
		Roi cRoi = imp.getRoi();
		double intens =cRoi.getStatistics().mean;
		IJ.run(imp, "Select None","");
		// scale so that the reference corner region averages 200
		IJ.run(imp, "Multiply...", "value=" + (200/intens));
		
	}
	
	
	
	
}
