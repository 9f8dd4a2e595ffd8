/*
 * Builds an 8-bit binary hyperstack from a 3D grayscale hyperstack by filtering along lines in
 * many sampled 3D directions and thresholding each voxel. run reads parameters through showDialog,
 * then for every channel and frame uploads the volume to an OpenCL device and launches the
 * dslt_min kernel once per direction for a halving sequence of radii. It then launches
 * dslt_binarize and copies the result into a new 8-bit hyperstack, and noise cleans every z slice
 * of that stack in place. dslt3d_2 is a multithreaded CPU path that thresholds each voxel against
 * a fringe of lines perpendicular to its strongest line direction. It uses the same
 * direction-table layout, gaussian1D or mean1D, newThreadArray and startAndJoin.
 */
import com.nativelibs4java.opencl.CLBuffer;
import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLDevice;
import com.nativelibs4java.opencl.CLEvent;
import com.nativelibs4java.opencl.CLImage3D;
import com.nativelibs4java.opencl.CLImageFormat;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLMem;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.JavaCL;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.bridj.Pointer;

/**
 * Parameter fields are seeded from ImageJ Prefs, so values saved by showDialog become the defaults
 * of the next run.
 */
public class DSLT3D_CL implements PlugInFilter {
	ImagePlus imp_;
	// Plugin parameters
	int r_max_ = (int)Prefs.get( "r_max.int", 5 );
	int r_min_ = 2;
	/**
	 * Only checked for being at least 1 in run; the radius sequence there halves instead of
	 * stepping by this value.
	 */
	int r_step_ = 2;
	/**
	 * Sets the angular step pi/(2*quality_) and so the number of sampled directions, 2q(2q-1)+1.
	 */
	int quality_ = (int) Prefs.get( "quality.int", 2);
	/**
	 * Threshold offset, passed as cval to dslt_binarize and as c in dslt3d_2, where a voxel must
	 * exceed the fringe average by more than it.
	 */
	double const_ = Prefs.get( "const.double", 10);
	/**
	 * 0 selects gaussian1D, 1 selects mean1D.
	 */
	int filtertype = (int) Prefs.get( "ftype.int", 0);
	/**
	 * When true, noise runs ImageJ's Skeletonize on each slice and, with branchdeletion, prunes
	 * short branches.
	 */
	boolean skeletonize = false;
	/**
	 * Index into thresholds: 0 makes noise scan 3x3 windows, 1 makes it scan 5x5 windows.
	 */
	int noisenum = (int) Prefs.get( "Noise canceling method2.int", 0);
	String[] thresholds = new String[] {"1px", "5px" };
	String[] cgap = new String[] {"None", "1px","2px" };
	String noisemethod, ftype_, cgapS;
	boolean branchdeletion = false;
	/**
	 * 0 leaves gaps, 1 fills one-pixel gaps, 2 also fills two-pixel gaps in noise.
	 */
	int closegap = 0;
	/**
	 * Upper bound on worker threads used by dslt3d_2 through newThreadArray.
	 */
	int thread_num_ = 8;
	
	public int setup(String arg, ImagePlus imp) {
		imp_ = imp;
		// Tells ImageJ the filter accepts 8-bit gray, 16-bit and 32-bit images.
		return DOES_8G+DOES_16+DOES_32;
	}
	
	/**
	 * Returns false on cancel, and run then stops before any work. The getNext calls must follow
	 * the order in which fields were added.
	 */
	private boolean showDialog() {
		String[] filterNames = new String[] {"GAUSSIAN", "MEAN" };
		GenericDialog gd = new GenericDialog("DSLT3D parameter");
		gd.addNumericField("Radius", r_max_, 0);
		gd.addNumericField("Quality", quality_, 0);
		gd.addNumericField("Weight (high = less sensitive)", const_, 1);
		gd.addChoice("Filter", filterNames, filterNames[filtertype]);
		gd.addRadioButtonGroup("Noise canceling method", thresholds, 2, 2, thresholds[noisenum]);
		gd.showDialog();
		if(gd.wasCanceled()) return false;
		
		// Values are truncated to int, so a Radius of 2.7 becomes 2.
		r_max_ = (int) gd.getNextNumber();
		quality_ = (int) gd.getNextNumber();
		const_ = gd.getNextNumber();
		ftype_ = filterNames[gd.getNextChoiceIndex()];
		noisemethod = gd.getNextRadioButton();
		
		Prefs.set( "r_max.int", r_max_ );
		Prefs.set( "quality.int", quality_ );
		Prefs.set( "const.double", const_ );
		
		if (ftype_ == "GAUSSIAN") {
			filtertype = 0;
		}
		else if(ftype_ == "MEAN") {
			filtertype = 1;
		}
		Prefs.set( "ftype.int", filtertype);
		
		if ("1px".equals(noisemethod)) {
			noisenum = 0;
		}
		else if("5px".equals(noisemethod)) {
			noisenum = 1;
		}
		
		Prefs.set( "Noise canceling method2.int", noisenum);
		
		return true;
	}
	
	public void run( ImageProcessor ip ) {
		// Show dialog for setting up plugin parameters
		if( !showDialog() ) return;
		// Plugin parameter checks
		if( quality_ < 1 ) return;
		if( r_max_ < 1 ) return;
		if( r_step_ < 1 ) return;
		
		int[] dims = imp_.getDimensions(); // x,y,c,z,t
		int x = dims[0];
		int y = dims[1];
		int c = dims[2];
		int z = dims[3];
		int t = dims[4];
		int bpp = imp_.getBitDepth();
		// The output has the same x, y, c, z, t dimensions as the input, is 8-bit, and carries the
		// chosen parameters in its title.
		ImagePlus output = IJ.createHyperStack("r_" + String.valueOf(r_max_) + " quality_" + String.valueOf(quality_) + " C_" + String.valueOf(const_) + " Noise_deletion_" + String.valueOf(noisemethod), x, y, c, z, t, 8);
		ImageStack stack = imp_.getStack();
		ImageStack outstack = output.getStack();
		
		CLContext context = JavaCL.createBestContext();
		CLQueue queue = context.createDefaultQueue();
		
		ByteOrder byteOrder = context.getByteOrder();
		
		int xyz = x * y * z;
		// Three floats per voxel; for 512x512x100 that is 314,572,800 bytes.
		long dataRegionSize = (long)xyz * 3 * (Float.SIZE / 8);
		double maxAllocSizePercent = (double)dataRegionSize / context.getMaxMemAllocSize() * 100;
		
		// Refuses volumes whose working region exceeds the device's largest single allocation,
		// releasing queue and context before returning.
		if (dataRegionSize > context.getMaxMemAllocSize()) {
			IJ.log("Insufficient GPU memory!");
			queue.release();
			context.release();
			return;
		}
		
		// Host staging buffer for one channel-frame volume; its position advances with each put
		// and is rewound at the end of every volume.
		FloatBuffer idata = FloatBuffer.allocate(xyz);
		// Working buffer filled by the kernels and read back as the binarized volume.
		CLBuffer<Float> gpuidata = context.createFloatBuffer(CLMem.Usage.InputOutput, xyz);
		CLBuffer<Integer> gpuodata = context.createIntBuffer(CLMem.Usage.Output, xyz);
		CLImageFormat imgformat = new CLImageFormat(CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelDataType.Float);
		// Kernel source is read at run time from dslt.cl in the ImageJ plugins directory; if the
		// read fails, the allocated buffers are released and the run ends.
		String clfilepath = IJ.getDirectory("plugins") + File.separator + "dslt.cl";
		String source = new String();
		try {
			source = FileUtils.readFileToString(new File(clfilepath));
		} catch (IOException e) {
			e.printStackTrace();
			IJ.log("Cannot read " + clfilepath + "!");
			gpuidata.release();
			gpuodata.release();
			queue.release();
			context.release();
			return;
		}
		CLProgram program = context.createProgram(source);
		CLKernel kernel_min = program.createKernel("dslt_min");
		CLKernel kernel_binarize = program.createKernel("dslt_binarize");
		
		double multi = 1;
		if(bpp == 8)
			multi = 255;
		if(bpp == 16)
			multi = 65535;
		
		int quality = quality_;
		double cval = const_;
		// For quality 2, d = pi/4.
		double d = Math.PI/(2*quality);
		double[] slatitable = new double [2*quality*(2*quality-1)+1];
		double[] clatitable = new double [2*quality*(2*quality-1)+1];
		double[] slongitable = new double [2*quality*(2*quality-1)+1];
		double[] clongitable = new double [2*quality*(2*quality-1)+1];
		double[] sintable = new double [2*quality];
		double[] costable = new double [2*quality];
		// For quality 2, knum = 4*3+1 = 13 directions.
		int knum = 2*quality*(2*quality-1)+1;
		
		// latitude,  longitudeテーブルの初期化
		int i, j;
		// Entry 0 is the pole direction. With latitude sine 0, sx and sy come out 0 and sz is 1
		// whatever its longitude cosine holds.
		slatitable[0] = 0;
		clatitable[0] = 1;
		slongitable[0] = 0;
		clongitable[0] = 0;
		
		// Entry i*(2q-1)+j holds longitude d*i and latitude d*j, for i in 0..2q-1 and j in
		// 1..2q-1. With q=2 these are latitudes pi/4, pi/2 and 3pi/4 and longitudes 0 to 3pi/4, so
		// longitudes cover half a turn and the pole is stored once at index 0.
		for(i=0; i<2*quality; i++){
			for(j=1; j<2*quality; j++){
				slatitable[i*(2*quality-1)+(j-1)+1] = Math.sin(d*j);
				clatitable[i*(2*quality-1)+(j-1)+1] = Math.cos(d*j);
				slongitable[i*(2*quality-1)+(j-1)+1] = Math.sin(d*i);
				clongitable[i*(2*quality-1)+(j-1)+1] = Math.cos(d*i);
			}
		}
		// sin,cosテーブルの初期化
		for(i=0; i<2*quality; i++){
			sintable[i] = Math.sin(d*i);
			costable[i] = Math.cos(d*i);
		}
		
		for(int k=0; k<t; k++){
			for(int l=0; l<c; l++){

				ImageProcessor[] inipro = new ImageProcessor [z];
				ImageProcessor[] outipro = new ImageProcessor [z];

				for(int j_z=0; j_z<z; j_z++){
					inipro[j_z] = stack.getProcessor(imp_.getStackIndex(l+1,j_z+1,k+1));
					outipro[j_z] = outstack.getProcessor(output.getStackIndex(l+1,j_z+1,k+1));
				}
				// Voxels are packed slice by slice, so voxel (px, py, pz) sits at pz*x*y + py*x +
				// px, the layout the image and kernels index with x and x*y.
				for(int j_z=0; j_z<z; j_z++){
					for(i = 0;i < x*y;i++){
						idata.put(inipro[j_z].getf(i));
					}
				}
				
				CLImage3D img = context.createImage3D(CLMem.Usage.Input, imgformat, x, y, z, 0, 0, idata, true);
				
				// Fill the data img buffer with a default value
				CLEvent last_ev = gpuidata.fillBuffer(queue, Pointer.pointerToFloats(new float[] {Float.MAX_VALUE}));
				// Radii halve with integer division until zero. r_max 5 gives passes at 5, 2 and
				// 1, each with its own filter and a full sweep of directions.
				int r;
				r = r_max_;
				while (r >= 1) {
					double[] f = null;
					//filter 1D
					if(filtertype == 1) {
						f = mean1D(r);
					}else {
						f = gaussian1D(r);
					}
					
					if (f != null) {
						
						// Only the centre and right half, f[r] to f[2r], go to the device, which
						// is enough because both filters are symmetric. With r = 2 the buffer
						// holds f[2], f[3] and f[4].
						Pointer<Float> f_ptr = Pointer.allocateFloats(r + 1).order(byteOrder);
						for (j = 0; j <= r; j++) {
							f_ptr.set(j, (float)f[r + j]);
						}
						CLBuffer<Float> c_f = context.createFloatBuffer(CLMem.Usage.Input, f_ptr);						
						
						long time_local_begin = System.nanoTime();						
						for (int s = 0; s < knum; s++) {
							float sx = (float) (slatitable[s] * clongitable[s]);
							float sy = (float) (slatitable[s] * slongitable[s]);
							float sz = (float) clatitable[s];
							// Arguments are the input image, the working and int buffers, the half
							// filter, the radius, the direction index, the unit direction vector
							// and the row and slice strides.
							kernel_min.setArgs(img, gpuidata, gpuodata, c_f, r, s, sx, sy, sz, x, x*y);
							last_ev = kernel_min.enqueueNDRange(queue, new int [] {x, y, z}, last_ev);
							// Each launch also waits on the previous event, and finish blocks
							// until it completes, so directions and radii update the buffer
							// strictly in sequence.
							queue.finish();
						}	
						long time_local_end = System.nanoTime();
						c_f.release();
						f_ptr.release();
					}
					r = r / 2;
				}
				
				// Binarize the convolved image by thresholding
				kernel_binarize.setArgs(img, gpuidata, gpuidata, (float)cval, x, x*y);
				last_ev = kernel_binarize.enqueueNDRange(queue, new int[] {x, y, z}, last_ev);
				
				// Read and store the binarized volume in the output stack
				Pointer<Float> ptr = gpuidata.read(queue, last_ev);
				// Read-back values are scaled by 255 and narrowed to byte, so 1.0 becomes byte -1,
				// which the 8-bit slice stores as 255, and 0.0 stays 0.
				for (int j_z=0; j_z<z; j_z++){	
					for (i = 0;i < x*y;i++){
						outipro[j_z].setf(i, (byte)(ptr.get(j_z*x*y+i)*255.0));
					}
				}
				ptr.release();
				img.release();
				// Rewinding here makes the next channel-frame's puts start again at index 0
				// instead of overflowing the buffer.
				idata.position(0);
			}
		}
		// Device objects are released only after every volume is done, because they are reused
		// across all channels and frames.
		kernel_min.release();
		kernel_binarize.release();
		program.release();
		gpuidata.release();
		gpuodata.release();
		queue.release();
		context.release();
		
		// Noise reduction within each z-slice of the output stack
		int counts = c*t;
		
		IJ.showProgress(0.0);
		int counter = 0;
		for(int i_t=0; i_t < t; i_t++){
			for(int i_c=0; i_c < c; i_c++){
				for(int i_z=0; i_z < z; i_z++){
					// The input processor supplies only width and height. The output processor is
					// cast to ByteProcessor, which holds because the output stack was created
					// 8-bit.
					noise(stack.getProcessor(imp_.getStackIndex(i_c+1, i_z+1, i_t+1)), (ByteProcessor) outstack.getProcessor(output.getStackIndex(i_c+1, i_z+1, i_t+1)), noisenum);	
				}
				counter++;
				IJ.showProgress((double)counter/counts);
			}
		}
		
		output.show();
	}
	
	/**
	 * Uses a single radius r_max and writes 255 into output voxels whose input exceeds the fringe
	 * average by more than c. Voxels that fail the test are left untouched rather than cleared.
	 */
	public void dslt3d_2( ImagePlus input, ImagePlus output, int r_max, int quality, double c, int filtertype) {
		if( r_max < 1 ) return;
		if( quality < 1 ) return;
		
		int r = r_max;
		double[] f;
		if(filtertype == 1) {
			f = mean1D(r);
		}else {
			f = gaussian1D(r);
		}
		if( f == null)
			return;
		
		long time_start, time_end;
		time_start = System.currentTimeMillis();
		
		double d = Math.PI/(2*quality);
		double[] slatitable = new double [2*quality*(2*quality-1)+1];
		double[] clatitable = new double [2*quality*(2*quality-1)+1];
		double[] slongitable = new double [2*quality*(2*quality-1)+1];
		double[] clongitable = new double [2*quality*(2*quality-1)+1];
		double[] sintable = new double [2*quality];
		double[] costable = new double [2*quality];
		int knum = 2*quality*(2*quality-1)+1;
		
		// latitude,  longitudeテーブルの初期化
		int i, j;
		slatitable[0] = 0;
		clatitable[0] = 1;
		slongitable[0] = 0;
		// At the pole the latitude sine is 0, so the longitude cosine does not affect the
		// direction vector.
		clongitable[0] = 1;
		
		for(i=0; i<2*quality; i++){
			for(j=1; j<2*quality; j++){
				slatitable[i*(2*quality-1)+(j-1)+1] = Math.sin(d*j);
				clatitable[i*(2*quality-1)+(j-1)+1] = Math.cos(d*j);
				slongitable[i*(2*quality-1)+(j-1)+1] = Math.sin(d*i);
				clongitable[i*(2*quality-1)+(j-1)+1] = Math.cos(d*i);
			}
		}
		// sin,cosテーブルの初期化
		for(i=0; i<2*quality; i++){
			sintable[i] = Math.sin(d*i);
			costable[i] = Math.cos(d*i);
		}
		
		int[] dims = input.getDimensions(); // x,y,c,z,t
		int x = dims[0];
		int y = dims[1];
		int ch = dims[2];
		int z= dims[3];
		int tt = dims[4];
		
		ImageStack stack = input.getStack();
		ImageStack outstack = output.getStack();
		
		IJ.showProgress(0.0);
		long counter = 0;
		long sum = (long)tt*ch*z*y*x;
		// Volume
		int xyz = x*y*z;
		int xy = x*y;
		int z22 = 0;
		for(int k=0; k<tt; k++){
			for(int l=0; l<ch; l++){
				
				ImageProcessor[] inipro = new ImageProcessor [z];
				ImageProcessor[] outipro = new ImageProcessor [z];
				float[]	input_data = new float [xyz];
				byte[] output_data = new byte [xyz];
				
				for(int j_z=0; j_z<z; j_z++){						
					inipro[j_z] = stack.getProcessor(input.getStackIndex(l+1,j_z+1,k+1));
					outipro[j_z] = outstack.getProcessor(output.getStackIndex(l+1,j_z+1,k+1));
				}
				for (int j_z = 0; j_z < z; j_z++) {
					for (i = 0; i < x*y; i++) {
						input_data[j_z*x*y+i] = inipro[j_z].getf(i);
					}
				}
				
				// Each z slice is split among a fresh set of threads that pull pixel indices from
				// a shared counter. Each index is handed out once, so each thread writes distinct
				// output_data entries without locking.
				for (z22 = 0; z22<z; z22++) {
					int z2 = z22;
					AtomicInteger ai = new AtomicInteger(0);
					Thread[] threads = newThreadArray();
					for (int wi = 0; wi < threads.length; wi++){
						threads[wi] = new Thread(){
							{
								setPriority(Thread.NORM_PRIORITY);
							}
							
							public void run(){
								int xcount, ycount;
								int beginningIndex;
								while(true) {
									// Indices run from 0 to x*y-1; the first value at or past x*y
									// ends the thread.
									beginningIndex = ai.getAndIncrement();
									if (beginningIndex >= xy) {
										break;
									}else {
										// 画像の走査
										xcount = beginningIndex%x;
										ycount = beginningIndex/x;
										// Starting at -1 means that for non-negative input the
										// first direction always wins. The strict comparison keeps
										// the earliest direction on ties.
										double max = -1;
										double max_slatitude = 0;
										double max_slongitude = 0;
										double max_clongitude = 0;
										double max_clatitude = 0;
										double tempfg = input_data[z2*x*y+ycount*x+xcount];
										
										// Find index s which maximize the convolution              
										for(int s = 0; s < knum; s++){
											double g = 0;
											// Calculate SUMi of image
											double sx = (slatitable[s]*clongitable[s]);
											double sy = (slatitable[s]*slongitable[s]);
											double sz = clatitable[s];
											
											// Samples 2r+1 points along the line, weighting each
											// by f[r+i]. Because the filter is symmetric, the
											// opposite direction gives the same sum, which is why
											// half a turn of longitude suffices.
											for(int i=-r; i<=r; i++){
												double px = xcount + i * sx;
												double py = ycount + i * sy;
												double pz = z2 + i * sz;
												
												// Positions are rounded to the nearest voxel and
												// clamped to the volume, so near the border the end
												// voxels are counted several times instead of
												// reading outside the array.
												int ipx = (int)(px+0.5);
												int ipy = (int)(py+0.5);
												int ipz = (int)(pz+0.5);
												if(ipx<0) ipx = 0;
												else if(ipx>=x) ipx = x-1;
												if(ipy<0) ipy = 0;
												else if(ipy>=y) ipy = y-1;
												if(ipz<0) ipz = 0;
												else if(ipz>=z) ipz = z-1;
												
												g += input_data[ipz*x*y+ipy*x+ipx]*f[r+i];
											}
											
											if(max < g){
												max = g;
												max_slatitude = slatitable[s];
												max_slongitude = slongitable[s];
												max_clatitude = clatitable[s];
												max_clongitude = clongitable[s];
											}
										}
										
										// CircularFringe
										double cf_average = -1;
										double cf_sum = 0;
										double cf_g;
										double cf_px, cf_py, cf_pz;
										double cf_sx, cf_sy, cf_sz;
										int cf_ipx, cf_ipy, cf_ipz;
										double checkVector = 0;
										int h;
										
										for(h = 0; h<2*quality; h++){																	
											cf_g = 0;	
											
											// With checkVector 0, each fringe direction is
											// cos(h*d) times the latitude tangent plus sin(h*d)
											// times the longitude tangent of the winning
											// direction. Both are perpendicular to it, so the 2q
											// lines fan out across the perpendicular plane in
											// steps of d over half a turn.
											cf_sx = (costable[h]*max_clatitude*max_clongitude - sintable[h]*max_slongitude + checkVector*max_slatitude*max_clongitude);
											cf_sy = (costable[h]*max_clatitude*max_slongitude + sintable[h]*max_clongitude + checkVector*max_slatitude*max_slongitude);
											cf_sz = (-costable[h]*max_slatitude + checkVector*max_clatitude);
										
											for(int i=-r; i<=r; i++){
												cf_px = xcount + i * cf_sx;
												cf_py = ycount + i * cf_sy;
												cf_pz = z2 + i * cf_sz;
												
												cf_ipx = (int)(cf_px+0.5);
												cf_ipy = (int)(cf_py+0.5);
												cf_ipz = (int)(cf_pz+0.5);
												if(cf_ipx<0) cf_ipx = 0;
												else if(cf_ipx>=x) cf_ipx = x-1;
												if(cf_ipy<0) cf_ipy = 0;
												else if(cf_ipy>=y) cf_ipy = y-1;
												if(cf_ipz<0) cf_ipz = 0;
												else if(cf_ipz>=z) cf_ipz = z-1;
												
												cf_g += input_data[cf_ipz*x*y+cf_ipy*x+cf_ipx]*f[r+i];
											}
											
											cf_sum += cf_g;
										}
										
										cf_average = cf_sum / (2*quality);
										
										// With c = 10 and a fringe average of 40, a voxel of 51 is
										// marked foreground and one of 50 is not.
										if(tempfg > cf_average + c) {
											output_data[z2*x*y+ycount*x+xcount] = -1;
										}else {
											output_data[z2*x*y+ycount*x+xcount] = 0;
										}
									}
								}
							}
						};
					}		
					// All threads of a slice must finish before the progress count advances and
					// the next slice starts.
					startAndJoin(threads);
					
					counter++;
					IJ.showProgress((double)counter/((long)tt*ch*z));
				}
				for(int j_z=0; j_z<z; j_z++){
					for (i = 0; i < x*y; i++) {
						if (output_data[j_z*x*y+i] == -1) {
							// set stores -1 narrowed to byte, which reads back as 255.
							outipro[j_z].set(i, -1);
						}
					}
				}
			}
		}
		
		time_end = System.currentTimeMillis();
		time_end = time_end - time_start;
	}
	
	/**
	 * Uses the processor count, capped at thread_num_ and at least 1. The slots come back empty
	 * for the caller to fill.
	 */
	private Thread[] newThreadArray(){
		int n_cpus = Runtime.getRuntime().availableProcessors();
		if (n_cpus > thread_num_)
			n_cpus = thread_num_;
		if( n_cpus <= 0 )
			n_cpus = 1;
		return new Thread[n_cpus];
	}
	
	/**
	 * All threads are started before any join, so they run concurrently; an interrupt during join
	 * is rethrown unchecked.
	 */
	public static void startAndJoin(Thread[] threads){
		for(int ithread=0; ithread<threads.length; ++ithread){
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}
		
		try{
			for(int ithread=0; ithread<threads.length; ++ithread)
				threads[ithread].join();
		} catch (InterruptedException ie){
			throw new RuntimeException(ie);
		}
	}
	
	/**
	 * Works in place on an 8-bit slice whose pixels are 0 or 255. ipro is used only for width and
	 * height.
	 */
	public void noise(ImageProcessor ipro, ByteProcessor outipro, int e1) {
		int x,y;
		int kisoc;
		int wakuc;
		int q;
		int k;
		int maxi = 0;
		int maxj = 0;
		//3*3
		int outf, outf2, outf3, outf4, outf5, outf6, outf7, outf8, outf9;
		int outfx, outfx2, outfx3;
		int i, j;
		int outfxy, outfxy2, outfy, outfy2, outfy3;
		int outfx2y2;
		// inner cross of the 5*5 window
		int innerTop, innerLeft, innerCenter, innerRight, innerBottom;
		int value;
		int branch_flag;
		int blur;
		int changed;
		
		x = ipro.getWidth();
		y = ipro.getHeight();
		
		// maxi and maxj keep every window inside the image. Any e1 other than 0 or 1 leaves both
		// at 0, so the scans below do nothing.
		if(e1 == 1){
			maxi = x-5;
			maxj = y-5;
		}
		if(e1 == 0){
			maxi = x-3;
			maxj = y-3;
		}
		
		//Branch deletion
		// # # #
		// # * #
		// # # #   * = delete
		if (branchdeletion) {
			// A 255 centre whose 3x3 sum is 255 or 510 has at most one lit neighbour, so the whole
			// window is cleared. Passes repeat until one clears nothing.
			branch_flag = 1;
			while (branch_flag == 1) {
				branch_flag = 0;
				for(i=0;i<maxi;i++){
					for(j=0;j<maxj;j++){		
						outf = outipro.get(i,j);
						outf2 = outipro.get(i,j+1);
						outf3 = outipro.get(i,j+2);
						outf4 = outipro.get(i+1,j);
						outf5 = outipro.get(i+1,j+1);
						outf6 = outipro.get(i+1,j+2);
						outf7 = outipro.get(i+2,j);
						outf8 = outipro.get(i+2,j+1);
						outf9 = outipro.get(i+2,j+2);
						if (outf5 == 255) {
							blur = outf + outf2 + outf3 + outf4 + outf5 + outf6 + outf7 + outf8 + outf9;
							if (blur == 510|| blur == 255) {
								outipro.set(i,j,0);
								outipro.set(i,j+1,0);
								outipro.set(i,j+2,0);
								outipro.set(i+1,j,0);
								outipro.set(i+1,j+1,0);
								outipro.set(i+1,j+2,0);
								outipro.set(i+2,j,0);
								outipro.set(i+2,j+1,0);
								outipro.set(i+2,j+2,0);
								branch_flag = 1;
							}
						}
					}
				}
			}
		}
		
		// The whole cleanup runs twice, so removals in the first pass can expose more isolated
		// pieces in the second.
		for (q = 1; q <= 2; q++) {
			for(i=0;i<maxi;i++){
				for(j=0;j<maxj;j++){
					wakuc = 0;
					kisoc = 0;
					blur = 0;
					if(e1  == 1){
						outf = outipro.get(i,j);
						outf2 = outipro.get(i+1,j);
						outf3 = outipro.get(i+2,j);
						outf4 = outipro.get(i+3,j);
						outfx = outipro.get(i,j+1);
						outfxy = outipro.get(i+1,j+1);
						outfxy2 = outipro.get(i+3,j+1);
						outfx2 = outipro.get(i+4,j+1);
						outfx3 = outipro.get(i,j+2);
						outfy = outipro.get(i+4,j+2);
						outfy2 = outipro.get(i,j+3);
						outfy3 = outipro.get(i+1,j+3);
						outfx2y2 = outipro.get(i+3,j+3);
						outf5 = outipro.get(i+4,j+3);
						outf6 = outipro.get(i+1,j+4);
						outf7 = outipro.get(i+2,j+4);
						outf8 = outipro.get(i+3,j+4);
						innerTop = outipro.get(i+2,j+1);
						innerLeft = outipro.get(i+1,j+2);
						innerCenter = outipro.get(i+2,j+2);
						innerRight = outipro.get(i+3,j+2);
						innerBottom = outipro.get(i+2,j+3);
						// Sums the 16 pixels of the 5x5 window left after removing its four outer
						// corners and the central plus shape. If all are 0, any lit pixel of the
						// plus is an isolated fragment and the plus is cleared.
						value = outf2 + outf3 + outf4 + outfx + outfxy + outfxy2 + outfx2 + outfx3 + outfy + outfy2 + outfy3 + outfx2y2 + outf5 + outf6 + outf7 + outf8;
						
						// 8-neighbourhood of (i+1, j+1)
						blur = outf + outf2 + outf3 + outfx + innerTop + outfx3 + innerLeft + innerCenter;
						if (value == 0) {
							if (innerTop == 255) {
								wakuc++;
							}
							if (innerLeft == 255) {
								wakuc++;
							}
							if (innerCenter == 255) {
								wakuc++;
							}
							if (innerRight == 255) {
								wakuc++;
							}
							if (innerBottom == 255) {
								wakuc++;
							}
						}
						if (wakuc > 0) {
							outipro.set(i + 2, j + 2, 0);
							outipro.set(i + 1, j + 2, 0);
							outipro.set(i + 3, j + 2, 0);
							outipro.set(i + 2, j + 3, 0);
							outipro.set(i + 2, j + 1, 0);
						}
						// Clears (i+1, j+1) when it is lit but its whole 8-neighbourhood is dark.
						if (blur==0 && outfxy == 255) {
							outipro.set(i + 1, j + 1, 0);
						}
					}
					
					if(e1 == 0){
						// x and y are reused as window coordinates; the width and height they held
						// are no longer needed because maxi and maxj already bound the scan.
						for(x=i;x <= i+2;x++){
							for(y=j;y <= j+2;y++){
								if(IJ.escapePressed())return;
								k = outipro.get(x,y);
								if (k == 0) {
									kisoc++;
								}
								if (k == 255 && x == i+1 && y == j+1) {
									wakuc = 1;
								}
							}
						}
						// Eight dark pixels plus a lit centre mean an isolated pixel, which is
						// cleared.
						if(kisoc == 8 && wakuc == 1){
							outipro.set(i+1,j+1,0);
						}
					}
				}
			}
		}
		
		//Thin lines to close minor gaps (one pixel gaps, and two pixel gaps when closegap is 2)
		if(closegap == 1 || closegap == 2) {
			// Fills one-pixel gaps between two lit pixels along a column, a row, the diagonal and
			// the anti-diagonal. Passes only turn pixels on, so the loop ends once a pass changes
			// nothing.
			changed = 1;
			while (changed ==1) {
				changed = 0;
				for (i=0;i<maxi;i++) {
					for (j=0;j<maxj;j++) {
						outf = outipro.get(i,j);
						outf2 = outipro.get(i,j+1);
						outf3 = outipro.get(i,j+2);
						outf7 = outipro.get(i,j+3);
						outf4 = outipro.get(i+1,j);
						outf5 = outipro.get(i+2,j);
						outf6 = outipro.get(i+3,j);
						outf8 = outipro.get(i+1,j+1);
						outf9 = outipro.get(i+2,j+2);
						outfx = outipro.get(i+3,j+3);
						outfx2 = outipro.get(i+2,j+1);
						outfx3 = outipro.get(i+1,j+2);
						if (outf2 == 0) {
							if (outf==255 && outf3==255) {
								outipro.set(i,j+1,255);
								changed = 1;
							}
							// Two-pixel gap: both ends lit (sum 510) and both middle pixels dark,
							// so both middles are lit.
							if (closegap == 2 && outf3 == 0 && outf+outf7 == 510) {
								outipro.set(i,j+1,255);
								outipro.set(i,j+2,255);
								changed = 1; 
							}
						}
						if (outf4 == 0) {
							if (outf == 255 && outf5 == 255) {
								outipro.set(i+1,j,255);
								changed = 1;
							}
							if (closegap == 2 && outf5 == 0 && outf+outf6 == 510) {
								outipro.set(i+1,j,255);
								outipro.set(i+2,j,255);
								changed = 1; 
							}
						}
						if (outf8 == 0) {
							if (outf == 255 && outf9 == 255) {
								outipro.set(i+1,j+1,255);
								changed = 1;
							}
							if (closegap == 2 && outf9 == 0 && outf+outfx == 510) {
								outipro.set(i+1,j+1,255);
								outipro.set(i+2,j+2,255);
								changed = 1; 
							}
						}
						if (outfx2 == 0) {
							if (outf6 == 255 && outfx3 == 255) {
								outipro.set(i+2,j+1,255);
								changed = 1;
							}
							if (closegap == 2 && outf6 == 0 && outf6+outf7 == 510) {
								outipro.set(i+2,j+1,255);
								outipro.set(i+1,j+2,255);
								changed = 1; 
							}
						}
					}
				}
			}
		}
		
		// skeletonize afterwards by ImageJ's algorithm
		if(skeletonize) {
			// The ImagePlus wraps outipro, so Skeletonize changes the slice in place.
			ImagePlus imp = new ImagePlus("",outipro);
			IJ.run(imp, "Skeletonize", "");
			
			if (branchdeletion) {
				// Pass 1 marks lit pixels with 2 or 3 lit neighbours (sum 765 or 1020) as 250, and
				// later passes mark only those with 3. Since 250 plus multiples of 255 never
				// equals 255 or 510, any window holding a marked pixel is never cleared by the
				// pruning below. This protects junctions while loose ends are removed.
				for(int x2 = 1;x2 <= 3;x2++){
					for(i=0;i<maxi;i++){
						for(j=0;j<maxj;j++){
							outf = outipro.get(i,j);
							outf2 = outipro.get(i,j+1);
							outf3 = outipro.get(i,j+2);
							outf4 = outipro.get(i+1,j);
							outf5 = outipro.get(i+1,j+1);
							outf6 = outipro.get(i+1,j+2);
							outf7 = outipro.get(i+2,j);
							outf8 = outipro.get(i+2,j+1);
							outf9 = outipro.get(i+2,j+2);
							if (outf5 == 255) {
								if (x2 == 1){
									blur = outf + outf2 + outf3 + outf4 + outf5 + outf6 + outf7 + outf8 + outf9;
									if (blur == 765 || blur == 1020) {
										outipro.set(i + 1, j + 1 ,250);
									}
								}
								if (x2 > 1){
									value = outf + outf2 + outf3 + outf4 + outf5 + outf6 + outf7 + outf8 + outf9;
									if (value == 1020) {
										outipro.set(i + 1, j + 1 ,250);
									}
								}
							}			
						}
					}
					branch_flag = 1;
					while (branch_flag == 1) {
						branch_flag = 0;
						for(i=0;i<maxi;i++){
							for(j=0;j<maxj;j++){		
								outf = outipro.get(i,j);
								outf2 = outipro.get(i,j+1);
								outf3 = outipro.get(i,j+2);
								outf4 = outipro.get(i+1,j);
								outf5 = outipro.get(i+1,j+1);
								outf6 = outipro.get(i+1,j+2);
								outf7 = outipro.get(i+2,j);
								outf8 = outipro.get(i+2,j+1);
								outf9 = outipro.get(i+2,j+2);
								if (outf5 == 255) {
									blur = outf + outf2 + outf3 + outf4 + outf5 + outf6 + outf7 + outf8 + outf9;
									if (blur == 510|| blur == 255) {
										outipro.set(i,j,0);
										outipro.set(i,j+1,0);
										outipro.set(i,j+2,0);
										outipro.set(i+1,j,0);
										outipro.set(i+1,j+1,0);
										outipro.set(i+1,j+2,0);
										outipro.set(i+2,j,0);
										outipro.set(i+2,j+1,0);
										outipro.set(i+2,j+2,0);
										branch_flag = 1;
									}
								}
							}
						}
					}
					// Marked pixels are returned to 255 after each pass.
					int size = outipro.getPixelCount();
					for (int i2 = 0; i2 < size; i2++) {
						int v = outipro.get(i2);
						if (v == 250) {
							outipro.set(i2, 255);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns a normalized Gaussian of 2r+1 taps, or null when r < 1.
	 */
	public double[] gaussian1D(int r){
		
		if( r < 1 ) return null;
		
		int kernel_size = 1 + r * 2;
		int i;											
		
		// kernel_size/2 equals r, so sigma is 0.3*(r-1)+0.8. For r = 1, sigma 0.8 and d 1.28 give
		// weights of about 0.239, 0.522 and 0.239.
		double c = 0.3*(kernel_size/2-1) + 0.8;
		double d = 2*c*c;								
		
		double[] f = new double [kernel_size];
		
		double sum = 0;
		
		// 1d
		for(i=0; i<kernel_size; i++){
			double v = i - (kernel_size-1)/2;
			f[i] = Math.exp((-1.0*(v*v))/d);
			sum += f[i];
		}
		for(i=0; i<kernel_size; i++)	f[i] /= sum;
		
		return f;
	}
	
	/**
	 * Returns 2r+1 equal weights of 1/(2r+1), for example 0.2 each for r = 2, or null when r < 1.
	 */
	public double[] mean1D(int r){
		if(r<1) return null;
		int kernel_size = 1 + r*2;
		int i;
		
		double[] f = new double [kernel_size];
		
		for(i=0;i<kernel_size;i++){
			f[i] = 1.0 / kernel_size;
		}
		
		return f;
	}
}
