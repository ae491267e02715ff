package org.drasalio.plus;

import ij.ImagePlus;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;
import org.jocl.cl_queue_properties;

/**
 * <p>Calculates the distance ridge (DR) of the input binary 3D ImagePlus.</p>
 */
public class RidgePoint implements DrasaLioPlusSingleton {//TODO due to imagePlusToDeviceBuffer etc. still need to figure out shutting down the RidgePoint instance on CT_Segmentation
	// For singleton Utilities class design pattern - only one instance of this class should
	// ever exist. Retrieve the active instance using static getter method
	private static volatile RidgePoint instance = null;

	// Fields for passing the OpenCL device, context and command queue parameters
	// references among classes
	private static cl_device_id device;
	private static cl_context context;
	private static cl_command_queue commandQueue;
	private static cl_program program;

	// Kernels
	private static cl_kernel edt_kernel;
	private static cl_kernel sqrt_kernel;
	private static cl_kernel minmax_kernel;
	private static cl_kernel subtract_kernel;
	private static cl_kernel b2i_kernel;

	//GETTERS
	static RidgePoint getInstance() {
		if (device == null) {//TODO improve design to ensure all conditions work properly
			instance = null;
		}

		// if unchanged
		if (instance == null) {
			// if getInstance() is called from another thread, the new thread must wait while someone else
			// (presumably this thread) is using the synchronized stuff.
			synchronized (RidgePoint.class) {
				// if still unchanged after a thread got the lock
				if (instance == null) {
					System.out.println("Instantiating a " +
							"new RidgePoint instance");
					instance = new RidgePoint();
				}
				else {
					System.out.println("Reusing existing " +
							"RidgePoint instance");
				}
			}
		}
		return instance;
	}

	// In case someone else needs to retrieve/copy information about the instance
	public static RidgePoint getActiveInstance() {
		return instance;
	}

	// constructor throws no exceptions but initialize method does
	public RidgePoint() {
		try {
			initialize();
		} catch (Exception e) {
			System.out.println("Something went wrong (" +
					e.getMessage() + ") when intialising RidgePoint.");
			device = null;
			instance = null;
		}
	}

	// Create a single precision floating point image where the voxels corresponding to the
	// medial ridge have a value > 0
   /** PHASE 1 - 3D Euclidean Distance Transform (EDT)
    * The 3D EDT is calculated by applying the 1D EDT along each dimension.
    *
    * PHASE 2 - Calculate square root of all voxels to recover real Euclidean distances
    *
    * PHASE 3 - Subtract the local averaged maximum and minimum distances, recovering
    * the ridge
    */
	static float[] distanceRidgeFilter(ImagePlus imp) {

		// Don't allow multiple clients to use resources until execution is complete
		if (!Regulator.tryLock()) {
			return null; // just return
		}

		// Safety checks to make sure resources are available
		if (device == null) {
			Regulator.unlock();
			throw new IllegalStateException(
					"No OpenCL resources available to RidgePoint run() method");
		}
		System.out.println("Distance ridge filter started...");
		long startTime = System.nanoTime();

		// Set up reference variables for OpenCL memory buffers
		cl_mem src_mem_obj = null;
		cl_mem mem_obj_a = null;
		cl_mem mem_obj_b = null;
		cl_mem mem_obj_c = null;

		// Set up other useful reference variables
		int width = imp.getWidth();
		int height = imp.getHeight();
		int depth = imp.getImageStackSize();
		int length = width * height * depth;

		long[] globalWorkSize = new long[]{Utilities.smallestMultipleToFit(
				32, length)};
		long[] localWorkSize = new long[]{32};
		long[] globalEDTWorkSize = new long[]{height, depth};
		long[] localEDTWorkSize = new long[]{1, 1};


		try {
// Creating device memory object and storing input data
			src_mem_obj = Utilities.imagePlusToDeviceBuffer(
					imp, context, commandQueue, CL.CL_MEM_READ_ONLY);

			// For storing intermediate results from the EDT algorithm
			mem_obj_a = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE,
					(long) Sizeof.cl_int * length, null, null);
			// For storing the result after the square root transform is applied
			mem_obj_b = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE,
					(long) Sizeof.cl_float * length, null, null);


			// Convert binary input to integers for the EDT
			CL.clSetKernelArg(b2i_kernel, 0, Sizeof.cl_int, Pointer.to(new int[]{length}));
			CL.clSetKernelArg(b2i_kernel, 1, Sizeof.cl_int, Pointer.to(new int[]{0}));
			CL.clSetKernelArg(b2i_kernel, 2, Sizeof.cl_mem, Pointer.to(src_mem_obj));
			CL.clSetKernelArg(b2i_kernel, 3, Sizeof.cl_mem, Pointer.to(mem_obj_a));
			CL.clEnqueueNDRangeKernel(commandQueue, b2i_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);
			CL.clFinish(commandQueue);
			// Release source buffer
			CL.clReleaseMemObject(src_mem_obj);
			src_mem_obj = null;


// Start the EDT calculations
			//3D - along each dimension
			CL.clSetKernelArg(edt_kernel, 0, Sizeof.cl_int, Pointer.to(
					new int[]{width}));
			CL.clSetKernelArg(edt_kernel, 1, Sizeof.cl_int, Pointer.to(
					new int[]{height}));
			CL.clSetKernelArg(edt_kernel, 2, Sizeof.cl_int, Pointer.to(
					new int[]{depth}));
			CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{0}));
			CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_int * (width + 2), null);
			CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_int * (width + 3), null);
			CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int * (width + 2), null);
			CL.clSetKernelArg(edt_kernel, 7, Sizeof.cl_mem, Pointer.to(mem_obj_a));

			CL.clSetKernelArg(sqrt_kernel, 0, Sizeof.cl_int, Pointer.to(
					new int[]{length}));
			CL.clSetKernelArg(sqrt_kernel, 1, Sizeof.cl_mem, Pointer.to(mem_obj_a));
			CL.clSetKernelArg(sqrt_kernel, 2, Sizeof.cl_mem, Pointer.to(mem_obj_b));

			CL.clSetKernelArg(minmax_kernel, 0, Sizeof.cl_int, Pointer.to(
					new int[]{width}));
			CL.clSetKernelArg(minmax_kernel, 1, Sizeof.cl_int, Pointer.to(
					new int[]{height}));
			CL.clSetKernelArg(minmax_kernel, 2, Sizeof.cl_int, Pointer.to(
					new int[]{depth}));

			// X AXIS
			// Parallel 1D EDT algorithm applied to lines parallel to the x axis
			CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null,
					globalEDTWorkSize, localEDTWorkSize, 0, null, null);

			// Y AXIS
			CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{1}));
			CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_int * (height + 2), null);
			CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_int * (height + 3), null);
			CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int * (height + 2), null);
			// Reprocess input buffer
			long[] globalEDTWorkSize2 = new long[]{width, depth};
			CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null,
					globalEDTWorkSize2, localEDTWorkSize, 0, null, null);

			// Z AXIS
			CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{2}));
			CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_int * (depth + 2), null);
			CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_int * (depth + 3), null);
			CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int * (depth + 2), null);
			// Reprocess input buffer
			long[] globalEDTWorkSize3 = new long[]{width, height};
			CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null,
					globalEDTWorkSize3, localEDTWorkSize, 0, null, null);

			// Calculate the square root of the squared Euclidean distances just calculated
			CL.clEnqueueNDRangeKernel(commandQueue, sqrt_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);
			CL.clFinish(commandQueue);


// Start post processing calculations to recover the DR
			// Release unused buffers
			CL.clReleaseMemObject(mem_obj_a);
			mem_obj_a = null;

			// Set up new buffers
			mem_obj_a = CL.clCreateBuffer(context,
					CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS, (long) Sizeof.cl_int * length, null, null);
			// Create an output buffer for storing final maximum and then minimum values
			// during processing and then difference image post-processing
			mem_obj_c = CL.clCreateBuffer(context,
					CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS, (long) Sizeof.cl_int * length, null, null);

			// Set up and enqueue kernels
			CL.clSetKernelArg(subtract_kernel, 0, Sizeof.cl_int, Pointer.to(
					new int[]{length}));
			CL.clSetKernelArg(subtract_kernel, 1, Sizeof.cl_mem, Pointer.to(mem_obj_b));
			CL.clSetKernelArg(subtract_kernel, 2, Sizeof.cl_mem, Pointer.to(mem_obj_c));

			CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{0}));
			CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(mem_obj_b));
			CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(mem_obj_a));
			CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);
			CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{1}));
			CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(mem_obj_a));//process mem_obj_a |
			CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(mem_obj_c));// pass it on
			CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);
			CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{1}));
			CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(mem_obj_b));//process mem_obj_b |
			CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(mem_obj_a));// pass it on
			CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);
			CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(
					new int[]{0}));
			CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(mem_obj_a));//process mem_obj_a |
			CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(mem_obj_b));// pass it on
			CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);

			// Subtract the local minimum from the local maximum, revealing the distance ridge
			CL.clEnqueueNDRangeKernel(commandQueue, subtract_kernel, 1, null,
					globalWorkSize, localWorkSize, 0, null, null);

			// Send result to host
			float[] ridge_result = new float[length]; // for saving the distance ridge.
			CL.clEnqueueReadBuffer(commandQueue, mem_obj_b, CL.CL_TRUE,
					0, (long) Sizeof.cl_float * length, Pointer.to(ridge_result), 0, null, null);


// Pass the result of the distance ridge transform to host
			long endTime = System.nanoTime();
	      System.out.println("Medial ridge complete in " + (int) ((endTime - startTime) / Math.pow(10, 6)) + "");
			return ridge_result;
		} finally {
			if (src_mem_obj != null) CL.clReleaseMemObject(src_mem_obj);
			if (mem_obj_a != null) CL.clReleaseMemObject(mem_obj_a);
			if (mem_obj_b != null) CL.clReleaseMemObject(mem_obj_b);
			if (mem_obj_c != null) CL.clReleaseMemObject(mem_obj_c);
			Regulator.unlock(); // OpenCL is done for now, so other clients can use
		}
	}

	private static void initialize() throws IOException {
		// Allow for more verbose exception-handling when using JOCL
		CL.setExceptionsEnabled(true);

		// Initialise with preferences handled by the RidgePointSettings class
		RidgePointSettings.getInstance();
		device = RidgePointSettings.getDevice();
		RidgePointSettings.getInstance();
		String deviceName = RidgePointSettings.getDeviceName();

		// Start here
		if (device == null) {
			throw new IOException("No CL devices available");
		}

		// Create a context for the selected device
		context = new cl_context(); // for use by OpenCL-enabled devices
		program = new cl_program();
		commandQueue = new cl_command_queue();
		cl_context_properties contextProperties = new cl_context_properties();
		RidgePointSettings.getInstance();
		contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM,
            RidgePointSettings.getPlatform());
		System.out.println("Initialising context, queues and kernels for "
				+ deviceName);
		context = CL.clCreateContext(
				contextProperties, 1, new cl_device_id[]{device},
				null, null, null);

		// Create program
		String[] programSource = {
				Utilities.readFile("")};
		program = CL.clCreateProgramWithSource(context,
				1, programSource, null, null);
		CL.clBuildProgram(program, 0, null, "", null, null);

		// Create command queue
		cl_queue_properties queueProperties = new cl_queue_properties();
		commandQueue = CL.clCreateCommandQueueWithProperties(
				context, device, queueProperties, null);

		// Create kernels for running on device
		edt_kernel = CL.clCreateKernel(program, "", null);
		sqrt_kernel = CL.clCreateKernel(program, "square_root", null);
		minmax_kernel = CL.clCreateKernel(program, "max_min", null);
		subtract_kernel = CL.clCreateKernel(program, "subtract", null);
		b2i_kernel = CL.clCreateKernel(program, "byte_to_int", null);
		CL.clFinish(commandQueue);
	}

	@Override
	public void shutdown() {

		System.out.println("Shutting down " +
				this.getClass().getSimpleName() + " instance");

		if (instance == null) {
			// Must be already cleared
			return;
		}

		/* Wipe out OpenCL resources so they aren't left trying to access garbage
		 * Based on order of instantiation and dependency on preceding resources
		 * */
		System.out.println("Clearing kernels...");
		CL.clReleaseKernel(edt_kernel);
		CL.clReleaseKernel(sqrt_kernel);
		CL.clReleaseKernel(minmax_kernel);
		CL.clReleaseKernel(subtract_kernel);
		CL.clReleaseKernel(b2i_kernel);
		edt_kernel = null;
		sqrt_kernel = null;
		minmax_kernel = null;
		subtract_kernel = null;
		b2i_kernel = null;
		System.out.println("Releasing command queue...");
		CL.clReleaseCommandQueue(commandQueue);
		commandQueue = null;
		System.out.println("Releasing program and context...");
		CL.clReleaseProgram(program);
		program = null;
		CL.clReleaseContext(context);
		context = null;
		System.out.println("Releasing device...");
		CL.clReleaseDevice(device);
		device = null;
		System.out.println("Setting instance to null...");
		instance = null; // now clear minty fresh on the next call to getInstance
	}
}
