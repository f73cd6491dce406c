/*
 * Rotates each frame of a stack of radial transforms along x so that the frames line up with a
 * reference; x is treated as an angle from 0 to 359 that wraps around. The reference is the first
 * frame set beside a copy of itself, so every shift can be read as a plain 360-column window of
 * it. A shift is found by trying all 360 and keeping the smallest sum of absolute differences,
 * taken over whole frames or over a line profile at two thirds of the height. main aligns the
 * profiles to frame 1, then to their average, and saves the rotated image.
 */
package DorreVia.MBTH;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.ProfilePlot;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.MontageMaker;
import ij.plugin.StackCombiner;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;

/*
 * Class to align radial Transforms
 */




public class VerticalAlignRadialTransforms {
	private ImagePlus stack;
	/**
	 * Holds the first frame beside itself, 720 wide for 360-wide frames. makeReference must fill
	 * it before makeProfileReference reads it.
	 */
	private ImagePlus FinalRef;
	private double[] ProfileRef;
	private int profileWidth;
	
	VerticalAlignRadialTransforms(ImagePlus stack){
		this.stack = stack;
		makeReference();
		makeProfileReference(10);
	}
	
	VerticalAlignRadialTransforms(ImagePlus stack, int profileWidth){
		this.stack = stack;
		makeReference();
		makeProfileReference(profileWidth);
		
	}

	/**
	 * With each frame beside a copy of itself, moving it left by its shift leaves the frame
	 * rotated in the first 360 columns. Shift 10 puts frame column 10 at column 0 and frame column
	 * 5 at column 355, the same order getShiftedArray gives. The last two calls select those
	 * columns and copy them out.
	 */
	public ImagePlus shiftImage(int[] shifts){
		Duplicator dup = new Duplicator();
		ImagePlus left = dup.run(stack);
		ImagePlus right = dup.run(stack);
		StackCombiner stc = new StackCombiner();
		ImageStack combined = stc.combineHorizontally(left.getImageStack(), right.getImageStack());
		ImagePlus translatedstack = new ImagePlus("RotatedStack", combined);
	
		for (int i = 0; i< shifts.length; i++){
		    translatedstack.setSlice(i+1);
			IJ.run(translatedstack, "Translate...", "x=-"+shifts[i]+" y=0 interpolation=None slice");
		}
		IJ.run(translatedstack, "Specify...", "width=360 height="+stack.getHeight()+" x=0 y=0 slice=1");
		translatedstack = translatedstack.resize(360, stack.getHeight(),1,"bilinear");
		return translatedstack;
	}

	public void makeReference(){	
		ImageStack frames = stack.getImageStack();
		ImageProcessor ref = frames.getProcessor(1);
		ImageStack isr = new ImageStack(); 
		isr.addSlice(ref);
		isr.addSlice(ref);
		ImagePlus refPlus = new ImagePlus("Reference", isr);
		MontageMaker MM = new MontageMaker();
		// Two columns, one row, scale 1 and no border place the two copies exactly side by side.
		FinalRef = MM.makeMontage2(refPlus,2, 1, 1, 1, 2, 1, 0, false);
	}
	
	public void makeProfileReference(int pw){
		profileWidth = pw; // the frames' profiles are taken with the same width
		IJ.run(FinalRef, "Line Width...", "line="+pw);
		// y is height*2/3 in integer division, for example 200 for a height of 300. The frame
		// profiles use the same y.
		FinalRef.setRoi(new Line(0,FinalRef.getHeight()*2/3,719,FinalRef.getHeight()*2/3));
		ProfilePlot pf = new ProfilePlot(FinalRef);
		ProfileRef = pf.getProfile();
	}
	
	public int[] getOptimalShifts(){
		int[] shifts = new int[stack.getDimensions()[3]];
		ImageStack frames = stack.getImageStack();
		shifts[0] = 0;
		for (int i = 1; i< stack.getDimensions()[3]; i++){
			ImageProcessor toShift = frames.getProcessor(i+1);
			shifts[i] = getOptimalShift(toShift);
		}	
		return shifts;
	}
	
	public int getOptimalShift(ImageProcessor toCompare){
		double minDif = Double.MAX_VALUE;
		int shift = 0;
		for (int i = 0; i<360; i++){
			double cDif = getDifference(i, toCompare);
			if (cDif<minDif){
				minDif = cDif;
				shift = i;
			}
		}
		return shift;
	}
	
	/**
	 * Compares the first 360 columns of toCompare with the reference window that starts at column
	 * k, over the full height and the first three components of each pixel read. Reading columns
	 * up to 718 needs FinalRef to be 720 wide.
	 */
	public double getDifference(int k, ImageProcessor toCompare){
		double sumDif = 0;
		for (int i = 0; i<360; i++){
			for (int j = 0; j<FinalRef.getHeight(); j++){
					int[] refdata = FinalRef.getPixel(i+k, j);
					int[] cdata = new int[4];
					toCompare.getPixel(i, j, cdata);
					for (int l = 0; l<3;l++){
						sumDif+=Math.abs(refdata[l]-cdata[l]);
					}
			}
		}
		return sumDif;
	}

	public int[] getShiftsFromProfile(){
				int[] shifts = new int[stack.getDimensions()[3]];
				shifts[0] = 0;
				for (int i = 1; i< stack.getDimensions()[3]; i++){
					IJ.run(stack, "Line Width...", "line="+profileWidth);
					// FinalRef has the stack's height, so this y matches the reference line. The
					// line covers the 360 columns of one frame.
					stack.setRoi(new Line(0,FinalRef.getHeight()*2/3,359,FinalRef.getHeight()*2/3));
					stack.setSlice(i+1);
					ProfilePlot pf = new ProfilePlot(stack);
					double[] toCheck = pf.getProfile(); 
					shifts[i] = getOptimalProfileShift(toCheck);
				}
				IJ.log(Arrays.toString(shifts));
				return shifts;
			}
			
	/**
	 * Ties keep the lower shift, since only a strictly smaller difference replaces the kept one.
	 */
	public int getOptimalProfileShift(double[] toCheck){
		double minDif = Double.MAX_VALUE;
		int shift = 0;
		for (int i = 0; i<360; i++){
			double cDif = getProfileDifference(i, toCheck);
			if (cDif<minDif){
				minDif = cDif;
				shift = i;
			}
		}
		return shift;
	}
	
	/**
	 * Compares toCheck, as getShiftedArray shifts it left by k, with the reference. Index i+360-k
	 * reaches 719, so ProfileRef must hold 720 values. The doubled reference provides this.
	 * Example: k=300, i=100 reads index 160.
	 */
	public double getProfileDifference(int k, double[] toCheck){
		double sumDif = 0;
		for (int i = 0; i<360; i++){
			sumDif+=Math.abs(toCheck[i]-ProfileRef[i+360-k]);
		}
		
		return sumDif;
	}
	
	public double[][] getShiftedProfiles(int[] shifts){
		double[][] resultingProfiles = new double[stack.getDimensions()[3]][];
		for (int i = 0; i< stack.getDimensions()[3]; i++){
			IJ.run(stack, "Line Width...", "line="+profileWidth);
			stack.setRoi(new Line(0,FinalRef.getHeight()*2/3,359,FinalRef.getHeight()*2/3));
			stack.setSlice(i+1);
			ProfilePlot pf = new ProfilePlot(stack);
			
			double[] toShift = pf.getProfile(); 
			resultingProfiles[i] = getShiftedArray(toShift, shifts[i]);
		}
		return resultingProfiles;
	}
	
	/**
	 * getBack[i] is toShift[(i+shift) mod 360], so shift 10 puts toShift[10] first and toShift[5]
	 * at index 355. Shifts from 0 to 359 keep every index within the first 360 values.
	 */
	public double[] getShiftedArray(double[] toShift, int shift){
		double[] getBack = new double[360];
		for (int i = 0; i<360; i++){
			if (i+shift<360){
				getBack[i] = toShift[i+shift];
			} else {
				getBack[i] = toShift[i+shift-360];
			}
		}
		return getBack;
	}
	
	/**
	 * Needs at least one row, and each row must be as long as the first.
	 */
	public double[] getAverageProfile(double[][] toAverage){
		double[] avProf = new double[toAverage[0].length];
		for (int j = 0; j<toAverage[0].length; j++){
			double av = 0;
			for(int i= 0; i<toAverage.length; i++){
				av += toAverage[i][j];
			}
			av/=toAverage.length;
			avProf[j] = av;
		}
		return avProf;
	}
	
	public static void main(String[] args) {
		ImagePlus imp = IJ.openImage("F:/data/projects/colony morphology/Testing000003/optimized/optimizedRadial_Transformed_Images.tif");
		imp.show();
	    String imageTitle = imp.getTitle();
	    String outputdir = imp.getOriginalFileInfo().directory;
		VerticalAlignRadialTransforms VART= new VerticalAlignRadialTransforms(imp);	
		int[] shifts = VART.getShiftsFromProfile();
		double[][] shiftedProfiles = VART.getShiftedProfiles(shifts);
		double[] avProf = VART.getAverageProfile(shiftedProfiles);
		// The average is doubled so it can serve as ProfileRef, whose windows reach index 719. The
		// second pass then aligns frames to the average rather than to frame 1.
		double[] cAvProf = new double[avProf.length*2];
		
		for(int i = 0; i<360; i++){
			cAvProf[i] = avProf[i];
			cAvProf[i+360] = avProf[i];
		}
		
		VART.ProfileRef = cAvProf;
		for (int i = 0; i<shiftedProfiles.length; i++){
			// the shift to the average adds to the one already applied to the frame
			shifts[i] = (shifts[i] + VART.getOptimalProfileShift(shiftedProfiles[i])) % 360;
		}
		shiftedProfiles = VART.getShiftedProfiles(shifts);
		
		ResultsTable rt = new ResultsTable();
		for (int j = 0; j<shiftedProfiles[0].length; j++){
			rt.incrementCounter();
			rt.addValue("Angle", j);
			for (int i = 0; i<shiftedProfiles.length; i++){
				rt.addValue("Col "+i, shiftedProfiles[i][j]);
			}
		}
		rt.show("Arrays");
		
		// Drops the line selection left by the profile steps before shiftImage duplicates the
		// image.
		IJ.run(imp, "Select None", "");
		
		
		IJ.log(Arrays.toString(shifts));
		ImagePlus news = VART.shiftImage(shifts);
		news.setTitle("Result");
		FileSaver fs = new FileSaver(news);
		String cFile = outputdir+"/"+imageTitle+"aligned_Profile.tif";
		File cout = new File (cFile);
		// Adds _1, _2 and so on until the name is free, so an earlier result is not overwritten.
		int count = 0;
		while(cout.exists()){
			count++;
			cFile = outputdir+"/"+imageTitle+"aligned_Profile_"+count+".tif";
			cout = new File (cFile);
		}
		fs.saveAsTiff(cFile);
		news.show();
	}

}
