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
import org.jocl.cl_platform_id;
import org.jocl.cl_program;
import org.jocl.cl_queue_properties;

public class Skeletonize3D implements DrasaLioPlusSingleton {
	private static cl_device_id device;
	private static cl_context context;
	private static cl_command_queue commandQueue;
	private static cl_program skeletonize_program;
	private static cl_kernel first_pass_kernel;
	private static cl_kernel second_pass_kernel;
	private static cl_kernel reset_counter_kernel;
	private static volatile Skeletonize3D instance;

	public Skeletonize3D() {
		try {
			initialize();
		} catch (final Exception e) {
			System.out.println(
				"Something went wrong (" + e.getMessage() + ") when intialising Skeletonize3D.");
			device = null;
			instance = null;
		}
	}

	/**
	 * Return the currently active Skeletonize3D instance
	 * If none exists, create one and return that
	 * @return the active Skeletonize3D instance
	 */
	static Skeletonize3D getInstance() {
		if (device == null) {
			instance = null;
		}
		if (instance == null) {

			// synchronized means that only one thread can execute the code within
			// at a time
			synchronized (Skeletonize3D.class) {

				// Note that the instance refernce must evaluated once more, in case
				// it was instantiated from another thread between the initial null
				// check
				// and the lock
				if (instance == null) {
					System.out.println("Instantiating a new Skeletonize3D instance");
					instance = new Skeletonize3D();
				}
				else {
					System.out.println("Reusing existing Skeletonize3D instance");
				}
			}
		}

		return instance;
	}

	/**
	 * Return the currently instantiated instance of Skeletonize3D.
	 * This is useful for shutdown hooks, since it will not instantiate a new
	 * instance of the singleton if it does not exist.
	 * @return An instance of Skeletonize3D, or null
	 */
	public static Skeletonize3D getActiveInstance() {
		return instance;
	}

	static byte[] skeletonize(final ImagePlus image) {

		if (!Regulator.tryLock()) {
			return null;
		}

		if (device == null) {
			Regulator.unlock();
			throw new IllegalStateException(
				"No OpenCL resources available to Skeletonize3D run() method");
		}
		final long startTime = System.nanoTime();

		// Save the image dimensions in a more readable form
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int depth = image.getImageStackSize();
		final int arraySize = width * height * depth;

		// Calculate the size of the grid for the second pass
		final int gridWidth = (int) Math.ceil(width / 3.0);
		final int gridHeight = (int) Math.ceil(height / 3.0);
		final int gridDepth = (int) Math.ceil(depth / 3.0);
		final int gridSize = gridWidth * gridHeight * gridDepth;

		cl_mem imageBuffer = null;
		cl_mem changes = null;
		try {
			// Create input and output memory buffers on the device
			imageBuffer =
				Utilities.imagePlusToDeviceBuffer(image, context, commandQueue,
					CL.CL_MEM_READ_WRITE);
			changes = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE |
				CL.CL_MEM_HOST_READ_ONLY, Sizeof.cl_int, null, null);

			// Create arguments for kernels
			final Pointer argWidth = Pointer.to(new int[] { width });
			final Pointer argHeight = Pointer.to(new int[] { height });
			final Pointer argDepth = Pointer.to(new int[] { depth });
			final Pointer argWidthGrid = Pointer.to(new int[] { gridWidth });
			final Pointer argHeightGrid = Pointer.to(new int[] { gridHeight });
			final Pointer argDepthGrid = Pointer.to(new int[] { gridDepth });

			// Set the first pass and second pass kernel arguments that do not
			// change across multiple iterations
			CL.clSetKernelArg(first_pass_kernel, 0, Sizeof.cl_int, argWidth);
			CL.clSetKernelArg(first_pass_kernel, 1, Sizeof.cl_int, argHeight);
			CL.clSetKernelArg(first_pass_kernel, 2, Sizeof.cl_int, argDepth);
			// Argument 3 is the thinning type, set here to 1 and updated inside the loop
			CL.clSetKernelArg(first_pass_kernel, 3, Sizeof.cl_int, Pointer.to(
				new int[] { 1 }));
			CL.clSetKernelArg(first_pass_kernel, 4, Sizeof.cl_mem, Pointer.to(
				imageBuffer));

			CL.clSetKernelArg(second_pass_kernel, 0, Sizeof.cl_int, argWidth);
			CL.clSetKernelArg(second_pass_kernel, 1, Sizeof.cl_int, argHeight);
			CL.clSetKernelArg(second_pass_kernel, 2, Sizeof.cl_int, argDepth);
			CL.clSetKernelArg(second_pass_kernel, 3, Sizeof.cl_int, argWidthGrid);
			CL.clSetKernelArg(second_pass_kernel, 4, Sizeof.cl_int, argHeightGrid);
			CL.clSetKernelArg(second_pass_kernel, 5, Sizeof.cl_int, argDepthGrid);
			// Arguments 6, 7 and 8 are offsets and will be set inside the loop
			CL.clSetKernelArg(second_pass_kernel, 9, Sizeof.cl_mem, Pointer.to(
				changes));
			CL.clSetKernelArg(second_pass_kernel, 10, Sizeof.cl_mem, Pointer.to(
				imageBuffer));

			// Set the work item dimensions
			final long globalWorkSize[] = new long[] { Utilities
				.smallestMultipleToFit(32, arraySize) };
			// dimensions for the 3x3x3 kernel
			final long global3WorkSize[] = new long[] { Utilities.smallestMultipleToFit(
				32, gridSize) };
			final long localWorkSize[] = new long[] { 32 };

			long changed = 1;
			while (changed > 0) {
				final long passStart = System.nanoTime();

				// Reset the counter
				CL.clSetKernelArg(reset_counter_kernel, 0, Sizeof.cl_mem, Pointer.to(
					changes));
				CL.clEnqueueNDRangeKernel(commandQueue, reset_counter_kernel, 1, null,
					new long[] { 1 }, new long[] { 1 }, 0, null, null);

				// first pass for the six thinning types
				for (int thinningType = 1; thinningType <= 6; thinningType++) {
					CL.clSetKernelArg(first_pass_kernel, 3, Sizeof.cl_int, Pointer.to(
						new int[] { thinningType } ));
					CL.clEnqueueNDRangeKernel(commandQueue, first_pass_kernel, 1, null,
						globalWorkSize, localWorkSize, 0, null, null);

					// Second pass as a 3x3x3 kernel
					for (int z = 0; z < 3; z++) {
						CL.clSetKernelArg(second_pass_kernel, 8, Sizeof.cl_int, Pointer.to(
							new int[] { z }));
						for (int y = 0; y < 3; y++) {
							CL.clSetKernelArg(second_pass_kernel, 7, Sizeof.cl_int, Pointer.to(
								new int[] { y }));
							for (int x = 0; x < 3; x++) {
								CL.clSetKernelArg(second_pass_kernel, 6, Sizeof.cl_int, Pointer.to(
									new int[] { x }));
								CL.clEnqueueNDRangeKernel(commandQueue, second_pass_kernel, 1,
									null, global3WorkSize, localWorkSize, 0, null, null);
							}
						}
					}
				}
				final long[] hostData = new long[1];
				CL.clEnqueueReadBuffer(commandQueue, changes,
					/* Blocking read */true, 0, Sizeof.cl_int, Pointer.to(hostData),
					0, null, null);
				changed = hostData[0];
				final long passEnd = System.nanoTime();
				System.out.println(hostData[0] + " pixels changed in " +
					(passEnd - passStart) / 1000000 + "");
			}

			final byte[] imgDest = new byte[arraySize * Sizeof.cl_uchar];
			CL.clEnqueueReadBuffer(commandQueue, imageBuffer,
				/* Blocking read */true, 0, Sizeof.cl_uchar * arraySize, Pointer.to(
					imgDest), 0, null, null);

			final long endTime = System.nanoTime();
			System.out.println(image.getTitle() + " skeletonized in " + (endTime -
				startTime) / 1000000 + "");
			return imgDest;
		} finally {
			// Free memory
			if (imageBuffer != null) CL.clReleaseMemObject(imageBuffer);
			if (changes != null) CL.clReleaseMemObject(changes);
			Regulator.unlock();
		}
	}

	private static void initialize() throws IOException {
		CL.setExceptionsEnabled(true);

		// use the Skeletonize3D settings to get device
		Skeletonize3DSettings.getInstance();
		device = Skeletonize3DSettings.getDevice();
		Skeletonize3DSettings.getInstance();
		final String deviceName = Skeletonize3DSettings.getDeviceName();

		if (device == null) {
			throw new IOException("No CL devices available");
		}

		context = new cl_context();
		skeletonize_program = new cl_program();
		commandQueue = new cl_command_queue();
		final cl_context_properties contextProperties = new cl_context_properties();
		Skeletonize3DSettings.getInstance();
		final cl_platform_id platform = Skeletonize3DSettings.getPlatform();
		contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);

		// Create a context for the selected device
		System.out.println("Initialising context, queues and kernels for " + deviceName);

		// create a context with the prefs devices
		context = CL.clCreateContext(contextProperties, 1, new cl_device_id[] {
			device }, null, null, null);

		// Create a program from the source
		String source = Utilities.readFile("");
		skeletonize_program = CL.clCreateProgramWithSource(context, 1,
			new String[] { source }, null, null);

		// Build the program
		String options = "";
		if (deviceName.contains("Intel") || Utilities.getString(platform,
			CL.CL_PLATFORM_NAME).contains("Intel"))
		{
			options += " -cl-opt-disable";
			System.out.println("Disabling compiler optimsations for Intel");
		}
		CL.clBuildProgram(skeletonize_program, 0, null, options, null, null);

		// Create a command queue for the selected device
		final cl_queue_properties properties = new cl_queue_properties();
		commandQueue = CL.clCreateCommandQueueWithProperties(context, device,
			properties, null);

		// Initialise the kernels
		first_pass_kernel = CL.clCreateKernel(skeletonize_program,
			"first_pass_kernel", null);
		second_pass_kernel = CL.clCreateKernel(skeletonize_program,
			"second_pass_kernel", null);
		reset_counter_kernel = CL.clCreateKernel(skeletonize_program,
			"reset_counter_kernel", null);

		CL.clFinish(commandQueue);
	}

	@Override
	public void shutdown() {
		final String className = this.getClass().getSimpleName();
		System.out.println("Shutting down " + className + " instance");
		if (instance == null) return;
		System.out.println("Clearing kernels...");
		CL.clReleaseKernel(first_pass_kernel);
		CL.clReleaseKernel(second_pass_kernel);
		CL.clReleaseKernel(reset_counter_kernel);

		System.out.println("Releasing command queue...");
		CL.clReleaseCommandQueue(commandQueue);
		commandQueue = null;

		System.out.println("Releasing program and context...");
		CL.clReleaseProgram(skeletonize_program);
		skeletonize_program = null;
		CL.clReleaseContext(context);
		context = null;

		System.out.println("Releasing device...");
		CL.clReleaseDevice(device);
		device = null;

		System.out.println("Setting instance to null...");
		instance = null;
	}
}
