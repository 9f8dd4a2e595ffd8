// OpenCL program of DSLT3D_CL, read by run() from ImageJ's plugins folder. The volume is indexed
// x + y*w + z*wh, w = width and wh = width*height.

__constant sampler_t sampler = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

// Weighted sum of img along direction s through the voxel, i = -r..r, with the weight f[|i|];
// samples are rounded to the nearest voxel and clamped to the volume edge, as in dslt3d_2.
// gpuidata keeps the smallest sum over all directions and radii, gpuodata the direction of it.
__kernel void dslt_min(__read_only image3d_t img, __global float* gpuidata, __global int* gpuodata,
	__global const float* f, int r, int s, float sx, float sy, float sz, int w, int wh)
{
	int4 p = (int4)(get_global_id(0), get_global_id(1), get_global_id(2), 0);
	int4 edge = (int4)(get_image_width(img) - 1, get_image_height(img) - 1, get_image_depth(img) - 1, 0);
	float g = 0;
	for (int i = -r; i <= r; i++) {
		int4 q = convert_int4((float4)(p.x + i*sx + 0.5f, p.y + i*sy + 0.5f, p.z + i*sz + 0.5f, 0));
		g += read_imagef(img, sampler, clamp(q, (int4)0, edge)).x * f[abs(i)];
	}
	int index = p.x + p.y*w + p.z*wh;
	if (g < gpuidata[index]) {
		gpuidata[index] = g;
		gpuodata[index] = s;
	}
}

// 1.0 where the voxel exceeds the minimum line response by more than c, else 0.0.
__kernel void dslt_binarize(__read_only image3d_t img, __global float* gpuidata, __global float* output,
	float c, int w, int wh)
{
	int4 p = (int4)(get_global_id(0), get_global_id(1), get_global_id(2), 0);
	int index = p.x + p.y*w + p.z*wh;
	output[index] = read_imagef(img, sampler, p).x - gpuidata[index] > c ? 1.0f : 0.0f;
}
