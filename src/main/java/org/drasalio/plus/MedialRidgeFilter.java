/*
 * Turns an 8-bit image stack into a per-voxel float map on one OpenCL device. A lazily created
 * singleton sets up a context, a command queue, a program built from OpenClSupport.decryptResource
 * and five kernels, all in static fields. computeRidgeDistances needs that setup, and release
 * frees it. The pipeline converts bytes to ints and runs a scan kernel along x, y and z in turn.
 * It then takes square roots, applies four max/min filter passes that alternate between buffers
 * and runs a subtraction kernel before reading the result back.
 */
package org.drasalio.plus;

import static org.jocl.CL.*;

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

class MedialRidgeFilter implements Releasable {

    private static cl_device_id device;
    private static cl_context context;
    private static cl_command_queue commandQueue;
    private static cl_program program;
    private static cl_kernel scanKernel;
    private static cl_kernel squareRootKernel;
    private static cl_kernel maxMinKernel;
    private static cl_kernel subtractKernel;
    private static cl_kernel byteToIntKernel;

    private static volatile MedialRidgeFilter instance;

    /**
     * device is null after a failed setup or a release, so the singleton is discarded and rebuilt.
     */
    static MedialRidgeFilter getInstance() {

        if (device == null) {
            // initialise
            instance = null;
        }
        if (instance == null) {
            synchronized (MedialRidgeFilter.class) {
                if (instance == null) {
                    System.out.println("Starting Medial Ridge...");
                    instance = new MedialRidgeFilter();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the current instance, possibly null, without setting anything up.
     */
    static MedialRidgeFilter getExistingInstance() {
        return instance;
    }

    public MedialRidgeFilter() {

        try {
            final String decryptedKernelString;

            // Enable exceptions and subsequently omit error checks
            CL.setExceptionsEnabled(true);

            //TODO how multi device, multi platform?
            GpuDeviceSelector.getInstance();
            // Device, name and platform all come from GpuDeviceSelector; a null device is turned
            // into an IOException, which the catch below handles.
            device = GpuDeviceSelector.getDevice();
            GpuDeviceSelector.getInstance();

            String deviceName = GpuDeviceSelector.getDeviceName();

            if (device == null) {
                throw new IOException("No CL devices available");
            }

            // Placeholders that are replaced by the create calls below.
            context = new cl_context();
            program = new cl_program();
            commandQueue = new cl_command_queue();

            // Obtain the OpenCL platform.
            cl_context_properties contextProperties = new cl_context_properties();
            GpuDeviceSelector.getInstance();
            // Ties the context to the platform that GpuDeviceSelector reports.
            contextProperties.addProperty(CL_CONTEXT_PLATFORM, GpuDeviceSelector.getPlatform());
            // TODO Check out CL kernel logging

            System.out.println("Initialising context, queues and kernels for " + deviceName);

            // Create a context for the selected device
            context = clCreateContext(contextProperties, 1, new cl_device_id[]{device}, null, null, null);

            // Create the program from the source code
            // load program code into new string

            decryptedKernelString = OpenClSupport.decryptResource("");
            program = clCreateProgramWithSource(context, 1, new String[]{decryptedKernelString}, null, null);

            // Build the program
            clBuildProgram(program, 0, null, "", null, null);

            // Create the command-queue
            cl_queue_properties queueProperties = new cl_queue_properties();
            // With no properties the queue is in-order. computeRidgeDistances relies on this: it
            // enqueues kernels without event wait lists and expects each to see the previous one's
            // output.
            commandQueue = clCreateCommandQueueWithProperties(context, device, queueProperties, null);

            scanKernel = clCreateKernel(program, "", null);
            squareRootKernel = clCreateKernel(program, "square_root", null);
            maxMinKernel = clCreateKernel(program, "max_min", null);
            subtractKernel = clCreateKernel(program, "subtract", null);
            byteToIntKernel = clCreateKernel(program, "byte_to_int", null);

            // Waits for the queue to drain before construction returns.
            clFinish(commandQueue);

        } catch (java.lang.Exception e) {
            // if initialisation doesn't complete
            System.out.println("Something went wrong when intialising Medial Ridge: " + e.getMessage());
            // A null device makes computeRidgeDistances throw and lets the next getInstance retry
            // setup.
            device = null;
            instance = null;
        }
    }

    /**
     * Releases kernels before the program, and the program and queue before the context, so no
     * object is freed while one built from it is still held.
     */
    @Override
    public final void release() {
        if (instance == null) {
            return;
        }

        clReleaseKernel(scanKernel);
        clReleaseKernel(squareRootKernel);
        clReleaseKernel(maxMinKernel);
        clReleaseKernel(subtractKernel);
        clReleaseKernel(byteToIntKernel);
        scanKernel = null;
        squareRootKernel = null;
        maxMinKernel = null;
        subtractKernel = null;
        byteToIntKernel = null;
        clReleaseCommandQueue(commandQueue);
        commandQueue = null;
        clReleaseProgram(program);
        program = null;
        clReleaseContext(context);
        context = null;
        clReleaseDevice(device);
        device = null;
        instance = null;
    }

    /**
     * Precondition: a successful getInstance. Returns one float per voxel in stack order, with
     * voxelCount = width × height × slices.
     */
    static float[] computeRidgeDistances(ImagePlus eightBitImage) {

        if (device == null) {
            throw new IllegalStateException("No OpenCL resources available to RidgePoint run() method");
        }

        System.out.println("Distance ridge filter started...");
        long t0 = System.nanoTime();

        final int xSize = eightBitImage.getWidth();
        final int ySize = eightBitImage.getHeight();
        final int zSize = eightBitImage.getImageStackSize();

        // Example: a 100 × 100 × 50 stack gives 500,000 voxels.
        final int voxelCount = xSize * ySize * zSize;

        long[] totalGlobalWorkSize = new long[1];
        long[] localWorkSize = new long[1];

        // The local size of 32 must divide the global size, so the count is rounded up. Example:
        // 1,000 voxels give 1,024 work items; voxelCount is also passed as argument 0 to these 1-D
        // kernels.
        totalGlobalWorkSize[0] = OpenClSupport.roundUpToMultipleOf32(voxelCount);
        localWorkSize[0] = 32L;

        // The scans launch one work item per line along the scanned axis. For the x pass that is
        // ySize × zSize items in groups of one.
        long[] scan1GlobalWorkSize = new long[2];
        long[] scan1LocalWorkSize = new long[2];

        // y * z
        scan1GlobalWorkSize[0] = ySize;
        scan1GlobalWorkSize[1] = zSize;
        scan1LocalWorkSize[0] = 1;
        scan1LocalWorkSize[1] = 1;

        // transfer image data to GPU
        cl_mem byteBuffer = OpenClSupport.createInputBuffer(eightBitImage, context, commandQueue,
                CL_MEM_READ_ONLY);

        // initialise buffers on device
        cl_mem squaredEdtBuffer = clCreateBuffer(context, CL_MEM_READ_WRITE,
                (long) Sizeof.cl_int * voxelCount, null, null);

        // Later receives the square roots of the scan output and, in the end, the values read back
        // to the host.
        cl_mem distanceBuffer = clCreateBuffer(context, CL_MEM_READ_WRITE,
                (long) Sizeof.cl_int * voxelCount, null, null);

        // transfer to native int array
        clSetKernelArg(byteToIntKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{
                voxelCount
        }));
        clSetKernelArg(byteToIntKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{
                0
        }));
        clSetKernelArg(byteToIntKernel, 2, Sizeof.cl_mem, Pointer.to(byteBuffer));
        clSetKernelArg(byteToIntKernel, 3, Sizeof.cl_mem, Pointer.to(squaredEdtBuffer));

        clEnqueueNDRangeKernel(commandQueue, byteToIntKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        // The conversion must finish before byteBuffer is released, because the kernel reads from
        // it.
        clFinish(commandQueue);
        // byteBuffer no longer needed
        clReleaseMemObject(byteBuffer);

        // set up parameters according to pass

        // x pass
        clSetKernelArg(scanKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{
                xSize
        }));
        // Arguments 0 to 2 are the dimensions and argument 3 picks the axis (0, 1, 2). Arguments 4
        // to 6 pass a size with a null pointer, which reserves local memory sized from the scanned
        // axis length. Argument 7 is the buffer scanned in place.
        clSetKernelArg(scanKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{
                ySize
        }));
        clSetKernelArg(scanKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{
                zSize
        }));
        clSetKernelArg(scanKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                0
        }));
        // local buffers
        clSetKernelArg(scanKernel, 4, Sizeof.cl_int * (xSize + 2), null);
        clSetKernelArg(scanKernel, 5, Sizeof.cl_int * (xSize + 3), null);
        clSetKernelArg(scanKernel, 6, Sizeof.cl_int * (xSize + 2), null);

        clSetKernelArg(scanKernel, 7, Sizeof.cl_mem, Pointer.to(squaredEdtBuffer));

        // Set now but launched only after all three scans, so it reads the finished scan output.
        clSetKernelArg(squareRootKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{
                voxelCount
        }));

        clSetKernelArg(squareRootKernel, 1, Sizeof.cl_mem, Pointer.to(squaredEdtBuffer));
        clSetKernelArg(squareRootKernel, 2, Sizeof.cl_mem, Pointer.to(distanceBuffer));

        // Dimension arguments are set once here and reused by all four max/min passes.
        clSetKernelArg(maxMinKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{
                xSize
        }));
        clSetKernelArg(maxMinKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{
                ySize
        }));
        clSetKernelArg(maxMinKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{
                zSize
        }));

        // OpenCL captures kernel arguments at enqueue time, so changing argument 3 and the local
        // sizes right after this does not affect the queued x pass.
        clEnqueueNDRangeKernel(commandQueue, scanKernel, 2,
                null, scan1GlobalWorkSize, scan1LocalWorkSize, 0, null, null);


        // y pass
        clSetKernelArg(scanKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                1
        }));

        // local buffers
        clSetKernelArg(scanKernel, 4, Sizeof.cl_int * (ySize + 2), null);
        clSetKernelArg(scanKernel, 5, Sizeof.cl_int * (ySize + 3), null);
        clSetKernelArg(scanKernel, 6, Sizeof.cl_int * (ySize + 2), null);

        long[] scan2GlobalWorkSize = new long[2];
        // y pass: one work item per line along y, xSize × zSize in total.
        scan2GlobalWorkSize[0] = xSize;
        scan2GlobalWorkSize[1] = zSize;

        clEnqueueNDRangeKernel(commandQueue, scanKernel, 2,
                null, scan2GlobalWorkSize, scan1LocalWorkSize, 0, null, null);

        // z pass
        clSetKernelArg(scanKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                2
        }));

        // local buffers
        clSetKernelArg(scanKernel, 4, Sizeof.cl_int * (zSize + 2), null);
        clSetKernelArg(scanKernel, 5, Sizeof.cl_int * (zSize + 3), null);
        clSetKernelArg(scanKernel, 6, Sizeof.cl_int * (zSize + 2), null);

        long[] scan3GlobalWorkSize = new long[2];
        // z pass: one work item per line along z, xSize × ySize in total.
        scan3GlobalWorkSize[0] = xSize;
        scan3GlobalWorkSize[1] = ySize;

        clEnqueueNDRangeKernel(commandQueue, scanKernel, 2,
                null, scan3GlobalWorkSize, scan1LocalWorkSize, 0, null, null);

        // square root of the squared EDT in squaredEdtBuffer into distanceBuffer

        clEnqueueNDRangeKernel(commandQueue, squareRootKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);
        // All scans and the square root must complete before squaredEdtBuffer is released.
        clFinish(commandQueue);

        // squared EDT buffer no longer needed
        clReleaseMemObject(squaredEdtBuffer);

        // Both scratch buffers are only touched by kernels, so the host gets no access to them.
        cl_mem tempBuffer = clCreateBuffer(context, CL_MEM_READ_WRITE | CL_MEM_HOST_NO_ACCESS,
                (long) Sizeof.cl_int * voxelCount, null, null);
        cl_mem maxMinBuffer = clCreateBuffer(context, CL_MEM_READ_WRITE | CL_MEM_HOST_NO_ACCESS,
                (long) Sizeof.cl_int * voxelCount, null, null);

        // neighbour subtraction kernel
        clSetKernelArg(subtractKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{
                voxelCount
        }));
        //input
        clSetKernelArg(subtractKernel, 1, Sizeof.cl_mem, Pointer.to(distanceBuffer));
        //output
        clSetKernelArg(subtractKernel, 2, Sizeof.cl_mem, Pointer.to(maxMinBuffer));

        // max-min kernel
        // arguments 0-2 are image dimensions (unchanged)

        // filter mode
        clSetKernelArg(maxMinKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                0
        }));
        // input
        clSetKernelArg(maxMinKernel, 4, Sizeof.cl_mem, Pointer.to(distanceBuffer));
        // output
        clSetKernelArg(maxMinKernel, 5, Sizeof.cl_mem, Pointer.to(tempBuffer));

        // filter distanceBuffer to tempBuffer
        clEnqueueNDRangeKernel(commandQueue, maxMinKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        // Second pass, mode 1 on the mode 0 result, leaves maxMinBuffer holding mode 1 applied
        // after mode 0.
        clSetKernelArg(maxMinKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                1
        }));
        // input
        clSetKernelArg(maxMinKernel, 4, Sizeof.cl_mem, Pointer.to(tempBuffer));
        // output
        clSetKernelArg(maxMinKernel, 5, Sizeof.cl_mem, Pointer.to(maxMinBuffer));

        // filter tempBuffer to maxMinBuffer
        clEnqueueNDRangeKernel(commandQueue, maxMinKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        // Third pass reads distanceBuffer again; it has to run before the fourth pass overwrites
        // that buffer, or it would filter already-filtered data.
        clSetKernelArg(maxMinKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                1
        }));
        // input
        clSetKernelArg(maxMinKernel, 4, Sizeof.cl_mem, Pointer.to(distanceBuffer));
        // output
        clSetKernelArg(maxMinKernel, 5, Sizeof.cl_mem, Pointer.to(tempBuffer));

        // filter distanceBuffer to tempBuffer
        clEnqueueNDRangeKernel(commandQueue, maxMinKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        // Fourth pass, mode 0 on the mode 1 result, writes back into distanceBuffer, so
        // distanceBuffer ends up holding mode 0 applied after mode 1.
        clSetKernelArg(maxMinKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{
                0
        }));
        // input
        clSetKernelArg(maxMinKernel, 4, Sizeof.cl_mem, Pointer.to(tempBuffer));
        // output
        clSetKernelArg(maxMinKernel, 5, Sizeof.cl_mem, Pointer.to(distanceBuffer));

        // filter tempBuffer to distanceBuffer
        clEnqueueNDRangeKernel(commandQueue, maxMinKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        // Runs last on the in-order queue, after all four filter passes, with the buffers bound
        // when its arguments were set above.
        clEnqueueNDRangeKernel(commandQueue, subtractKernel, 1,
                null, totalGlobalWorkSize, localWorkSize, 0, null, null);

        float[] output = new float[voxelCount];

        // CL_TRUE makes the read blocking, so every earlier kernel on the queue has finished and
        // output is filled when this returns.
        clEnqueueReadBuffer(commandQueue, distanceBuffer, CL_TRUE, 0,
                (long) voxelCount * Sizeof.cl_int, Pointer.to(output), 0, null, null);

        // Freed on each call, so device memory is not held between runs.
        clReleaseMemObject(distanceBuffer);
        clReleaseMemObject(tempBuffer);
        clReleaseMemObject(maxMinBuffer);

        long t1 = System.nanoTime();
        // Nanoseconds divided by 1e6 give whole milliseconds, truncated by the cast.
        long totalTime = (int) ((t1 - t0) / 1e6);
        System.out.println("Medial ridge complete in " + totalTime + "");

        return output;
    }
}
