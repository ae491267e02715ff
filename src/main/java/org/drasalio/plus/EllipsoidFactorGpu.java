/*
 * Fits maximal ellipsoids to the foreground of an 8-bit image stack on every available OpenCL
 * device and labels each voxel with the index of an ellipsoid that covers it. The private
 * constructor builds, for each device, a context, two programs and two command queues, each queue
 * with its own full kernel set. computeEllipsoidFactor gathers seed points and the shuffled stack
 * surface points, then sizes a batch to device memory and binds per-queue buffers to those
 * kernels. It then runs one EllipsoidFitTask thread per queue, which drives the static helpers
 * below, and finally sorts the ellipsoids by volume and fills the label array on the first device.
 * Everything shares static kernels, queues and the batch size, so getInstance must succeed before
 * a run, and release tears all of it down.
 */
package org.drasalio.plus;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_event;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;
import org.jocl.cl_queue_properties;

/**
 * GPU implementation of Ellipsoid Factor.
 */
class EllipsoidFactorGpu implements Releasable {

	/**
	 * OpenCL compute devices assigned to this instance.
	 */
	private static cl_device_id[][] devices;
	/**
	 * OpenCL device contexts assigned to this instance.
	 */
	private static cl_context[] contexts;
	/**
	 * One program of each kind per device context: the ray program supplies the raytrace and
	 * remove_gaps kernels, and the ellipsoid program supplies every other kernel.
	 */
	private static cl_program[] rayPrograms;
	private static cl_program[] ellipsoidPrograms;
	/**
	 * OpenCL command queues, two per device.
	 */
	static cl_command_queue[] queues;
	/**
	 * Kernel arrays are indexed by queue (2 * deviceIndex + k). OpenCL stores kernel arguments on
	 * the kernel object, so giving each queue its own copy lets the fitting threads set arguments
	 * without overwriting each other's.
	 */
	private static cl_kernel[] contractKernels;
	private static cl_kernel[] dilateKernels;
	private static cl_kernel[] wiggleKernels;
	private static cl_kernel[] bumpKernels;
	private static cl_kernel[] turnKernels;
	private static cl_kernel[] volumeCheckKernels;
	private static cl_kernel[] statusCheckKernels;
	private static cl_kernel[] resetKernels;

	static cl_kernel[] raytraceKernels;
	static cl_kernel[] removeGapsKernels;
	static cl_kernel[] distancesKernels;
	static cl_kernel[] initKernels;
	private static cl_kernel[] containsKernels;
	private static cl_kernel[] fillKernels;
	/**
	 * Number of ellipsoid channels processed together on one queue; starts at 32 but is replaced
	 * by the computed batch size at the start of every run, and every helper loops over this many
	 * channels.
	 */
	static int multiplexCount = 32;
	/**
	 * Single-element size array used as both global and local work size for the per-channel
	 * kernels; it is built from the initial multiplexCount and is rewritten alongside
	 * multiplexCount in each run.
	 */
	static long[] workGroupSize = { multiplexCount };
	/**
	 * Fill patterns for clEnqueueFillBuffer that mark hash-table entries as -1 before the first
	 * raytrace.
	 */
	static final short[] emptyShorts = { -1, -1, -1 };
	static final float[] emptyFloats = { -1f, -1f, -1f };
	/**
	 * Set to true by the abort() method. A flag that can be used in long-running
	 * methods to determine if the user has requested computation to stop.
	 */
	static boolean aborted = false;

	/**
	 * Passed once as argument 1 of every bump kernel.
	 */
	private static final float SQRT_3 = (float) Math.sqrt(3);
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully constructed object from
	 * other threads.
	 */
	private static volatile EllipsoidFactorGpu instance;

	/**
	 * Result of the last run: labels holds one ellipsoid index per voxel, where 0 means
	 * background; ellipsoids holds the matching ellipsoids sorted by descending volume, with slot
	 * 0 null.
	 */
	int[] labels;
	QuickEllipsoid[] ellipsoids;

	/**
	 * Any failure during setup is caught below, leaving devices null so that the next getInstance
	 * call tries to build the instance again.
	 */
	private EllipsoidFactorGpu() {
		try {
			GpuDevices.getInstance();
			devices = GpuDevices.getDevices();
			GpuDevices.getInstance();
			String[][] names = GpuDevices.getDeviceNames();
			// Devices are grouped by platform; the total across all platforms decides how many
			// contexts and queues are made.
			final int OpenCLPlatformCount = devices.length;
			int deviceCount = 0;
			for (int i = 0; i < OpenCLPlatformCount; i++)
				deviceCount += devices[i].length;
			// The exception is caught by this constructor's own handler, which reports it and
			// keeps devices null.
			if (deviceCount == 0) {
				devices = null;
				instance = null;
				throw new IOException("No CL devices available. Run Check GPUs and try again.");
			}
			// Runs across all platforms, so contexts[index] is the index-th device overall,
			// counting platform by platform.
			int index = 0;
			contexts = new cl_context[deviceCount];
			rayPrograms = new cl_program[deviceCount];
			ellipsoidPrograms = new cl_program[deviceCount];
			// deviceCount is doubled in place, so the queue array and every kernel array below
			// hold two entries per device.
			queues = new cl_command_queue[deviceCount *= 2];
			raytraceKernels = new cl_kernel[deviceCount];
			removeGapsKernels = new cl_kernel[deviceCount];
			containsKernels = new cl_kernel[deviceCount];
			distancesKernels = new cl_kernel[deviceCount];
			initKernels = new cl_kernel[deviceCount];
			dilateKernels = new cl_kernel[deviceCount];
			contractKernels = new cl_kernel[deviceCount];
			wiggleKernels = new cl_kernel[deviceCount];
			bumpKernels = new cl_kernel[deviceCount];
			turnKernels = new cl_kernel[deviceCount];
			volumeCheckKernels = new cl_kernel[deviceCount];
			statusCheckKernels = new cl_kernel[deviceCount];
			fillKernels = new cl_kernel[deviceCount];
			resetKernels = new cl_kernel[deviceCount];
			// devices[i] is paired with platforms[i] by position; each platform gets a context
			// property naming it.
			cl_context_properties[] properties = new cl_context_properties[OpenCLPlatformCount];
			final cl_platform_id[] platforms = new cl_platform_id[OpenCLPlatformCount];
			CL.clGetPlatformIDs(platforms.length, platforms, null);
			for (int i = 0; i < OpenCLPlatformCount; i++) {
				int deviceLength = devices[i].length;
				// Platforms that report no devices get no properties and add nothing to index.
				if (deviceLength == 0) continue;
				properties[i] = new cl_context_properties();
				properties[i].addProperty(CL.CL_CONTEXT_PLATFORM, platforms[i]);
				for (int j = 0; j < deviceLength; j++) {
					cl_device_id device = devices[i][j];
					System.out.println("Initialising context, queues and kernels for " + names[i][j]);
					// One context per device rather than per platform, so each device's buffers
					// and programs are kept apart.
					contexts[index] = CL.clCreateContext(properties[i], 1, new cl_device_id[] { device }, null, null, null);
					rayPrograms[index] = CL.clCreateProgramWithSource(contexts[index], 1, new String[] { OpenClSupport.decryptResource("") }, null, null);
					ellipsoidPrograms[index] = CL.clCreateProgramWithSource(contexts[index], 1, new String[] { OpenClSupport.decryptResource("") }, null, null);
					CL.clBuildProgram(rayPrograms[index], 0, null, "", null, null);
					CL.clBuildProgram(ellipsoidPrograms[index], 0, null, "", null, null);
					// Queue k of device index lands at 2 * index + k; for example, the second
					// device (index 1) owns queues 2 and 3 and their kernels.
					for (int k = 0; k < 2; k++) {
						cl_queue_properties queueProperties = new cl_queue_properties();
						final int queueIndex = 2 * index + k;
						queues[queueIndex] = CL.clCreateCommandQueueWithProperties(contexts[index], device, queueProperties, null);
						raytraceKernels[queueIndex] = CL.clCreateKernel(rayPrograms[index], "raytrace", null);
						removeGapsKernels[queueIndex] = CL.clCreateKernel(rayPrograms[index], "remove_gaps", null);
						containsKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "contains", null);
						distancesKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "distances", null);
						initKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "initialise_ellipsoid", null);
						dilateKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "dilate_kernel", null);
						contractKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "contract_kernel", null);
						wiggleKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "wiggle_kernel", null);
						bumpKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "bump_kernel", null);
						turnKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "turn_kernel", null);
						volumeCheckKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "volume_check", null);
						statusCheckKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "status_check", null);
						fillKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "fill_ellipsoid", null);
						resetKernels[queueIndex] = CL.clCreateKernel(ellipsoidPrograms[index], "reset_contact_counts", null);
						// Waits until the new queue is idle before setting up the next one.
						CL.clFinish(queues[queueIndex]);
					}
					index++;
				}
			}
		} catch (Exception e) {
			// Reached for the no-device case and for any OpenCL error; instance still gets
			// assigned by getInstance, but devices == null makes the next call rebuild it.
			System.out.println("Something went wrong when initialising Ellipsoid Factor. Run Check GPUs and try again.");
			System.out.println(e.getMessage());
			devices = null;
		}
	}

	/**
	 * Lazy-loading singleton pattern
	 */
	static EllipsoidFactorGpu getInstance() {
		// A null devices array marks a failed or released setup. Clearing instance first lets the
		// synchronized re-check below create a fresh object in that case too.
		if (instance == null || devices == null) {
			instance = null;
			synchronized (EllipsoidFactorGpu.class) {
				if (instance == null) {
					System.out.println("Starting Ellipsoid Factor+");
					instance = new EllipsoidFactorGpu();
				}
			}
		}
		return instance;
	}

	/* Returns the current instance without creating a new one. */
	static EllipsoidFactorGpu peekInstance() {
		return instance;
	}

	/**
	 * Precondition: getInstance has completed with devices non-null, and the image is an 8-bit
	 * stack whose nonzero voxels are foreground. On success the labels and ellipsoids fields hold
	 * the result; if the batch cannot fit on the GPU, the method returns with both left null.
	 */
	final void computeEllipsoidFactor(final ImagePlus image) {
		// Clears the abort flag and the previous result, so a run that returns early leaves no
		// stale labels or ellipsoids behind.
		aborted = false;
		labels = null;
		ellipsoids = null;
		int handleableCount = 0;
		for (int i = 0; i < devices.length; i++) {
			if (devices[i] != null)
				handleableCount += devices[i].length;
		}
		if (handleableCount == 0)
			throw new IllegalStateException("No OpenCL resources available. Run Check GPUs and restart ImageJ");

		final long t_start = System.nanoTime();
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int depth = image.getImageStackSize();
		// Voxel count of the whole stack, given to the volume check kernel; for example, a 100 x
		// 100 x 50 stack gives 500000.
		float imageVolume = width * height * depth;
		// Collects seed points from up to three sources; each source runs only when its spacing
		// setting is positive, because Math.max turns negative settings into 0.
		CoordinateBuffer buffer = new CoordinateBuffer();

		System.out.println("Calculating grid points");
		int spacing;
		// Grid seeds keep every spacing-th voxel along x, y and z that is nonzero. For example,
		// spacing 5 on a 20 x 20 x 10 stack tests x and y in {0,5,10,15} and z in {0,5}, which is
		// at most 32 seeds.
		if ((spacing = Math.max(GpuDevices.getInstance().gridSpacing, 0)) != 0) {
			if (spacing < 0) throw new IllegalArgumentException("spacing must be > 0");
			int z, x, y, w, h, d = image.getStackSize();
			w = image.getWidth();
			h = image.getHeight();
			ByteProcessor bp;
			for (z = 0; z < d; z += spacing) {
				// ImageJ stack slices are numbered from 1, hence z + 1.
				bp = (ByteProcessor) image.getStack().getProcessor(z + 1);
				for (y = 0; y < h; y += spacing) {
					for (x = 0; x < w; x += spacing) {
						if (bp.get(x, y) != 0)
							buffer.intPoints.add(new int[] { x, y, z });
					}
				}
			}
		}

		System.out.println("Calculating skeleton points");
		// Skeleton seeds keep every spacing-th skeleton voxel in z, y, x raster order; with 10
		// skeleton voxels and spacing 3, list positions 0, 3, 6 and 9 are kept.
		if ((spacing = Math.max(GpuDevices.getInstance().skeletonSpacing, 0)) != 0) {
			if (spacing < 0) throw new IllegalArgumentException("spacing must be > 0");
			byte[] skeleton = OpenClSkeletonizer.getInstance().skeletonize(image);
			int w, h, d;
			w = image.getWidth();
			h = image.getHeight();
			d = image.getImageStackSize();
			List<int[]> outputPoints = new ArrayList<>();
			int x, y, z;
			for (z = 0; z < d; z++) {
				// The skeleton is a flat array indexed z * w * h + y * w + x.
				int dz = z * w * h;
				for (y = 0; y < h; y++) {
					int wy = y * w;
					for (x = 0; x < w; x++) {
						if (skeleton[dz + wy + x] != 0)
							outputPoints.add(new int[] { x, y, z });
					}
				}
			}
			int pointsSize = outputPoints.size();
			for (int j = 0; j < pointsSize; j += spacing) {
				buffer.intPoints.add(outputPoints.get(j));
			}
		}

		System.out.println("Calculating distance ridge points");
		// Ridge seeds are voxels whose ridge distance exceeds 1, thinned to every spacing-th one
		// in raster order like the skeleton seeds.
		if ((spacing = Math.max(GpuDevices.getInstance().ridgeSpacing, 0)) != 0) {
			if (spacing < 0) throw new IllegalArgumentException("spacing must be > 0");
			List<int[]> pointBuffer = new ArrayList<>();
			MedialRidgeFilter.getInstance();
			float[] ridgeDistances = MedialRidgeFilter.computeRidgeDistances(image);
			int w = image.getWidth();
			int h = image.getHeight();
			int d = image.getImageStackSize();
			int x, y, z;
			for (z = 0; z < d; z++) {
				int zStart = z * w * h;
				for (y = 0; y < h; y++) {
					int slicePosition = zStart + y * w;
					for (x = 0; x < w; x++) {
						if (ridgeDistances[slicePosition + x] > 1)
							pointBuffer.add(new int[] { x, y, z });
					}
				}
			}
			int n = pointBuffer.size();
			for (int i = 0; i < n; i += spacing)
				buffer.intPoints.add(pointBuffer.get(i));
		}
		// The seed count is taken as coords.length / 4, so each seed occupies four floats here.
		// The integer list is cleared once converted.
		float[] coords = buffer.toFloatArray();
		buffer.clear();

		/* Collect the points on the stack surface and shuffle them */
		final int seedCount;
		// At least one seed from the three sources is required; with none, the run stops before
		// any device memory is allocated.
		if ((seedCount = coords.length / 4) == 0) throw new IllegalStateException("No seed points available for ellipsoid fitting");
		// Holds every voxel on the six faces of the stack exactly once, at 4 shorts each (x, y, z,
		// then an unused 0). The count is 2wh + 2(d-2)(w+h-2); for a 10 x 10 x 10 stack that is
		// 200 + 288 = 488, which is 1000 minus the 512 interior voxels.
		short[] stackSurfacePoints = new short[4 * (width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2)];
		int idx = 0;
		// First the two full z faces, z = 0 and z = depth - 1.
		short[] loopArray = { 0, (short) (depth - 1) };
		for (short loop : loopArray) {
			for (short y = 0; y < height; y++) {
				for (short x = 0; x < width; x++) {
					stackSurfacePoints[idx + 0] = x;
					stackSurfacePoints[idx + 1] = y;
					stackSurfacePoints[idx + 2] = loop;
					idx += 4;
				}
			}
		}
		// Then the x faces, limited to interior z so that the edges already covered by the z faces
		// are not repeated.
		loopArray = new short[] { 0, (short) (width - 1) };
		for (short loop : loopArray) {
			for (short y = 0; y < height; y++) {
				for (short z = 1; z < depth - 1; z++) {
					stackSurfacePoints[idx + 0] = loop;
					stackSurfacePoints[idx + 1] = y;
					stackSurfacePoints[idx + 2] = z;
					idx += 4;
				}
			}
		}
		// Finally the y faces, limited to interior x and z so that no edge is stored twice.
		loopArray = new short[] { 0, (short) (height - 1) };
		for (short loop : loopArray) {
			for (short x = 1; x < width - 1; x++) {
				for (short z = 1; z < depth - 1; z++) {
					stackSurfacePoints[idx + 0] = x;
					stackSurfacePoints[idx + 1] = loop;
					stackSurfacePoints[idx + 2] = z;
					idx += 4;
				}
			}
		}
		idx -= 4;
		int n = idx / 4;
		// Shuffles the surface points by swapping entry i with a uniformly chosen entry; only the
		// three coordinates move, with a stride of four shorts.
		Random random = new Random();
		for (int i = 0; i < n; i++) {
			int rand = random.nextInt(n) * 4;
			short[] temp = new short[] {
					stackSurfacePoints[rand],
					stackSurfacePoints[rand + 1],
					stackSurfacePoints[rand + 2]
			};
			stackSurfacePoints[rand] = stackSurfacePoints[4 * i];
			stackSurfacePoints[rand + 1] = stackSurfacePoints[4 * i + 1];
			stackSurfacePoints[rand + 2] = stackSurfacePoints[4 * i + 2];
			stackSurfacePoints[4 * i] = temp[0];
			stackSurfacePoints[4 * i + 1] = temp[1];
			stackSurfacePoints[4 * i + 2] = temp[2];
		}

		/* Fit the number of multiplexed channels to the device memory */
		final int batchSize;
		final int queuesPerDevice;
		try {
			GpuDevices.getInstance();
			// The batch size, derived from image size and seed count, becomes multiplexCount and
			// workGroupSize, so every later kernel launch and host loop uses it. An IOException
			// means the image does not fit, and the run ends with no result.
			batchSize = GpuDevices.computeBatchSize(width, height, depth, seedCount);
			multiplexCount = batchSize;
			workGroupSize[0] = batchSize;
			System.out.println("Optimising ellipsoids in " + batchSize + " multiplexed channels");
			GpuDevices.getInstance();
			queuesPerDevice = GpuDevices.getQueuesPerDevice();
		} catch (IOException e) {
			System.out.println("Couldn't accommodate the image on the GPU");
			return;
		}
		/* Compute hash table params */
		final int nStackSurfacePoints = width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2;
		// For 488 surface points, globalWorkSize rounds up to 512 (16 groups of 32), and
		// hashTableSize is the next power of two, also 512.
		final int globalWorkSize = OpenClSupport.roundUpToMultipleOf32(nStackSurfacePoints), hashTableSize = OpenClSupport.nextPowerOfTwo(nStackSurfacePoints);
		// Rounds the hash table size up to a multiple of 32 for launches with local size 32; 512
		// stays 512, while a table of 16 would become 32.
		final long hash_global_work_size = 32L * ((long) Math.ceil(hashTableSize / 32.0));
		System.out.println("nStackSurfacePoints is " + nStackSurfacePoints + ", divided into " + globalWorkSize + " workItems in " + globalWorkSize / 32 + " workgroups");
		System.out.println("hashTableSize is " + hashTableSize + " and hash_global_work_size is " + hash_global_work_size);
		System.out.println("Number of seed points = " + seedCount);
		int numDevices = contexts.length;
		int numQueues = queues.length;
		final Pointer pSurfacePoints = Pointer.to(stackSurfacePoints);
		cl_mem[] inputImageBuffer = new cl_mem[numDevices];
		cl_mem[] stackSurfacePointsBuffer = new cl_mem[numDevices];
		// Host mirrors, one row per queue: 44 floats of state per ellipsoid, 4 floats per seed,
		// one int each for the hash counters, and one flag short per channel.
		float[][] ellipsoidData = new float[numQueues][44 * batchSize];
		float[][] ellipsoidDataResult = new float[numQueues][44 * batchSize];
		int[][] ellipsoidsInHash = new int[numQueues][batchSize];
		int[][] burntInHash = new int[numQueues][batchSize];
		float[][] seedBatch = new float[numQueues][4 * batchSize];
		short[][] ellipsoidFlags = new short[numQueues][batchSize];
		Pointer[] ellipsoidsInHash_Pointer = new Pointer[numQueues];
		Pointer[] burntInHashPointer = new Pointer[numQueues];
		Pointer[] ellipsoid_data_Pointer = new Pointer[numQueues];
		Pointer[] ellipsoidDataResult_Pointer = new Pointer[numQueues];
		Pointer[] seedBatch_Pointer = new Pointer[numQueues];
		Pointer[] flags_Pointer = new Pointer[numQueues];
		// Per-queue device buffers; each hash buffer has hashTableSize entries for every channel
		// in the batch.
		cl_mem[] hash_coords = new cl_mem[numQueues];
		cl_mem[] hashCollisionPoints = new cl_mem[numQueues];
		cl_mem[] hash_ellipsoidEnds = new cl_mem[numQueues];
		cl_mem[] hash_distances = new cl_mem[numQueues];
		cl_mem[] ellipsoid_data_buffer = new cl_mem[numQueues];
		cl_mem[] ellipsoidDataResult_buffer = new cl_mem[numQueues];
		cl_mem[] ellipsoidsInHash_buffer = new cl_mem[numQueues];
		cl_mem[] burntInHash_buffer = new cl_mem[numQueues];
		cl_mem[] seedBatch_Buffer = new cl_mem[numQueues];
		cl_mem[] flags_buffer = new cl_mem[numQueues];
		cl_mem[] contactCounts_Buffer = new cl_mem[numQueues];
		List<QuickEllipsoid> sortedEllipsoids = new ArrayList<>();
		// The image and the surface points are uploaded once per device and shared by both of its
		// queues; the inner loop sets up the per-queue buffers.
		for (int i = 0; i < numDevices; i++) {
			inputImageBuffer[i] = OpenClSupport.createInputBuffer(image, contexts[i], queues[2 * i], 4L);
			stackSurfacePointsBuffer[i] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_ONLY, Sizeof.cl_short * stackSurfacePoints.length, pSurfacePoints, null);
			for (int j = 0; j < queuesPerDevice; j++) {
				// Same 2 * device + queue layout as the constructor, so index selects this queue's
				// own kernels.
				final int index = 2 * i + j;
				ellipsoidsInHash_Pointer[index] = Pointer.to(ellipsoidsInHash[index]);
				burntInHashPointer[index] = Pointer.to(burntInHash[index]);
				ellipsoid_data_Pointer[index] = Pointer.to(ellipsoidData[index]);
				ellipsoidDataResult_Pointer[index] = Pointer.to(ellipsoidDataResult[index]);
				seedBatch_Pointer[index] = Pointer.to(seedBatch[index]);
				flags_Pointer[index] = Pointer.to(ellipsoidFlags[index]);
				/* Initialize buffers */
				hashCollisionPoints[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_short * 4 * hashTableSize * batchSize, null, null);
				System.out.println("Setting collision point buffer with size = " + Sizeof.cl_float * 4L * hashTableSize * batchSize + "");
				hash_coords[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_float * 4 * hashTableSize * batchSize, null, null);
				hash_ellipsoidEnds[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_float * 4 * hashTableSize * batchSize, null, null);
				hash_distances[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_float * hashTableSize * batchSize, null, null);
				ellipsoid_data_buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, 44 * Sizeof.cl_float * batchSize, ellipsoid_data_Pointer[index], null);
				ellipsoidDataResult_buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, 44 * Sizeof.cl_float * batchSize, ellipsoidDataResult_Pointer[index], null);
				contactCounts_Buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
				ellipsoidsInHash_buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_int * batchSize, ellipsoidsInHash_Pointer[index], null);
				burntInHash_buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_int * batchSize, burntInHashPointer[index], null);
				seedBatch_Buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, 4 * Sizeof.cl_float * batchSize, seedBatch_Pointer[index], null);
				flags_buffer[index] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_short * batchSize, flags_Pointer[index], null);
				/* Initialize kernels */
				CL.clSetKernelArg(raytraceKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(raytraceKernels[index], 1, Sizeof.cl_mem, Pointer.to(seedBatch_Buffer[index]));
				CL.clSetKernelArg(raytraceKernels[index], 2, Sizeof.cl_int, Pointer.to(new int[] { width }));
				CL.clSetKernelArg(raytraceKernels[index], 3, Sizeof.cl_int, Pointer.to(new int[] { height }));
				CL.clSetKernelArg(raytraceKernels[index], 4, Sizeof.cl_int, Pointer.to(new int[] { nStackSurfacePoints }));
				CL.clSetKernelArg(raytraceKernels[index], 5, Sizeof.cl_mem, Pointer.to(inputImageBuffer[i]));
				CL.clSetKernelArg(raytraceKernels[index], 6, Sizeof.cl_mem, Pointer.to(stackSurfacePointsBuffer[i]));
				CL.clSetKernelArg(raytraceKernels[index], 7, Sizeof.cl_mem, Pointer.to(hashCollisionPoints[index]));
				CL.clSetKernelArg(removeGapsKernels[index], 0, Sizeof.cl_mem, Pointer.to(hashCollisionPoints[index]));
				CL.clSetKernelArg(removeGapsKernels[index], 1, Sizeof.cl_mem, Pointer.to(hash_coords[index]));
				CL.clSetKernelArg(removeGapsKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoidsInHash_buffer[index]));
				CL.clSetKernelArg(removeGapsKernels[index], 3, Sizeof.cl_int, Pointer.to(new int[] { batchSize }));
				CL.clSetKernelArg(removeGapsKernels[index], 4, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(distancesKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(distancesKernels[index], 1, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(distancesKernels[index], 2, Sizeof.cl_mem, Pointer.to(hash_coords[index]));
				CL.clSetKernelArg(distancesKernels[index], 3, Sizeof.cl_mem, Pointer.to(ellipsoidsInHash_buffer[index]));
				CL.clSetKernelArg(distancesKernels[index], 4, Sizeof.cl_mem, Pointer.to(hash_distances[index]));
				/* Initialize contains kernel */
				CL.clSetKernelArg(containsKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { batchSize }));
				CL.clSetKernelArg(containsKernels[index], 1, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(containsKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoidsInHash_buffer[index]));
				CL.clSetKernelArg(containsKernels[index], 3, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(containsKernels[index], 4, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(containsKernels[index], 5, Sizeof.cl_mem, Pointer.to(hash_coords[index]));
				CL.clSetKernelArg(containsKernels[index], 6, Sizeof.cl_mem, Pointer.to(hash_ellipsoidEnds[index]));
				CL.clSetKernelArg(containsKernels[index], 7, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				/* Ellipsoid initialise */
				CL.clSetKernelArg(initKernels[index], 0, Sizeof.cl_float, Pointer.to(new float[] { 1 }));
				CL.clSetKernelArg(initKernels[index], 1, Sizeof.cl_mem, Pointer.to(ellipsoidsInHash_buffer[index]));
				CL.clSetKernelArg(initKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(initKernels[index], 3, Sizeof.cl_mem, Pointer.to(hash_coords[index]));
				CL.clSetKernelArg(initKernels[index], 4, Sizeof.cl_mem, Pointer.to(hash_distances[index]));
				CL.clSetKernelArg(initKernels[index], 5, Sizeof.cl_mem, Pointer.to(ellipsoidDataResult_buffer[index]));
				CL.clSetKernelArg(initKernels[index], 6, Sizeof.cl_int, Pointer.to(new long[] { hashTableSize }));
				CL.clSetKernelArg(initKernels[index], 7, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(initKernels[index], 8, Sizeof.cl_mem, Pointer.to(contactCounts_Buffer[index]));
				/* Initialise kernel calls */
				CL.clSetKernelArg(dilateKernels[index], 1, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(dilateKernels[index], 2, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(dilateKernels[index], 3, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(dilateKernels[index], 4, Sizeof.cl_int, Pointer.to(new int[] { 1 }));
				CL.clSetKernelArg(contractKernels[index], 1, Sizeof.cl_float, Pointer.to(new float[] { 1f }));
				CL.clSetKernelArg(contractKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(contractKernels[index], 3, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(contractKernels[index], 4, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(contractKernels[index], 5, Sizeof.cl_int, Pointer.to(new int[] { 1 }));
				CL.clSetKernelArg(wiggleKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(wiggleKernels[index], 3, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(bumpKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(bumpKernels[index], 1, Sizeof.cl_float, Pointer.to(new float[] { SQRT_3 }));
				CL.clSetKernelArg(bumpKernels[index], 2, Sizeof.cl_mem, Pointer.to(seedBatch_Buffer[index]));
				CL.clSetKernelArg(bumpKernels[index], 3, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(bumpKernels[index], 4, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(bumpKernels[index], 5, Sizeof.cl_mem, Pointer.to(hash_ellipsoidEnds[index]));
				CL.clSetKernelArg(bumpKernels[index], 6, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(turnKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { hashTableSize }));
				CL.clSetKernelArg(turnKernels[index], 1, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(turnKernels[index], 2, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(turnKernels[index], 3, Sizeof.cl_mem, Pointer.to(hash_ellipsoidEnds[index]));
				CL.clSetKernelArg(turnKernels[index], 4, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(volumeCheckKernels[index], 0, Sizeof.cl_float, Pointer.to(new float[] { imageVolume }));
				CL.clSetKernelArg(volumeCheckKernels[index], 1, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(volumeCheckKernels[index], 2, Sizeof.cl_mem, Pointer.to(ellipsoidDataResult_buffer[index]));
				CL.clSetKernelArg(volumeCheckKernels[index], 3, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				GpuDevices.getInstance();
				// The iteration limit from GpuDevices is passed to the status check kernel once
				// per run.
				CL.clSetKernelArg(statusCheckKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { GpuDevices.getMaxIterations() }));
				CL.clSetKernelArg(statusCheckKernels[index], 1, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				CL.clSetKernelArg(statusCheckKernels[index], 2, Sizeof.cl_mem, Pointer.to(contactCounts_Buffer[index]));
				CL.clSetKernelArg(statusCheckKernels[index], 3, Sizeof.cl_mem, Pointer.to(ellipsoid_data_buffer[index]));
				CL.clSetKernelArg(statusCheckKernels[index], 4, Sizeof.cl_mem, Pointer.to(ellipsoidDataResult_buffer[index]));
				CL.clSetKernelArg(resetKernels[index], 0, Sizeof.cl_int, Pointer.to(new int[] { 1 }));
				CL.clSetKernelArg(resetKernels[index], 1, Sizeof.cl_mem, Pointer.to(burntInHash_buffer[index]));
				CL.clSetKernelArg(resetKernels[index], 2, Sizeof.cl_mem, Pointer.to(flags_buffer[index]));
				/* cl_mem pointers initialized */
				/* Reset the hash buffers to -1 */
				CL.clEnqueueFillBuffer(queues[index], hashCollisionPoints[index], Pointer.to(emptyShorts), Sizeof.cl_short * 4L, 0, hash_global_work_size * batchSize * Sizeof.cl_short * 4L, 0, null, null);
				CL.clEnqueueFillBuffer(queues[index], hash_coords[index], Pointer.to(emptyFloats), Sizeof.cl_float * 4L, 0, hash_global_work_size * batchSize * Sizeof.cl_float * 4L, 0, null, null);
			}
		}
		/* Ellipsoid fitting, one thread per queue */
		AtomicInteger seedIndex = new AtomicInteger(0);
		int nCoords = seedCount * 4;
		Thread[] threads = new Thread[numQueues];
		// numQueues is queues.length, two per device, so each queue gets exactly one thread and
		// its own row of every per-queue array.
		for (int i = 0; i < numQueues; i++) {
			threads[i] = new Thread(new EllipsoidFitTask(this, seedIndex, nCoords, seedCount, coords, seedBatch, i, seedBatch_Buffer, seedBatch_Pointer, globalWorkSize, ellipsoidsInHash_buffer, hash_global_work_size, ellipsoidsInHash_Pointer, ellipsoidsInHash, ellipsoidData, ellipsoid_data_buffer, ellipsoid_data_Pointer, flags_buffer, flags_Pointer, burntInHash_buffer, burntInHashPointer, burntInHash, ellipsoidFlags, hashCollisionPoints, hash_coords, ellipsoidDataResult_buffer, ellipsoidDataResult_Pointer, ellipsoidDataResult, sortedEllipsoids));
		}
		for (int i = 0; i < numQueues; i++) {
			threads[i].start();
		}
		// An interrupted join is ignored and the loop moves on to the next thread.
		for (int i = 0; i < numQueues; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException ignored) {
			}
		}
		IJ.showProgress(1.0);
		System.out.println("Clearing device buffers...");
		// Releases the fitting buffers; inputImageBuffer is kept because the fill kernel still
		// reads the image.
		OpenClSupport.releaseMemObjects(stackSurfacePointsBuffer, hashCollisionPoints, hash_coords, ellipsoidsInHash_buffer, ellipsoid_data_buffer, ellipsoidDataResult_buffer, burntInHash_buffer, hash_ellipsoidEnds, hash_distances, seedBatch_Buffer, flags_buffer, contactCounts_Buffer);
		System.out.println("Clearing host arrays and pointers");
		// Drops the host mirrors so their memory can be reclaimed before the label array is
		// allocated.
		for (int i = 0; i < numQueues; i++) {
			ellipsoidData[i] = null;
			ellipsoidDataResult[i] = null;
			ellipsoidsInHash[i] = null;
			burntInHash[i] = null;
			seedBatch[i] = null;
			ellipsoidFlags[i] = null;
		}
		OpenClSupport.releasePointers(ellipsoidsInHash_Pointer, burntInHashPointer, ellipsoid_data_Pointer, ellipsoidDataResult_Pointer, seedBatch_Pointer, flags_Pointer);
		/* Sort ellipsoids by size descending. */
		sortedEllipsoids.sort((QuickEllipsoid e1, QuickEllipsoid e2) -> Double.compare(e2.getVolume(), e1.getVolume()));
		sortedEllipsoids.add(0, null);
		int nSortedEllipsoids = sortedEllipsoids.size();
		System.out.println("Sorted " + (nSortedEllipsoids - 1) + " ellipsoids and added a null at zero for background");
		System.out.print("Assigning maximal ellipsoids... ");
		// 20 floats per ellipsoid: 0-2 centre, 4-6 bounding half-extents along x, y and z, and
		// 8-10, 12-14 and 16-18 the three tensor rows. Slots 3, 7, 11, 15 and 19 stay zero, as
		// does the whole background entry 0.
		float[] ellipsoidFloatArray = new float[5 * 4 * nSortedEllipsoids];
		ellipsoids = new QuickEllipsoid[nSortedEllipsoids];
		for (int i = 1; i < nSortedEllipsoids; i++) {
			int index = 4 * 5 * i;
			QuickEllipsoid e = sortedEllipsoids.get(i);
			/* Get ellipsoid center and push. */
			ellipsoids[i] = e;
			double[] centre = e.getCentre();
			float[] data = toFloats(centre);
			System.arraycopy(data, 0, ellipsoidFloatArray, index + 0, 3);
			double[] radii = e.getRadii();
			double[][] rotation = e.getRotation();
			// Half-extent along image axis i: the norm of rotation row i scaled by the radii. With
			// radii (3, 2, 1) and the identity rotation, this gives 3, 2 and 1.
			ellipsoidFloatArray[index + 4] = (float) weightedLength(rotation[0], radii);
			ellipsoidFloatArray[index + 5] = (float) weightedLength(rotation[1], radii);
			ellipsoidFloatArray[index + 6] = (float) weightedLength(rotation[2], radii);
			double[][] tensor = e.getEllipsoidTensor();
			data = toFloats(tensor[0]);
			System.arraycopy(data, 0, ellipsoidFloatArray, index + 8, 3);
			data = toFloats(tensor[1]);
			System.arraycopy(data, 0, ellipsoidFloatArray, index + 12, 3);
			data = toFloats(tensor[2]);
			System.arraycopy(data, 0, ellipsoidFloatArray, index + 16, 3);
		}
		System.out.println("Created array of sorted ellipsoids");
		// One label per voxel, rounded up to a multiple of 32; a 10 x 10 x 10 stack gives 1024
		// entries, all starting at 0 (background).
		labels = new int[OpenClSupport.roundUpToMultipleOf32(width * height * depth)];
		final Pointer ellipsoidFloatPointer = Pointer.to(ellipsoidFloatArray);
		final Pointer labelsPointer = Pointer.to(labels);
		// Filling runs on the first device and first queue only, with all ellipsoids uploaded in
		// one read-only buffer.
		cl_mem ellipsoids_Buffer = CL.clCreateBuffer(contexts[0], CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_ONLY, Sizeof.cl_float * ellipsoidFloatArray.length, ellipsoidFloatPointer, null);
		cl_mem labels_Buffer = CL.clCreateBuffer(contexts[0], CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_WRITE, Sizeof.cl_int * labels.length, labelsPointer, null);
		// Arguments 7-12 stay the same for every ellipsoid; arguments 0-6 are set per ellipsoid in
		// the loop below.
		CL.clSetKernelArg(fillKernels[0], 7, Sizeof.cl_int, Pointer.to(new int[] { width }));
		CL.clSetKernelArg(fillKernels[0], 8, Sizeof.cl_int, Pointer.to(new int[] { height }));
		CL.clSetKernelArg(fillKernels[0], 9, Sizeof.cl_int, Pointer.to(new int[] { depth }));
		CL.clSetKernelArg(fillKernels[0], 10, Sizeof.cl_mem, Pointer.to(ellipsoids_Buffer));
		CL.clSetKernelArg(fillKernels[0], 11, Sizeof.cl_mem, Pointer.to(inputImageBuffer));
		CL.clSetKernelArg(fillKernels[0], 12, Sizeof.cl_mem, Pointer.to(labels_Buffer));

		// Ellipsoids are enqueued in descending volume order, each waiting on the previous fill
		// event, so the fills run one after another. The host blocks after every 256 of them.
		final int fillBatchSize = 256;
		// The count includes the background slot; 600 ellipsoids give 601 slots, which is 3
		// batches.
		int fillBatchCount = (int) Math.ceil((double) nSortedEllipsoids / fillBatchSize);
		System.out.println("Enqueuing " + fillBatchCount + " batches of " + fillBatchSize + " ellipsoids for filling");
		long filling_start = System.nanoTime();
		cl_event previousBatchStartEvent_nonreusable = new cl_event();
		/* Enqueue fill events then read out the labels buffer */
		CL.clEnqueueMarkerWithWaitList(queues[0], 0, null, previousBatchStartEvent_nonreusable);
		for (int i = 1; i < nSortedEllipsoids; i += fillBatchSize) {
			cl_event previousEllipsoidEvent_nonreusable = null, nextEllipsoidEvent;
			for (int j = i; j < Math.min(i + fillBatchSize, nSortedEllipsoids); j++) {
				nextEllipsoidEvent = new cl_event();
				// The first kernel of a batch waits on the batch-start event; every later one
				// waits on the kernel just before it.
				cl_event[] previousEllipsoidEventArray = j == i ? new cl_event[] { previousBatchStartEvent_nonreusable } : new cl_event[] { previousEllipsoidEvent_nonreusable };
				final int index = 4 * 5 * j;
				final double cX = ellipsoidFloatArray[index];
				final double cY = ellipsoidFloatArray[index + 1];
				final double cZ = ellipsoidFloatArray[index + 2];
				final double lX = ellipsoidFloatArray[index + 4];
				final double lY = ellipsoidFloatArray[index + 5];
				final double lZ = ellipsoidFloatArray[index + 6];
				// Bounding box of the ellipsoid, clamped to the stack. With centre x = 10 and
				// half-extent 3, offsetX is 6 and partWidth is 8, covering x from 6 to 13.
				final int offsetX = Math.max((int) (cX - lX - 1), 0);
				final int offsetY = Math.max((int) (cY - lY - 1), 0);
				final int offsetZ = Math.max((int) (cZ - lZ - 1), 0);
				final int partWidth = Math.min((int) (2 * lX + 2), width - offsetX);
				final int partHeight = Math.min((int) (2 * lY + 2), height - offsetY);
				final int partDepth = Math.min((int) (2 * lZ + 2), depth - offsetZ);
				long localWorkSize = 32L;
				// One work item per box voxel, rounded up to the local size of 32; an 8 x 6 x 4
				// box gives 192 items.
				long partGlobalWorkSize = OpenClSupport.roundUpToMultipleOf32(partWidth * partHeight * partDepth);
				CL.clSetKernelArg(fillKernels[0], 0, Sizeof.cl_int, Pointer.to(new int[] { j }));
				CL.clSetKernelArg(fillKernels[0], 1, Sizeof.cl_int, Pointer.to(new int[] { offsetX }));
				CL.clSetKernelArg(fillKernels[0], 2, Sizeof.cl_int, Pointer.to(new int[] { offsetY }));
				CL.clSetKernelArg(fillKernels[0], 3, Sizeof.cl_int, Pointer.to(new int[] { offsetZ }));
				CL.clSetKernelArg(fillKernels[0], 4, Sizeof.cl_int, Pointer.to(new int[] { partWidth }));
				CL.clSetKernelArg(fillKernels[0], 5, Sizeof.cl_int, Pointer.to(new int[] { partHeight }));
				CL.clSetKernelArg(fillKernels[0], 6, Sizeof.cl_int, Pointer.to(new int[] { partDepth }));
				CL.clEnqueueNDRangeKernel(queues[0], fillKernels[0], 1, null, new long[] { partGlobalWorkSize }, new long[] { localWorkSize }, 1, previousEllipsoidEventArray, nextEllipsoidEvent);
				// The previous event can be released once it has been passed in the wait list of
				// the next enqueue.
				if (previousEllipsoidEvent_nonreusable != null) CL.clReleaseEvent(previousEllipsoidEvent_nonreusable);
				previousEllipsoidEvent_nonreusable = nextEllipsoidEvent;
			}
			/* Wait for the last fill of this batch before starting the next batch */
			CL.clWaitForEvents(1, new cl_event[] { previousEllipsoidEvent_nonreusable });
			CL.clReleaseEvent(previousBatchStartEvent_nonreusable);
			previousBatchStartEvent_nonreusable = previousEllipsoidEvent_nonreusable;
		}
		// Blocking read, so labels holds the final values when this returns.
		CL.clEnqueueReadBuffer(queues[0], labels_Buffer, true, 0, Sizeof.cl_int * labels.length, labelsPointer, 0, null, null);
		CL.clReleaseEvent(previousBatchStartEvent_nonreusable);
		long filling_end = System.nanoTime();
		// The per-ellipsoid time divides by nSortedEllipsoids, which includes the background slot.
		System.out.println("Host-enqueued ellipsoid filling done in " + (int) ((filling_end - filling_start) / 1E06) + " ms (" + (int) ((filling_end - filling_start) / (nSortedEllipsoids * 1000.0)) + " \u00B5s per ellipsoid)");

		System.out.println("Complete. Cleaning up device buffers...");
		// Releases the image buffer kept from the fitting phase, along with the two fill buffers.
		OpenClSupport.releaseMemObjects(inputImageBuffer, new cl_mem[] { ellipsoids_Buffer }, new cl_mem[] { labels_Buffer });
		long t_end = System.nanoTime();
		double totalTime = (t_end - t_start) / 1000000.0;
		System.out.println("Finished in " + (int) totalTime + " ms using " + numQueues + " threads over " + numDevices + " devices (" + (int) (totalTime / nSortedEllipsoids) + " ms per ellipsoid)");
	}

	/**
	 * Launches the reset kernel (one item per channel), then the contains kernel over the hash
	 * table, then reads the contact counts with a blocking read. A channel counts as active if its
	 * count is positive and bit 0 of its host flag is set; that flag copy is whatever checkVolume
	 * or checkStatus last read back.
	 */
	private static int countActive(int index, cl_mem contactCounts_buffer, Pointer contactCounts_Pointer, int[] contactCounts, long hash_global_work_size, short[] ellipsoidFlags) {
		CL.clEnqueueNDRangeKernel(queues[index], resetKernels[index], 1, null, workGroupSize, new long[] { 1 }, 0, null, null);
		CL.clEnqueueNDRangeKernel(queues[index], containsKernels[index], 1, null, new long[] { hash_global_work_size }, new long[] { 32 }, 0, null, null);
		CL.clEnqueueReadBuffer(queues[index], contactCounts_buffer, true, 0, Sizeof.cl_int * multiplexCount, contactCounts_Pointer, 0, null, null);
		int activeCount = 0;
		for (int i = 0; i < multiplexCount; i++)
			if (contactCounts[i] > 0 && (ellipsoidFlags[i] & 1) != 0) activeCount++;
		return activeCount;
	}

	static void dilateUntilDone(int queueIndex, cl_mem contactCounts_buffer, Pointer contactCounts_Pointer, int[] contactCounts, long hash_global_work_size, short[] ellipsoidFlags) {
		// Each pass enqueues one dilation and then counts active channels, which blocks on the
		// read. The loop stops once all multiplexCount channels are active, or after 1000 passes.
		int maxIterations = 1000;
		int iteration = 0, activeCount = 0;
		CL.clSetKernelArg(dilateKernels[queueIndex], 0, Sizeof.cl_float * 4L, Pointer.to(new float[] { 0, 1, 1, 0 }));
		// Dilate until every channel is active or the iteration limit is reached
		while (activeCount < multiplexCount && iteration < maxIterations) {
			CL.clEnqueueNDRangeKernel(queues[queueIndex], dilateKernels[queueIndex], 1, null, workGroupSize, workGroupSize, 0, null, null);
			activeCount = countActive(queueIndex, contactCounts_buffer, contactCounts_Pointer, contactCounts, hash_global_work_size, ellipsoidFlags);
			iteration++;
		}
	}

	/*
	 * Contracts until no ellipsoid is active any more (at most 50 times), then contracts once more.
	 */
	static void contract(int queueIndex, cl_mem contactCounts_buffer, Pointer contactCounts_Pointer, int[] contactCounts, long hash_global_work_size, float[] contract, short[] ellipsoidFlags) {
		// contract holds four floats passed as kernel argument 0. If the first count is already 0,
		// nothing is enqueued, including the final extra contraction.
		int activeCount;
		// Initial count, check if we need to do anything, if not abort
		activeCount = countActive(queueIndex, contactCounts_buffer, contactCounts_Pointer, contactCounts, hash_global_work_size, ellipsoidFlags);
		if (activeCount == 0) return;
		int maxIterations = 50;
		int iteration = 0;
		CL.clSetKernelArg(contractKernels[queueIndex], 0, Sizeof.cl_float * 4L, Pointer.to(contract));
		while (activeCount > 0 && iteration < maxIterations) {
			CL.clEnqueueNDRangeKernel(queues[queueIndex], contractKernels[queueIndex], 1, null, workGroupSize, workGroupSize, 0, null, null);
			activeCount = countActive(queueIndex, contactCounts_buffer, contactCounts_Pointer, contactCounts, hash_global_work_size, ellipsoidFlags);
			iteration++;
		}
		// One more contraction after the loop
		CL.clEnqueueNDRangeKernel(queues[queueIndex], contractKernels[queueIndex], 1, null, workGroupSize, workGroupSize, 0, null, null);
	}

	/* Dilates until all ellipsoids with the first flag bit set are active (at most 50 times). */
	static void dilate(int queueIndex, cl_mem contactCounts_buffer, Pointer contactCounts_Pointer, int[] contactCounts, long hash_global_work_size, float[] dilate, short[] ellipsoidFlags) {
		// Returns early when every channel is already active, or when no channel has flag bit 0
		// set. Otherwise the target is the number of flagged channels; with 32 channels and 20
		// flagged, it stops at 20 active or after 50 passes.
		int activeCount = countActive(queueIndex, contactCounts_buffer, contactCounts_Pointer, contactCounts, hash_global_work_size, ellipsoidFlags);
		if (activeCount == multiplexCount) return;
		int initialUnburnt = 0;
		for (int i = 0; i < multiplexCount; i++)
			if ((ellipsoidFlags[i] & 1) != 0) initialUnburnt++;
		if (initialUnburnt == 0) return;
		int maxIterations = 50;
		int iteration = 0;
		CL.clSetKernelArg(dilateKernels[queueIndex], 0, Sizeof.cl_float * 4L, Pointer.to(dilate));
		while (activeCount < initialUnburnt && iteration < maxIterations) {
			CL.clEnqueueNDRangeKernel(queues[queueIndex], dilateKernels[queueIndex], 1, null, workGroupSize, workGroupSize, 0, null, null);
			activeCount = countActive(queueIndex, contactCounts_buffer, contactCounts_Pointer, contactCounts, hash_global_work_size, ellipsoidFlags);
			iteration++;
		}
	}

	/* Stochastic optimisation step on axes 2 and 3. */
	static void wiggle(int index) {
		// a and b lie in [-0.1, 0.1), so 1 - a^2 - b^2 is at least 0.98 and c is the component
		// that makes each vector unit length. axis2 stays close to x and axis3 close to z; for
		// example, a = 0.1 and b = 0 give c of about 0.995.
		double a = randomPerturbation();
		double b = randomPerturbation();
		double c = Math.sqrt(1 - a * a - b * b);
		float[] axis2 = { (float) c, (float) a, (float) b, 0.0f };
		a = randomPerturbation();
		b = randomPerturbation();
		c = Math.sqrt(1 - a * a - b * b);
		float[] axis3 = { (float) a, (float) b, (float) c, 0.0f };
		CL.clSetKernelArg(wiggleKernels[index], 0, Sizeof.cl_float * 4L, Pointer.to(axis2));
		CL.clSetKernelArg(wiggleKernels[index], 1, Sizeof.cl_float * 4L, Pointer.to(axis3));
		CL.clEnqueueNDRangeKernel(queues[index], wiggleKernels[index], 1, null, workGroupSize, workGroupSize, 0, null, null);
	}

	/* Enqueues the bump kernel. */
	static void bump(int index) {
		// Only enqueues; bump and turn launches are not waited on here, and the default in-order
		// queue keeps them in sequence with later reads.
		CL.clEnqueueNDRangeKernel(queues[index], bumpKernels[index], 1, null, workGroupSize, workGroupSize, 0, null, null);
	}

	/* Enqueues the turn kernel. */
	static void turn(int index) {
		CL.clEnqueueNDRangeKernel(queues[index], turnKernels[index], 1, null, workGroupSize, workGroupSize, 0, null, null);
	}

	/* Random unit vector along one of the three coordinate axes. */
	static float[] randomAxis() {
		// Each of the three axes is chosen with probability 1/3, split on where one uniform draw
		// falls.
		float[] axis = { 0, 0, 0, 0 };
		double R = Math.random();
		if (R < 1 / 3.0) axis[0] = 1;
		else if (R >= 2 / 3.0) axis[2] = 1;
		else axis[1] = 1;
		return axis;
	}

	private static double randomPerturbation() {
		// Uniform in [-0.1, 0.1).
		return Math.random() * 0.2 - 0.1;
	}

	/**
	 * Get the Euclidean norm of given vector, weighted by given scaling.
	 */
	private static double weightedLength(double[] col, double[] scaling) {
		// Example: col (0.6, 0.8, 0) with scaling (5, 10, 1) gives (3, 8, 0), whose length is
		// sqrt(73), about 8.54.
		double a = col[0] * scaling[0];
		double b = col[1] * scaling[1];
		double c = col[2] * scaling[2];
		return Math.sqrt(a * a + b * b + c * c);
	}

	static void checkVolume(int index, cl_mem[] flags_buffer, Pointer[] flags_Pointer) {
		// Blocking read of 2 bytes per channel into the host flag row that flags_Pointer wraps,
		// refreshing the flags that countActive and checkStatus test.
		CL.clEnqueueNDRangeKernel(queues[index], volumeCheckKernels[index], 1, null, workGroupSize, workGroupSize, 0, null, null);
		CL.clEnqueueReadBuffer(queues[index], flags_buffer[index], true, 0, 2L * multiplexCount, flags_Pointer[index], 0, null, null);
	}

	private static float[] toFloats(double[] col) {
		final int n = col.length;
		final float[] data = new float[n];
		for (int i = 0; i < n; i++) {
			data[i] = (float) col[i];
		}
		return data;
	}

	/**
	 * @return true if any entry of the current batch has its lowest bit set
	 */
	static boolean checkStatus(int index, cl_mem[] flags_buffer, Pointer[] flags_Pointer, short[][] ellipsoidFlags) {
		boolean keepRunning = false;
		// Runs the status check kernel, then reads back the flags with a blocking read, so the
		// loop below sees this pass's device flags.
		CL.clEnqueueNDRangeKernel(queues[index], statusCheckKernels[index], 1, null, workGroupSize, workGroupSize, 0, null, null);
		CL.clEnqueueReadBuffer(queues[index], flags_buffer[index], true, 0, 2L * multiplexCount, flags_Pointer[index], 0, null, null);
		short[] flags = ellipsoidFlags[index];
		for (int i = 0; i < multiplexCount; i++) {
			if ((flags[i] & 1) != 0) {
				keepRunning = true;
				break;
			}
		}
		return keepRunning;
	}

	/**
	 * Sets the flag only; computeEllipsoidFactor clears it again at the start of every run.
	 */
	static void abort() {
		aborted = true;
	}

	@Override
	public final void release() {
		// Objects are released in dependency order: kernels, queues, programs and contexts, then
		// devices. Clearing instance makes the next getInstance build everything again.
		if (instance == null) return;
		final int nContexts = contexts.length;
		final int nQueues = queues.length;
		OpenClSupport.releaseKernels(removeGapsKernels, raytraceKernels, containsKernels, distancesKernels, initKernels, dilateKernels, contractKernels, wiggleKernels, bumpKernels, turnKernels, volumeCheckKernels, statusCheckKernels, fillKernels, resetKernels);
		for (int i = 0; i < nQueues; i++) {
			CL.clReleaseCommandQueue(queues[i]);
			queues[i] = null;
		}
		for (int i = 0; i < nContexts; i++) {
			CL.clReleaseProgram(rayPrograms[i]);
			rayPrograms[i] = null;
			CL.clReleaseProgram(ellipsoidPrograms[i]);
			ellipsoidPrograms[i] = null;
			CL.clReleaseContext(contexts[i]);
			contexts[i] = null;
		}
		for (cl_device_id[] id : devices) {
			for (cl_device_id x : id) {
				CL.clReleaseDevice(x);
			}
		}
		devices = null;
		labels = null;
		ellipsoids = null;
		instance = null;
	}
}
