/*
 * Runs an iterative 3D skeletonization of an ImageJ stack on one OpenCL device. The constructor
 * takes the device and platform from GpuDeviceFinder and builds a context, an in-order command
 * queue, a program and three kernels, all held in static fields. skeletonize uploads the stack,
 * repeats kernel sweeps until a device-side counter reports no changes, and reads the bytes back.
 * release frees the OpenCL objects. If setup fails, device stays null, so skeletonize refuses to
 * run and the next getInstance tries setup again.
 */
package org.drasalio.plus;

import ij.ImagePlus;

import java.io.IOException;
import java.util.ArrayList;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;
import org.jocl.cl_queue_properties;

class OpenClSkeletonizer implements Releasable
{

	private static cl_device_id device;

	private static cl_context context;
	private static cl_command_queue queue;
	private static cl_program program;

	private static cl_kernel firstPassKernel;
	private static cl_kernel secondPassKernel;
	private static cl_kernel resetCounterKernel;

	//Singleton design pattern, lazy initialisation
	private static volatile OpenClSkeletonizer instance;

	public OpenClSkeletonizer() {
		try {
			// With exceptions enabled, every failing CL call throws, so any setup error lands in
			// the catch below.
			CL.setExceptionsEnabled(true);
			GpuDeviceFinder.getInstance();
			device = GpuDeviceFinder.getDevice();
			GpuDeviceFinder.getInstance();
			String deviceName = GpuDeviceFinder.getDeviceName();

			// This check runs before any OpenCL object is created, so no context is built without
			// a device.
			if (device==null) {
				throw new IOException("No CL devices available");
			}

			//Create device-specific OpenCL resources
			context = new cl_context();
			program = new cl_program();
			queue = new cl_command_queue();

			//Create the OpenCL context for the available device
			cl_context_properties cprops = new cl_context_properties();
			GpuDeviceFinder.getInstance();
			cl_platform_id platform = GpuDeviceFinder.getPlatform();
			cprops.addProperty(CL.CL_CONTEXT_PLATFORM, platform);
			System.out.println("Initialising context, queues and kernels for "+deviceName);
			context = CL.clCreateContext(cprops, 1, new cl_device_id[]{device}, null, null, null);

			//Create a program from the kernel source code
			program = CL.clCreateProgramWithSource(context, 1, new String[]{OpenClSupport.decryptResource("")}, null, null);

			// This only prints a notice; the build below is the same for every vendor.
			if (deviceName.contains("Intel")||OpenClSupport.getPlatformName(platform).contains("Intel")) System.out.println("Please be patient while the Intel compiler optimises the build for the first run.");
			//Build the program
			CL.clBuildProgram(program, 0, null, "", null, null);

			cl_queue_properties properties = new cl_queue_properties();
			queue = CL.clCreateCommandQueueWithProperties(context, device, properties, null);

			//Create the kernels
			firstPassKernel = CL.clCreateKernel(program, "first_pass_kernel", null);
			secondPassKernel = CL.clCreateKernel(program, "second_pass_kernel", null);
			resetCounterKernel = CL.clCreateKernel(program, "reset_counter_kernel", null);

			CL.clFinish(queue);

		}catch (Exception e) {
			// Clearing device is what marks the failure. getInstance still assigns the new object
			// to instance after this runs, but the null device makes skeletonize throw and makes
			// the next getInstance rebuild.
			System.out.println("Something went wrong when intialising Skeletonize3D+: " + e.getMessage());
			device = null;
			instance = null;
		}
	}

	static OpenClSkeletonizer getInstance()
	{
		if (device==null) {
			instance = null;
		}
		if (instance==null) {
			synchronized(OpenClSkeletonizer.class){
				if (instance==null) {
					System.out.println("Starting Skeletonize 3D+...");
					instance = new OpenClSkeletonizer();
				}
			}
		}
		return instance;
	}

	static OpenClSkeletonizer getExistingInstance() {
		return instance;
	}

	final byte[] skeletonize(ImagePlus imp)
	{

		if (OpenClSkeletonizer.device==null) {
			throw new IllegalStateException("No OpenCL resources available to Skeletonize3D run() method");
		}

		long start = System.nanoTime();

		final int w = imp.getWidth();
		final int h = imp.getHeight();
		final int d = imp.getImageStackSize();

		int size = w * h * d;

		final double rootSize = 3.0;

		// The grid is split into 3x3x3 blocks for the second pass. For example, a 100x100x10 stack
		// gives cx=34, cy=34, cz=4 and csize=4624 before rounding.
		int cx = (int) Math.ceil(w / rootSize);
		int cy = (int) Math.ceil(h / rootSize);
		int cz = (int) Math.ceil(d / rootSize);
		int csize = cx*cy*cz;

		cl_mem imageBuffer = OpenClSupport.createInputBuffer(imp,  context, queue, CL.CL_MEM_READ_WRITE);
		cl_mem arrayCounter = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_READ_ONLY, Sizeof.cl_int, null, null);

		// Arguments that stay fixed for the run are set once here. Index 3 of the first pass and
		// indices 6 to 8 of the second pass are rewritten inside the loop before each launch.
		try {
			CL.clSetKernelArg(firstPassKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{w}));
			CL.clSetKernelArg(firstPassKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{h}));
			CL.clSetKernelArg(firstPassKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{d}));
			CL.clSetKernelArg(firstPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{1})); //Change later in loop
			CL.clSetKernelArg(firstPassKernel, 4, Sizeof.cl_mem, Pointer.to(imageBuffer));

			CL.clSetKernelArg(secondPassKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{w}));
			CL.clSetKernelArg(secondPassKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{h}));
			CL.clSetKernelArg(secondPassKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{d}));
			CL.clSetKernelArg(secondPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{cx}));
			CL.clSetKernelArg(secondPassKernel, 4, Sizeof.cl_int, Pointer.to(new int[]{cy}));
			CL.clSetKernelArg(secondPassKernel, 5, Sizeof.cl_int, Pointer.to(new int[]{cz}));
			CL.clSetKernelArg(secondPassKernel, 9, Sizeof.cl_mem, Pointer.to(arrayCounter));
			CL.clSetKernelArg(secondPassKernel, 10, Sizeof.cl_mem, Pointer.to(imageBuffer));

			long[] local = new long[]{32};
			// Both global sizes go through roundUpToMultipleOf32 so that they line up with the
			// local work size of 32.
			long[] firstPassGlobalSize = new long[]{OpenClSupport.roundUpToMultipleOf32(size)};

			long[] secondPassGlobalSize = new long[]{OpenClSupport.roundUpToMultipleOf32(csize)};

			// The counter starts at 1 so that the loop body runs at least once.
			long changeCounter = 1;

			long[] counter = new long[1];

			ArrayList<Long> compareCount = new ArrayList<>();

			// Each round launches the reset kernel once, then, for each s from 1 to 6, one
			// first-pass launch over all voxels and 27 second-pass launches, one per block offset.
			// That makes 169 launches per round, and the in-order queue runs them in enqueue
			// order.
			while(changeCounter>0){
				long sub_start = System.nanoTime();
				CL.clSetKernelArg(resetCounterKernel, 0, Sizeof.cl_mem, Pointer.to(arrayCounter));
				// A single work item is enough to clear the one int counter before the round.
				CL.clEnqueueNDRangeKernel(queue, resetCounterKernel, 1, null, new long[]{1}, new long[]{1}, 0, null, null);

				for(int s = 1; s <= 6; s++) {
					CL.clSetKernelArg(firstPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{s}));
					CL.clEnqueueNDRangeKernel(queue, firstPassKernel, 1, null, firstPassGlobalSize, local, 0, null, null);

					//Run a subcycle over the 3x3x3 sub-block offsets
					for (int iz = 0; iz < 3; iz++) {
						CL.clSetKernelArg(secondPassKernel, 8, Sizeof.cl_int, Pointer.to(new int[]{iz}));
						for (int iy = 0; iy < 3; iy++) {
							CL.clSetKernelArg(secondPassKernel, 7, Sizeof.cl_int, Pointer.to(new int[]{iy}));
							for (int ix = 0; ix < 3; ix++) {
								CL.clSetKernelArg(secondPassKernel, 6, Sizeof.cl_int, Pointer.to(new int[]{ix}));
								CL.clEnqueueNDRangeKernel(queue, secondPassKernel, 1, null, secondPassGlobalSize, local, 0, null, null);
							}
						}
					}
				}

				//Read the pixel count from the device
				CL.clEnqueueReadBuffer(queue, arrayCounter, true, 0, Sizeof.cl_int, Pointer.to(counter),0, null, null);
				// The blocking read waits for every launch of this round, so the count covers the
				// whole round; a zero ends the loop.
				changeCounter = counter[0];

				//Check whether the last 5 counter values are all the same
				//If they are, the processing is stuck in a loop and fails
				compareCount.add(counter[0]);

				boolean deadlockDetected = true;

				int compareCountSize = compareCount.size();

				if (compareCountSize<5) deadlockDetected = false;

				else {
					// This walks back from the newest count and compares it with the four before
					// it. For example, counts 120, 40, 7, 7, 7, 7, 7 throw on the seventh round. A
					// zero never repeats here, because the first zero exits the loop.
					long sample = compareCount.get(compareCountSize-1);
					for(int i = 2; i<=5; i++){
						long check = compareCount.get(compareCountSize-i);
						if (check!=sample) {
							deadlockDetected = false;
							break;
						}
						sample = check;
					}
				}

				// The exception carries this skeletonizer for the caller, and the finally block
				// still frees both buffers.
				if(deadlockDetected) throw new IntelBugException(this, "Detected Intel on Windows bug. Please report it to the DrasaLio team");

				long sub_end = System.nanoTime();
				System.out.println(counter[0]+" pixels changed in "+(sub_end-sub_start)/1000000+"");
			}

			byte[] resultImage = new byte[size];
			// Reads size bytes, one per voxel, and blocks until the copy is done.
			CL.clEnqueueReadBuffer(queue, imageBuffer, true, 0, Sizeof.cl_uchar * size, Pointer.to(resultImage), 0, null, null);

			long end = System.nanoTime();
			System.out.println(imp.getTitle() + " skeletonized in " + (end-start)/1000000 + "");

			return resultImage;
		} finally {
			// This runs on return and on any exception, so both per-call buffers are released on
			// every exit path.
			CL.clReleaseMemObject(imageBuffer);
			CL.clReleaseMemObject(arrayCounter);
		}
	}


	@Override
	public final void release() {
		// Returns early when no instance is set. Afterwards device is null, so getInstance builds
		// fresh OpenCL objects.
		if (OpenClSkeletonizer.instance==null) return;
		//Free kernel resources
		CL.clReleaseKernel(firstPassKernel);
		CL.clReleaseKernel(secondPassKernel);
		CL.clReleaseKernel(resetCounterKernel);

		CL.clReleaseCommandQueue(queue);
		queue = null;

		//Free program resources
		CL.clReleaseProgram(program);
		program = null;

		//Free context resources
		CL.clReleaseContext(context);
		context = null;

		//Release device resources
		CL.clReleaseDevice(device);
		device = null;

		instance = null;
	}
}
