/*
 * Integration tests that run the DSLT3D CL command the way a macro would, through IJ.run in batch
 * mode on small synthetic stacks, then find the result by its window title. One test checks an
 * 8-bit Gaussian run and a 32-bit mean run, expecting an 8-bit output that marks only the line in
 * slice 4 with 255 and drops the lone voxel. The other checks that radius 0 opens no output
 * window.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs Plugins > DSLT3D CL as a macro does, with the plug-in jar and dslt.cl in target/plugins.
public class DSLT3D_CLIT {
	@BeforeClass
	public static void batchMode() {
		// Batch mode keeps images off screen, and WindowManager.getImage still finds them by
		// title, which the lookups below rely on.
		Interpreter.batchMode = true;
	}

	// 32x32x8 stack of background 10, a 200-valued line along x in slice 4 and a lone voxel in slice 6
	static ImagePlus stack(String type) {
		ImagePlus imp = IJ.createImage("in", type + " black", 32, 32, 8);
		for (int z = 1; z <= 8; z++)
			imp.getStack().getProcessor(z).set(10);
		for (int x = 0; x < 32; x++)
			imp.getStack().getProcessor(4).setf(x, 16, 200);
		// Slices are 1-based in getProcessor, so slice 4 is z index 3 in the expected-value check,
		// and this voxel is in slice 6.
		imp.getStack().getProcessor(6).setf(8, 24, 200);
		return imp;
	}

	@Test
	public void filterShowsTheLine() {
		assumeFalse("BridJ 0.7.0 ships no linux-aarch64 library, so JavaCL cannot load on this Arm machine",
			"aarch64".equals(System.getProperty("os.arch")));
		String[][] runs = {{"8-bit", "GAUSSIAN", "1px"}, {"32-bit", "MEAN", "5px"}};
		for (String[] run : runs) {
			IJ.run(stack(run[0]), "DSLT3D CL", "radius=5 quality=2 weight=10 filter=" + run[1] + " noise=" + run[2]);
			// The title must match the plugin's exactly, including the weight printed as 10.0, or
			// getImage returns null and the assert fails.
			ImagePlus out = WindowManager.getImage("r_5 quality_2 C_10.0 Noise_deletion_" + run[2]);
			assertNotNull(run[0] + " " + run[1] + " shows no output", out);
			assertEquals(8, out.getBitDepth());
			// Only z index 3, row 16 should be 255; the lone voxel in slice 6 must come out 0 like
			// the background.
			for (int z = 0; z < 8; z++)
				for (int y = 0; y < 32; y++)
					for (int x = 0; x < 32; x++)
						assertEquals(run[0] + " voxel " + x + "," + y + "," + z, z == 3 && y == 16 ? 255 : 0,
							out.getStack().getProcessor(z + 1).get(x, y));
			out.close();
		}
	}

	@Test
	public void radiusZeroShowsNothing() {
		IJ.run(stack("8-bit"), "DSLT3D CL", "radius=0 quality=2 weight=10 filter=GAUSSIAN noise=1px");
		assertNull(WindowManager.getImage("r_0 quality_2 C_10.0 Noise_deletion_1px"));
	}
}
