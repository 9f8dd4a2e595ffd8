/*
 * Unit tests that call DSLT3D_CL methods directly instead of going through IJ.run. dslt3d_2 runs
 * on an 8-bit stack holding one line along x and one along z, writing into a preallocated 8-bit
 * hyperstack, and its guard for radius or quality below 1 is also tested. gaussian1D and mean1D
 * are checked for normalised, symmetric weights. noise is checked on a binary ByteProcessor. Each
 * expected result is derived from the input pattern.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import org.junit.Test;

public class DSLT3D_CLTest {
	// 8-bit 32x32x16 stack of background 10 with 200 along x (y=8, slice 5) and along z (24,24).
	static ImagePlus lines() {
		ImagePlus imp = IJ.createImage("in", "8-bit black", 32, 32, 16);
		ImageStack stack = imp.getStack();
		for (int z = 0; z < 16; z++) {
			stack.getProcessor(z + 1).set(10);
			// Setting (24,24) on every slice builds a line running along z.
			stack.getProcessor(z + 1).set(24, 24, 200);
		}
		for (int x = 0; x < 32; x++)
			stack.getProcessor(5).set(x, 8, 200);
		return imp;
	}

	@Test
	public void dslt3d_2MarksLinesAlongXAndZ() {
		ImagePlus in = lines();
		// The output has the same 32x32x16 size as the input, with 1 channel, 1 frame and 8-bit
		// depth, and it starts all zero.
		ImagePlus out = IJ.createHyperStack("out", 32, 32, 1, 16, 1, 8);
		new DSLT3D_CL().dslt3d_2(in, out, 5, 2, 10, 0);
		for (int z = 0; z < 16; z++)
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++) {
					// Both lines must survive: every voxel that is 200 in the input expects 255,
					// and every other voxel expects 0.
					int expected = in.getStack().getProcessor(z + 1).get(x, y) == 200 ? 255 : 0;
					assertEquals("voxel " + x + "," + y + "," + z, expected, out.getStack().getProcessor(z + 1).get(x, y));
				}
	}

	@Test
	public void dslt3d_2ReturnsOnRadiusOrQualityBelowOne() {
		ImagePlus out = IJ.createHyperStack("out", 32, 32, 1, 16, 1, 8);
		new DSLT3D_CL().dslt3d_2(lines(), out, 0, 2, 10, 0);
		new DSLT3D_CL().dslt3d_2(lines(), out, 5, 0, 10, 0);
		// Because the output starts at zero, a maximum of 0 shows that neither call wrote
		// anything.
		assertEquals(0, out.getStatistics().max, 0);
	}

	@Test
	public void weightsSumToOneAndNeedRadius() {
		DSLT3D_CL plugin = new DSLT3D_CL();
		for (double[] f : new double[][] {plugin.gaussian1D(5), plugin.mean1D(2)}) {
			double sum = 0;
			for (double v : f)
				sum += v;
			assertEquals(1, sum, 1e-9);
			// Symmetry: the first and last weights must be equal.
			assertEquals(f[0], f[f.length - 1], 1e-12);
		}
		assertNull(plugin.gaussian1D(0));
		assertNull(plugin.mean1D(0));
	}

	@Test
	public void noiseClearsLonePixelsAndBlobsButKeepsLines() {
		// e1 0 uses a 3x3 neighbourhood and e1 1 uses a 5x5 one, following the note below.
		for (int e1 = 0; e1 <= 1; e1++) {
			ByteProcessor bp = new ByteProcessor(20, 20);
			for (int x = 0; x < 20; x++)
				bp.set(x, 15, 255);
			// a lone pixel for 3x3; for 5x5 a plus-shaped blob inside the cross, its ring empty
			bp.set(6, 6, 255);
			if (e1 == 1) {
				bp.set(5, 6, 255);
				bp.set(7, 6, 255);
				bp.set(6, 5, 255);
				bp.set(6, 7, 255);
			}
			// The same processor is passed as both source and destination.
			new DSLT3D_CL().noise(bp, bp, e1);
			for (int y = 0; y < 20; y++)
				for (int x = 0; x < 20; x++)
					assertEquals("e1=" + e1 + " pixel " + x + "," + y, y == 15 ? 255 : 0, bp.get(x, y));
		}
	}
}
