/*
 * Measures mean intercept length vectors of an ImageJ stack on every OpenCL device the
 * DeviceRegistry reports, then reduces them to a degree of anisotropy. getInstance lazily runs the
 * private constructor, which builds one context and program per device, plus two command queues
 * with one kernel each. calculateAnisotropy lays seed points on a sunflower disc and uploads the
 * image and seeds once per context. It then allocates output buffers for each queue, runs one
 * AnisotropyWorker thread per queue and joins them all before freeing the buffers. The OpenCL
 * handles and run settings are static fields read by those workers, and release frees them and
 * clears the instance.
 */
package org.drasalio.plus;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.drasalio.geometry.FitEllipsoid;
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

/**
 * Singleton class that holds references to OpenCL resources and calculates MIL vectors. Only one instance
 * should be created, and released once no longer needed to free GPU resources.
 */
class GpuAnisotropyCalculator implements Releasable {
    /**
     * Indexed [platform][device] as returned by DeviceRegistry; null marks a failed or released
     * setup, which getInstance and release both test.
     */
    private static cl_device_id[][] deviceIds;
    /**
     * One context per device, flattened in platform-then-device order; the same index selects the
     * program built for that context.
     */
    private static cl_context[] contexts;
    /**
     * Two queues per context, so queue q belongs to context q / 2; kernels uses the same index as
     * queues.
     */
    static cl_command_queue[] queues;
    private static cl_program[] programs;
    /**
     * One kernel per queue lets each worker thread set its own kernel arguments without touching
     * another thread's kernel.
     */
    static cl_kernel[] kernels;

    /**
     * Copied from DeviceRegistry at the start of every calculateAnisotropy call and read by the
     * worker threads; globalWorkSize is seedCount rounded up to a multiple of 32, e.g. 1000 seeds
     * give 1024.
     */
    static int seedCount;
    static int globalWorkSize;
    private static double sampleScale;
    static double tolerance;
    static int stableIterations;
    static int minIterations;
    /**
     * Set by cancel and cleared at the start of each calculation.
     */
    static boolean stopRequested = false;

    /**
     * Reset to null at the start of each calculation.
     */
    double[][] vectors;
    /**
     * One row per seed, holding the disc coordinates with z fixed at 0.
     */
    double[][] seedPoints;

    /**
     * volatile so the double-checked locking in getInstance sees a fully published instance.
     */
    private static volatile GpuAnisotropyCalculator instance;

    /**
     * Never throws: any failure, including the no-device case below, falls into the catch, which
     * leaves deviceIds null so the next getInstance call builds again.
     */
    private GpuAnisotropyCalculator() {
        try {
            deviceIds = DeviceRegistry.getInstance().getDevices();
            String[][] deviceNames = DeviceRegistry.getInstance().getDeviceNames();

            int platCount = deviceIds.length;
            int devCount = 0;
            for (int i = 0; i < platCount; ++i) {
                devCount += deviceIds[i].length;
            }
            // The IOException is caught by this constructor's own catch block, so callers see only
            // the printed message and a null deviceIds.
            if (devCount == 0) {
                deviceIds = null;
                instance = null;
                throw new IOException("No CL devices available. Run Check GPUs and try again.");
            }

            //Initialise arrays
            contexts = new cl_context[devCount];
            programs = new cl_program[devCount];
            queues = new cl_command_queue[devCount * 2];// 2 queues per device
            kernels = new cl_kernel[devCount * 2]; // 1 kernel per queue
            cl_context_properties[] contextProperties = new cl_context_properties[platCount];

            //Initialise platform, contexts, command queue and kernel
            cl_platform_id[] platformIds = new cl_platform_id[platCount];
            // Platform IDs are fetched here and paired by position with the registry's first
            // index, so both must list platforms in the same order.
            CL.clGetPlatformIDs(platformIds.length,
                    platformIds, null);
            int contextIdx = 0;

            for (int platIdx = 0; platIdx < platCount; ++platIdx) {
                int devPerPlatform = deviceIds[platIdx].length;
                // Empty platforms take no context slot, so contextIdx stays dense from 0 to
                // devCount - 1.
                if (devPerPlatform == 0) {
                    continue;
                }

                // Initialize the context properties
                contextProperties[platIdx] = new cl_context_properties();
                contextProperties[platIdx].addProperty(CL.CL_CONTEXT_PLATFORM, platformIds[platIdx]);

                for (int devIdx = 0; devIdx < devPerPlatform; ++devIdx) {
                    cl_device_id deviceId = deviceIds[platIdx][devIdx];
                    String deviceName = deviceNames[platIdx][devIdx];

                    System.out.println("Initialising context, queues and kernels for " + deviceName);

                    // Create a context for the selected device
                    contexts[contextIdx] = CL.clCreateContext(
                            contextProperties[platIdx], 1,
                            new cl_device_id[] { deviceId },
                            null, null, null);

                    // Create the OpenCL kernel from the program source code
                    String source = OpenClSupport.decryptResource("");
                    // Each context gets its own program, since a program is built for the devices
                    // of a single context.
                    programs[contextIdx] = CL.clCreateProgramWithSource(contexts[contextIdx],
                            1, new String[] { source }, null, null);

                    // Build the program
                    CL.clBuildProgram(programs[contextIdx], 0, null, "", null, null);

                    //two queues per device
                    for (int i = 0; i < 2; i++) {
                        cl_queue_properties properties = new cl_queue_properties();
                        // For example, context 3 gets queues 6 and 7, each with its own kernel.
                        final int queueIndex = (contextIdx * 2) + i;
                        queues[queueIndex] = CL.clCreateCommandQueueWithProperties(contexts[contextIdx],
                                deviceId, properties, null);

                        // Create the kernel
                        kernels[queueIndex] = CL.clCreateKernel(programs[contextIdx], "mil_kernel", null);
                        CL.clFinish(queues[queueIndex]);
                    }
                    ++contextIdx;
                }
            }
        } catch ( Exception ex) {
            // Catches every exception from setup; nulling deviceIds makes getInstance discard this
            // instance on its next call.
            System.out.println("Something went wrong (" + ex.getMessage() + ") when initialising Anisotropy+. Run Check GPUs and try again.");
            deviceIds = null;
        }
    }

    /**
     * Rebuilds when no instance exists or when the existing one failed or was released (deviceIds
     * null); instance is nulled before the lock so such an instance is always replaced.
     */
    static GpuAnisotropyCalculator getInstance() {
        if (instance == null || deviceIds == null) {
            instance = null;
            synchronized (GpuAnisotropyCalculator.class) {
                if (instance == null) {
                    System.out.println("Starting Anisotropy+...");
                    instance = new GpuAnisotropyCalculator();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the current instance, possibly null, without creating one.
     */
    static GpuAnisotropyCalculator currentInstance() {
        return instance;
    }

    /**
     * Blocks until every worker thread has ended, so the caller gets control back only after all
     * device work and buffer release are done.
     */
    final void calculateAnisotropy(ImagePlus image) {

        stopRequested = false;
        vectors = null;

        int deviceCount = 0;
        // Counts devices over all platforms, skipping null platform rows.
        for (int i = 0; i < deviceIds.length; i++) {
            if (deviceIds[i] != null) {
                deviceCount += deviceIds[i].length;
            }
        }

        if (deviceCount == 0) {
            throw new IllegalStateException("No OpenCL resources available. Run Check GPUs and restart ImageJ");
        }

        long start_time = System.nanoTime();

        int w = image.getWidth();
        int h = image.getHeight();
        int d = image.getImageStackSize();

        // r is half the image diagonal, e.g. a 100 × 100 × 100 stack gives sqrt(30000) / 2 ≈ 86.6.
        final double xx = w * w;
        final double yy = h * h;
        final double zz = d * d;
        final double r = Math.sqrt(xx + yy + zz) / 2;

        System.out.println("Image dimensions " + w + ", " + h + ", " + d + ": sampling radius " + r);

        seedCount = DeviceRegistry.getInstance().getSeedCount();
        tolerance = DeviceRegistry.getInstance().getStabilityTolerance();
        stableIterations = DeviceRegistry.getInstance().getStableIterations();
        minIterations = DeviceRegistry.getInstance().getMinIterations();
        sampleScale = DeviceRegistry.getInstance().getSampleScale();

        globalWorkSize = OpenClSupport.roundUpToMultipleOf32(seedCount);

        CoordinateBuffer coords = new CoordinateBuffer();

        //Points to start sampling from
        System.out.println("Calculating circular grid of " + seedCount + " seed points");
        // Rejects an empty image or a non-positive seed count before any device memory is
        // allocated.
        if (r <= 0 || seedCount <= 0) {
            throw new IllegalArgumentException();
        }
        //Sunflower (golden angle) spiral filling a disc of radius r
        final double goldenAngle = Math.PI * (3 - Math.sqrt(5));
        // radius = r·sqrt(k/n) gives each seed an equal share of the disc's area, and theta
        // advances by the golden angle, about 2.39996 rad; with n = 4, k = 1 sits at radius r/2
        // and angle 0, and k = 4 sits on the rim.
        for (int k = 1; k <= seedCount; k++) {
            final double radius = r * Math.sqrt((double) k / seedCount);
            final double theta = goldenAngle * (k - 1);
            coords.doublePoints.add(new double[] { radius * Math.cos(theta), radius * Math.sin(theta), 0 });
        }
        // The loop below reads this array with a stride of four, matching the cl_float4 element
        // size of the device seed buffer.
        float[] seeds = coords.toFloatArray();
        coords.clear();
        seedPoints = new double[seedCount][3];
        int i = 0;
        // seedPoints is rebuilt from the float values, so it holds float precision rather than the
        // doubles computed above.
        for (int j = 0; j < seeds.length; j += 4) {
            seedPoints[i] = new double[] { seeds[j + 0], seeds[j + 1], 0 };
            i++;
        }

        //create a command queue arrays
        int contextCount = contexts.length;
        int queuesCount = queues.length;

        //read-only device buffers shared within each context: packed image and seed points
        cl_mem[] packedImageMem = new cl_mem[contextCount];
        Pointer seedPointer = Pointer.to(seeds);
        cl_mem[] seedPointMem = new cl_mem[contextCount];

        //Host output arrays, intercept lengths and counts (one per thread)
        FloatBuffer[] interceptLengths = new FloatBuffer[queuesCount];
        IntBuffer[] interceptCounts = new IntBuffer[queuesCount];
        Pointer[] interceptLengthPointers = new Pointer[queuesCount];
        Pointer[] interceptCountPointers = new Pointer[queuesCount];
        //per-thread device output buffers, to allow simultaneous writes from multiple threads
        cl_mem[] interceptLengthBuffers = new cl_mem[queuesCount];
        cl_mem[] interceptCountBuffers = new cl_mem[queuesCount];

        //queues for the vector results and the fit results of the calculation threads
        ConcurrentLinkedQueue<double[]> vectorResults = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedDeque<Double> fitResults = new ConcurrentLinkedDeque<>();

        //for each kernel load the packed image into read only memory, and assign other arrays to kernel.
        for (int contextIndex = 0; contextIndex < contextCount; contextIndex++) {

            //Image is identical for each queue, so create only one per context and share across queues in the context
            packedImageMem[contextIndex] = OpenClSupport.createInputBuffer(image, contexts[contextIndex],
                    queues[(contextIndex * 2)], CL.CL_MEM_READ_ONLY);

            //Seeds for all threads in the context
            seedPointMem[contextIndex] = CL.clCreateBuffer(contexts[contextIndex],
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
                    Sizeof.cl_float4 * seedCount, seedPointer, null);

            //per-queue buffers
            for ( int i2 = 0; i2 < 2; i2++) {
                final int queueIndex = (contextIndex * 2) + i2;
                //Host output buffers
                interceptLengths[queueIndex] = ByteBuffer.allocateDirect(seedCount * Sizeof.cl_float).
                        order(ByteOrder.nativeOrder()).asFloatBuffer();
                interceptCounts[queueIndex] = ByteBuffer.allocateDirect(seedCount * Sizeof.cl_int).
                        order(ByteOrder.nativeOrder()).asIntBuffer();
                interceptLengthPointers[queueIndex] = Pointer.to(interceptLengths[queueIndex]);
                interceptCountPointers[queueIndex] = Pointer.to(interceptCounts[queueIndex]);
                // Each queue writes to its own device buffers, so two kernels in one context never
                // write to the same memory.
                interceptLengthBuffers[queueIndex] = CL.clCreateBuffer(contexts[contextIndex],
                    CL.CL_MEM_WRITE_ONLY, Sizeof.cl_float * seedCount, null, null);
                interceptCountBuffers[queueIndex] = CL.clCreateBuffer(contexts[contextIndex],
                    CL.CL_MEM_WRITE_ONLY, Sizeof.cl_float * seedCount, null, null);

                //As each thread's kernel shares an input buffer with other threads, their memory must be independent
                CL.clSetKernelArg(kernels[queueIndex], 0, Sizeof.cl_float, Pointer.to(new float[] { (float) r * 2 }));
                CL.clSetKernelArg(kernels[queueIndex], 1, Sizeof.cl_int, Pointer.to(new int[] { seedCount }));
                CL.clSetKernelArg(kernels[queueIndex], 2, Sizeof.cl_float, Pointer.to(new float[] { (float) sampleScale }));
                CL.clSetKernelArg(kernels[queueIndex], 3, Sizeof.cl_int, Pointer.to(new int[] { w }));
                CL.clSetKernelArg(kernels[queueIndex], 4, Sizeof.cl_int, Pointer.to(new int[] { h }));
                CL.clSetKernelArg(kernels[queueIndex], 5, Sizeof.cl_int, Pointer.to(new int[] { d }));
                CL.clSetKernelArg(kernels[queueIndex], 9, Sizeof.cl_mem, Pointer.to(seedPointMem[contextIndex]));
                CL.clSetKernelArg(kernels[queueIndex], 10, Sizeof.cl_mem, Pointer.to(interceptLengthBuffers[queueIndex]));
                CL.clSetKernelArg(kernels[queueIndex], 11, Sizeof.cl_mem, Pointer.to(interceptCountBuffers[queueIndex]));
                CL.clSetKernelArg(kernels[queueIndex], 12, Sizeof.cl_mem, Pointer.to(packedImageMem[contextIndex]));
            }
        }

        // Shared by all workers; its final value divides the run time to give milliseconds per
        // vector.
        AtomicInteger vectorCount = new AtomicInteger(0);

        //Create calculation threads, one per queue
        Thread[] threads = new Thread[queuesCount];
        for (int t = 0; t < queuesCount; ++t) {
            // Every worker receives all the per-queue arrays and uses its index t to pick its own
            // slot.
            AnisotropyWorker worker = new AnisotropyWorker(this, vectorCount,
                    fitResults, t, interceptCountBuffers, interceptCountPointers, interceptLengthBuffers,
                    interceptLengthPointers, interceptCounts, interceptLengths, vectorResults);
            threads[t] = new Thread(worker);
        }

        //Run calculation threads across each resource concurrently
        for (int t = 0; t < queuesCount; ++t) {
            threads[t].start();
        }

        //Wait for each threads' calculations to terminate; an interrupt stops them as Esc does
        boolean interrupted = false;
        // On interrupt, cancel raises the stop flag and --t repeats the same join, so the method
        // still waits for every thread before the buffers below are freed; the interrupt status is
        // restored afterwards.
        for (int t = 0; t < queuesCount; ++t) {
            try {
                threads[t].join();
            } catch (InterruptedException ie) {
                cancel();
                interrupted = true;
                --t;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        IJ.showProgress(1.0);

        //Release memory buffers
        System.out.println("Clearing device buffers...");
        // Freed only after all joins, because the worker threads read and write these buffers.
        OpenClSupport.releaseMemObjects(seedPointMem, packedImageMem, interceptCountBuffers, interceptLengthBuffers);

        //Release host arrays and pointers
        System.out.println("Clearing host arrays and pointers");
        for (int queueIndex = 0; queueIndex < queuesCount; queueIndex++) {
            // clear only resets position and limit; the direct memory itself is reclaimed by the
            // garbage collector.
            interceptCounts[queueIndex].clear();
            interceptLengths[queueIndex].clear();
        }
        OpenClSupport.releasePointers(new Pointer[] {}, interceptCountPointers, interceptLengthPointers);

        long d_time = System.nanoTime() - start_time;
        double durationMs = d_time / 1e6;    // msec

        //average duration per vector
        double msPerVector = durationMs / vectorCount.get();
        System.out.println("Finished in " + String.format("", durationMs) + " ms using " + queuesCount +
                " threads over " + contextCount + " devices (" + String.format("", msPerVector) + " ms per vector)"
        );
    }

    /**
     * Each input row needs at least four components; for example, {0, 0, 1, 2.5} becomes {0, 0,
     * 2.5}, and a new array is returned.
     */
    static double[][] scaleVectors(double[][] vectors) {
        //Scale each unit vector by its length, held in the fourth component
        final double[][] scaledVectors = new double[vectors.length][3];
        for (int i = 0; i < vectors.length; i++) {
            final double x = vectors[i][0];
            final double y = vectors[i][1];
            final double z = vectors[i][2];
            final double scale = vectors[i][3];
            scaledVectors[i] = new double[] { x * scale, y * scale, z * scale };
        }
        return scaledVectors;
    }

    /**
     * Uses element 1 of the yuryPetrov result as the radii abc and computes 1 − abc[2]² / abc[0]²;
     * abc[0] = 2 and abc[2] = 1 give 0.75, equal radii give 0, and abc[0] < abc[2] gives a
     * negative value that is clamped to 0.
     */
    static double degreeOfAnisotropy(double[][] vectors) {
        //fit an ellipsoid to the scaled vectors and compare its shortest and longest radii, clamped to [0, 1]
        final double[] abc = (double[]) FitEllipsoid.yuryPetrov(scaleVectors(vectors))[1];
        double doa = 1 - (1 / (abc[0] * abc[0])) / (1 / (abc[2] * abc[2]));
        if (doa > 1) {
            doa = 1;
        }
        else if (doa < 0) {
            doa = 0;
        }
        return doa;
    }

    /**
     * Only raises the flag; the next calculateAnisotropy call lowers it again.
     */
    static void cancel() {
        stopRequested = true;
    }

    @Override
    public final void release() {
        // A failed setup holds no handles to free, so only the instance is dropped.
        if (instance == null || deviceIds == null) {
            instance = null;
            return;
        }
        int contextCount = contexts.length;
        int queuesCount = queues.length;

        OpenClSupport.releaseKernels(new cl_kernel[][] { kernels });
        for (int i = 0; i < queuesCount; ++i) {
            CL.clReleaseCommandQueue(queues[i]);
            queues[i] = null;
        }
        for (int i = 0; i < contextCount; ++i) {
            CL.clReleaseProgram(programs[i]);
            programs[i] = null;
            CL.clReleaseContext(contexts[i]);
            contexts[i] = null;
        }
        for (cl_device_id[] device : deviceIds) {
            for (cl_device_id dev : device) {
                CL.clReleaseDevice(dev);
            }
        }
        deviceIds = null;
        instance = null;
    }
}
