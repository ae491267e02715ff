/*
 * Fits maximal ellipsoids inside a binary image stack on OpenCL devices and labels voxels with
 * them. getInstance() builds one instance whose constructor runs initialize(), which reads the
 * device selection from EllipsoidFactorSettings and creates one context and two programs per
 * device, plus two command queues per device, each with its own set of kernels. fill() gathers
 * seed points from a grid, a skeleton and a distance ridge, allocates per-device and per-queue
 * buffers, binds kernel arguments, and runs one thread per queue. It then sorts the finished
 * ellipsoids by volume, fills them on the first device and reads the result into filled. The
 * static helpers take a queue index and enqueue work only on that queue's kernels. The Regulator
 * lock gates fill(), and shutdown() releases every CL object and clears the instance.
 */
package org.drasalio.plus;

import static org.jocl.CL.CL_CONTEXT_PLATFORM;
import static org.jocl.CL.CL_TRUE;
import static org.jocl.CL.clBuildProgram;
import static org.jocl.CL.clEnqueueMarkerWithWaitList;
import static org.jocl.CL.clEnqueueNDRangeKernel;
import static org.jocl.CL.clEnqueueReadBuffer;
import static org.jocl.CL.clFinish;
import static org.jocl.CL.clReleaseCommandQueue;
import static org.jocl.CL.clReleaseContext;
import static org.jocl.CL.clReleaseDevice;
import static org.jocl.CL.clReleaseEvent;
import static org.jocl.CL.clReleaseProgram;
import static org.jocl.CL.clSetKernelArg;
import static org.jocl.CL.clWaitForEvents;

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

import unnamed.c;
import unnamed.e;

/**
 * A singleton: the OpenCL state lives in static fields shared by every caller, while the instance
 * fields filled and ellipsoids hold the result of the last fill() call. Code outside this class
 * can reach the public static queue and kernel arrays, and the public static helpers below act on
 * them by queue index.
 */
public class EllipsoidFactor implements DrasaLioPlusSingleton
{
    /**
     * Per-platform arrays of the selected devices, taken from
     * EllipsoidFactorSettings.getDevices(), which clones only the outer array. Null means
     * initialisation failed or never ran, and getInstance() then discards the instance and builds
     * a new one.
     */
    private static cl_device_id[][] devices = null;
    /**
     * One context per selected device, in platform-then-device order, so context i belongs to the
     * i-th selected device overall.
     */
    private static cl_context[] contexts = null;
    /**
     * Two queues per device. The queue for context i and slot k sits at i *
     * INITIALISED_THREADS_PER_DEVICE + k, so queues 2i and 2i+1 share context i. Every kernel
     * array below uses the same index.
     */
    public static cl_command_queue[] commandQueues = null;
    /**
     * One raytrace program and one ellipsoid program per context, indexed like contexts and
     * released in shutdown().
     */
    private static cl_program[] raytrace_programs = null;
    private static cl_program[] ellipsoid_programs = null;
    /**
     * Each queue gets its own kernel objects because OpenCL stores arguments on the kernel object.
     * Two threads setting arguments on one shared kernel would overwrite each other's buffers
     * between set and enqueue.
     */
    public static cl_kernel[] raytrace_kernels = null;
    public static cl_kernel[] reset_kernels = null;
    public static cl_kernel[] gaps_kernels = null;
    public static cl_kernel[] reset_counter_kernels = null;
    /**
     * Run by contains() after the counters are reset. It reads the per-channel ellipsoids and
     * collision points and writes the contact counts that contains() reads back.
     */
    private static cl_kernel[] ellipsoid_contains_kernels = null;
    public static cl_kernel[] ellipsoid_distances_kernels = null;
    public static cl_kernel[] ellipsoid_initialise_kernels = null;
    private static cl_kernel[] ellipsoid_contract_kernels = null;
    /**
     * Argument 0, the direction factor, is not bound during fill() setup. initialOblation() and
     * inflateToFit() set it before every run of dilate passes.
     */
    private static cl_kernel[] ellipsoid_dilate_kernels = null;
    /**
     * Arguments 0 and 1, the two near-unit vectors, are set afresh by wiggle() on every call. Only
     * the buffer arguments are bound once per run.
     */
    private static cl_kernel[] ellipsoid_wiggle_kernels = null;
    private static cl_kernel[] ellipsoid_bump_kernels = null;
    private static cl_kernel[] ellipsoid_turn_kernels = null;
    private static cl_kernel[] ellipsoid_volume_kernels = null;
    private static cl_kernel[] ellipsoid_status_kernels = null;
    /**
     * Only index 0 is used. Filling runs on the first device's first queue, after all optimiser
     * threads have finished.
     */
    private static cl_kernel[] ellipsoid_fill_kernels = null;
    private static cl_kernel[] ellipsoid_reset_counter_kernels = null;

    /**
     * The number of command queues, and optimiser threads, per device.
     */
    private static final int INITIALISED_THREADS_PER_DEVICE = 2;

    /**
     * The number of pixels/voxels to skip (for speed reasons) when
     * adding stack surface voxel locations
     */
    private static final int STACK_SURFACE_SKIP_RATIO = 1;

    /**
     * The double value to add to the vector for each iteration
     * while finding the maximal radius for ellipsoids
     */
    private static final double VECTOR_INCREMENT = 1.0;

    /**
     * The maximum position drift to allow between an ellipsoid's
     * centre and its actual centre during optimisation
     */
    private static final double MAX_DRIFT = Math.sqrt(3.0);

    /**
     * The maximum number of iterations to allow when growing
     * or shrinking ellipsoids
     */
    private static final int MAX_INFLATION_STEPS = 50;

    /**
     * The minimum distance of contacts from the ellipsoid surface (should be 1)
     */
    private static final int CONTACT_SENSITIVITY = 1;

    /**
     * The maximum number of times to iterate ellipsoid growth and contraction
     * operations before aborting
     */
    private static final int SAFETY_MAX = 1000;

    /**
     * Flag to signal that the optimisation process has been completed
     */
    private static final short COMPLETE = 0;

    /**
     * Flag to signal that the optimisation process hasn't been completed
     */
    private static final short IN_PROGRESS = 1;

    /**
     * The number of vector values in an ellipsoid
     */
    private static final int ELLIPSOID_SIZE = 11;

    /**
     * The work group size for all GPU kernels
     */
    private static final int WORK_GROUP_SIZE = 32;

    /**
     * The number of optimisations to perform in parallel
     */
    public static int MULTIPLEX_SIZE = WORK_GROUP_SIZE;

    /**
     * Static and public. fill() resets it to false before each run, and terminate() sets it to
     * true.
     */
    public static boolean isTerminated = false;

    /**
     * Read back from the device after every fill kernel has run. Its length is pixelCount rounded
     * up by Utilities.smallestMultipleToFit to the work-group size, so entries past pixelCount can
     * exist.
     */
    int[] filled;
    /**
     * Entry 0 is null. Entry k is the k-th largest ellipsoid, and k is the same index written into
     * ellipsoidArray and passed to the fill kernel.
     */
    QuickEllipsoid[] ellipsoids;

    /**
     * Volatile, so a thread that sees a non-null instance also sees the construction done before
     * it was published.
     */
    private static volatile EllipsoidFactor instance = null;

    /**
     * Any exception from initialize() is printed, not thrown, and devices is set to null. The
     * half-built instance is still returned, but the next getInstance() sees null devices and
     * builds again.
     */
    private EllipsoidFactor()
    {
        try
        {
        	initialize();
        }
        catch (final Exception e)
        {
            System.out.println(
                    "Something went wrong (" + e.getMessage() + ") " +
                            "when initialising Ellipsoid Factor. " +
                            "Run Check GPUs and try again.");
            devices = null;
        }
    }

    /**
     * A null devices array counts the same as a missing instance: the instance is dropped and
     * rebuilt under the class lock. After a failed initialisation, every call therefore retries
     * the whole OpenCL setup.
     */
    static EllipsoidFactor getInstance()
    {
        if (instance == null || devices == null)
        {
            // Clearing outside the lock makes the inner null check succeed, so a new instance is
            // built even when the old one was already published.
            instance = null; 

            synchronized (EllipsoidFactor.class)
            {
                if (instance == null)
                {
                    System.out.println("Instantiating a new EllipsoidFactor instance");
                    instance = new EllipsoidFactor();
                }
                else
                {
                    System.out.println("Reusing existing EllipsoidFactor instance");
                }
            }
        }
        return instance;
    }

    /**
     * Never creates an instance. It returns null before the first getInstance() call, after
     * shutdown(), and after a failed build.
     */
    public static EllipsoidFactor getActiveInstance()
    {
        return instance;
    }
    
    /**
     * Expects a stack whose slices are ByteProcessors, because grid sampling casts each slice. The
     * Regulator lock is held for seed sorting, buffer setup, optimisation and filling, and
     * released by the finally block. Early failures before the try unlock by hand before throwing.
     * The result is left in filled and ellipsoids.
     */
    final void fill(ImagePlus imagePlus)
    {
        // If another run holds the lock, this returns at once, and filled and ellipsoids keep
        // their previous values.
        if (!Regulator.tryLock())
            return;

        // Cleared before any work, so a run that fails part way leaves null results instead of
        // stale ones.
        isTerminated = false;
        filled = null;
        ellipsoids = null;

        int nDevices = 0;

        // Counts the devices across all platforms. A null devices array or a null platform entry
        // counts as zero.
        for (int i = 0; devices != null && i < devices.length; ++i)
        {
            if (devices[i] != null)
                nDevices += devices[i].length;
        }

        // This throw happens before the try, so the finally block will not release the lock and it
        // must be released here first.
        if (nDevices == 0)
        {
            Regulator.unlock();
            throw new IllegalStateException("No OpenCL resources available. Run Check GPUs and restart ImageJ");
        }

        final long start = System.nanoTime();

        final int width = imagePlus.getWidth();
        final int height = imagePlus.getHeight();
        final int depth = imagePlus.getImageStackSize();
        // Passed to the volume kernel and used to size filled. For 100x100x50 it is 500,000.
        final int pixelCount = width * height * depth;

        final e ellipsoidPoints = new e();

        System.out.println("Calculating grid points");

        // A spacing of 0 skips grid seeds, and a negative spacing unlocks and throws. With spacing
        // 8 on a 64x64x64 stack, x, y and z each take 0, 8, ..., 56, giving 512 positions, and
        // only those with a nonzero pixel become seeds.
        int gridSpacing = EllipsoidFactorSettings.getInstance().getGridSpacing();
        if (gridSpacing != 0)
        {
            if (gridSpacing < 0)
            {
                Regulator.unlock();
                throw new IllegalArgumentException("spacing must be > 0");
            }

            final int nSlices = imagePlus.getStackSize();
            final int nColumns = imagePlus.getWidth();
            final int nRows = imagePlus.getHeight();

            for (int z = 0; z < nSlices; z = z + gridSpacing)
            {
            	// ImageJ stack slices are numbered from 1, so slice z is fetched as z + 1.
            	final ByteProcessor bp =
            			(ByteProcessor) imagePlus.getStack().getProcessor(z + 1);
                for (int y = 0; y < nRows; y = y + gridSpacing)
                {
                    for (int x = 0; x < nColumns; x = x + gridSpacing)
                    {
                        // Any nonzero value counts as foreground, so 1 and 255 are treated alike.
                        if (bp.get(x, y) != 0)
                        {
                            ellipsoidPoints.a.add(new int[] {x, y, z});
                        }
                    }
                }
            }
        }

        // Released here and taken again before the seed array is built, so the skeleton and ridge
        // stages run without this run holding the lock.
        Regulator.unlock();

        System.out.println("Calculating skeleton points");

        int skeletonSpacing = EllipsoidFactorSettings.getInstance().getSkeletonSpacing();
        if (skeletonSpacing != 0)
        {
            // The lock is not held at this point, so this throw needs no unlock.
            if (skeletonSpacing < 0)
                throw new IllegalArgumentException("spacing must be > 0");

            // The returned instance is not kept; the call is made for its effect before the static
            // skeletonize() call.
            Skeletonize3D.getInstance();
            // Read as one byte per voxel in x-fastest order, matching the index built below.
            final byte[] skeleton = Skeletonize3D.skeletonize(imagePlus);
            final int[] size = new int[]{imagePlus.getWidth(), imagePlus.getHeight(), imagePlus.getImageStackSize()};
            final List<int[]> points = new ArrayList<>();

            for(int z = 0; z < size[2]; ++z)
            {
                final int sliceOffset = size[0] * size[1] * z;

                for(int y = 0; y < size[1]; ++y)
                {
                    final int rowOffset = size[0] * y;

                    for(int x = 0; x < size[0]; ++x)
                    {
                        // Index is x + w*y + w*h*z. For a 10x10 slice size, voxel (3, 2, 1) is at
                        // 100 + 20 + 3 = 123.
                        final int index = sliceOffset + rowOffset + x;

                        if (skeleton[index] != 0)
                        {
                            points.add(new int[]{x, y, z});
                        }
                    }
                }
            }

            final int limit = points.size();

            // Keeps every skeletonSpacing-th point in z, y, x scan order. With 10 points and
            // spacing 4, it keeps points 0, 4 and 8.
            for (int i = 0; i < limit; i = i + skeletonSpacing)
            {
                ellipsoidPoints.a.add(points.get(i));
            }
        }

        System.out.println("Calculating distance ridge points");

        // As with the other sources, a spacing of 0 skips this source and a negative spacing
        // throws.
        final int ridgeSpacing = EllipsoidFactorSettings.getInstance().getRidgeSpacing(); // distanceRidge
        if (ridgeSpacing != 0)
        {
            if (ridgeSpacing < 0)
                throw new IllegalArgumentException("spacing must be > 0");

            final List<int[]> points = new ArrayList<>();
            RidgePoint.getInstance();
            // Read as one float per voxel in the same x-fastest order as the skeleton array.
            final float[] ridgeArray = RidgePoint.distanceRidgeFilter(imagePlus);

            final int[] size = new int[]{imagePlus.getWidth(), imagePlus.getHeight(), imagePlus.getImageStackSize()};

            for(int z = 0; z < size[2]; ++z)
            {
                final int zOffset = size[0] * size[1] * z;
                for(int y = 0; y < size[1]; ++y)
                {
                    final int yOffset = zOffset + size[0] * y;
                    for(int x = 0; x < size[0]; ++x)
                    {
                        // Only voxels whose ridge value is above 1.0 are candidates. The spacing
                        // then thins them in scan order, just as for skeleton points.
                        if (ridgeArray[yOffset + x] > 1.0f) // distanceRidge
                        {
                            points.add(new int[]{x, y, z});
                        }
                    }
                }
            }

            final int limit = points.size();

            for (int i = 0; i < limit; i = i + ridgeSpacing)
            {
                ellipsoidPoints.a.add(points.get(i));
            }
        }

        // Its result is not checked; the code below runs either way and unlocks in the finally
        // block.
        Regulator.tryLock();

        final double[] seeds = ellipsoidPoints.a();
        ellipsoidPoints.b();
        // seeds holds four entries per seed point, so its length divided by four counts the
        // points. The same count times four is passed to each optimiser thread.
        final int nSeedPoints = seeds.length / 4;

        // With no seeds, nothing can be optimised. This check sits before the try, so it unlocks
        // by hand.
        if (nSeedPoints == 0)
        {
            Regulator.unlock();
            throw new IllegalStateException("No seed points available for ellipsoid fitting");
        }

        // Built once, shuffled, and shared by every context. It has four shorts per point, with
        // the fourth always left at zero.
        final short[] stackSurfacePoints = getStackSurfacePoints(width, height, depth);

        try
        {
            EllipsoidFactorSettings.getInstance();
            // MULTIPLEX_SIZE is static and read by every helper and every thread, so it must be
            // set before any buffer is sized. The settings method halves 32 until every buffer
            // fits the device memory, and throws an IOException, caught below, when even one
            // channel does not fit.
            MULTIPLEX_SIZE = EllipsoidFactorSettings.calculateChannelCount(width, height, depth, nSeedPoints);
            System.out.println("Optimising ellipsoids in " + MULTIPLEX_SIZE + " multiplexed channels");

            EllipsoidFactorSettings.getInstance();
            // Sets how many queues per device receive buffers and arguments. The queue index
            // itself is built from INITIALISED_THREADS_PER_DEVICE.
            final int optimisersPerQueue = EllipsoidFactorSettings.getThreadsPerDevice();

            // Prepare rays and reset kernel
            final int nStackSurfacePoints =
                    width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2;
            // The surface count is the same face formula that getStackSurfacePoints() fills. For
            // 10x10x10 it is 200 + 160 + 128 = 488 points, and this rounds that count to a whole
            // number of work groups for the raytrace kernel.
            final int requiredRayThreads = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, nStackSurfacePoints);
            final int hashTableSize = Utilities.smallestPowerTwo(nStackSurfacePoints);
            // Rounds the hash table size up to a multiple of the work-group size. A 512-slot table
            // gives 512 threads, and a 16-slot table gives 32.
            final long hashRequiredThreads =
                    (long) Math.ceil(hashTableSize / (double) WORK_GROUP_SIZE) * WORK_GROUP_SIZE;

            System.out.println("nStackSurfacePoints is " + nStackSurfacePoints +
                    ", divided into " + requiredRayThreads + " workItems in " +
                    (requiredRayThreads / WORK_GROUP_SIZE) + " workgroups");

            System.out.println("hashTableSize is " + hashTableSize + " and hash_global_work_size is " + hashRequiredThreads);

            System.out.println("Number of seed points = " + nSeedPoints);

            // One context per device, and two queues per device. With two GPUs that is 2 contexts
            // and 4 queues.
            final int nContext = contexts.length; // devices
            final int nQueue = commandQueues.length; // devices x queues

            // One host pointer to the surface points, copied into a separate buffer in each
            // context, because buffers can't cross contexts.
            final Pointer stackSurfacePointsPointer = Pointer.to(stackSurfacePoints); // not per device

            final cl_mem[] d_Images = new cl_mem[nContext]; // device
            final cl_mem[] d_StackSurfacePoints = new cl_mem[nContext]; // device

            // Each queue needs MULTIPLEX_SIZE * ELLIPSOID_SIZE * 4 doubles. With 32 channels that
            // is 32 * 11 * 4 = 1408 doubles per queue, and volumes uses the same size.
            final double[][] O_A_Multiplex = new double[nQueue][MULTIPLEX_SIZE * ELLIPSOID_SIZE * 4]; // per queue
            final double[][] volumes = new double[nQueue][MULTIPLEX_SIZE * ELLIPSOID_SIZE * 4]; // per queue
            final int[][] nCounts = new int[nQueue][MULTIPLEX_SIZE]; // per queue
            final int[][] flipFlags = new int[nQueue][MULTIPLEX_SIZE]; // per queue
            // Four doubles per channel. A thread writes each channel's ray data here and copies it
            // to d_ray_array_Multiplex, which the bump kernel reads.
            final double[][] ray_array_Multiplex = new double[nQueue][MULTIPLEX_SIZE * 4]; // per queue
            // Host copy of each channel's status. It changes only when volumeCheck() or
            // statusCheck() reads the device buffer into it.
            final short[][] volumeStatus = new short[nQueue][MULTIPLEX_SIZE]; // per queue

            final Pointer[] nCountPointer = new Pointer[nQueue]; // per queue
            final Pointer[] flipFlagsPointer = new Pointer[nQueue]; // per queue
            final Pointer[] elPointer = new Pointer[nQueue]; // per queue
            final Pointer[] volumesPointer = new Pointer[nQueue]; // per queue
            final Pointer[] ray_array_Pointer = new Pointer[nQueue]; // per queue
            final Pointer[] volumeStatusPointer = new Pointer[nQueue]; // per queue

            final cl_mem[] d_point_table_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_point_collisions_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_contactPoint_array_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_sd_array_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_O_A_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_volumes = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_nCounts = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_flipFlags = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_ray_array_Multiplex = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_multiplexTerminationStatus = new cl_mem[nQueue]; // per queue
            final cl_mem[] d_nContactPoints_Multiplex = new cl_mem[nQueue]; // per queue

            final List<QuickEllipsoid> completeEllipsoids = new ArrayList<>();

            // The image is uploaded through the device's first queue, i *
            // INITIALISED_THREADS_PER_DEVICE. It stays on the device until filling ends, because
            // the fill kernel reads it too.
            for (int i = 0; i < nContext; ++i)
            {
                d_Images[i] = Utilities.imagePlusToDeviceBuffer(imagePlus, contexts[i], commandQueues[i * INITIALISED_THREADS_PER_DEVICE], CL.CL_MEM_READ_ONLY);
                d_StackSurfacePoints[i] = CL.clCreateBuffer(
                        contexts[i],
                        CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
                        Sizeof.cl_short * stackSurfacePoints.length,
                        stackSurfacePointsPointer,
                        null);

                // Set up buffers and parameters for ellipsoid fitting
                for (int j = 0; j < optimisersPerQueue; ++j)
                {
                    // Device 1, slot 1 gives queue 1 * 2 + 1 = 3, the same index initialize() used
                    // for that queue's kernels.
                    final int queue = i * INITIALISED_THREADS_PER_DEVICE + j;
                    // These pointers wrap the host arrays themselves, so a blocking read through
                    // them updates the arrays that the loops in contains() and inProgress() scan.
                    nCountPointer[queue] = Pointer.to(nCounts[queue]);
                    flipFlagsPointer[queue] = Pointer.to(flipFlags[queue]);
                    elPointer[queue] = Pointer.to(O_A_Multiplex[queue]);
                    volumesPointer[queue] = Pointer.to(volumes[queue]);
                    ray_array_Pointer[queue] = Pointer.to(ray_array_Multiplex[queue]);
                    volumeStatusPointer[queue] = Pointer.to(volumeStatus[queue]);

                    // One cl_ulong per hash slot per channel. A 512-slot table with 32 channels
                    // needs 512 * 32 * 8 = 131,072 B.
                    d_point_table_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                            Sizeof.cl_ulong * hashTableSize * MULTIPLEX_SIZE,
                            null, null);
                    System.out.println("Setting collision point buffer with size = " + (32L * hashTableSize * MULTIPLEX_SIZE) + "");
                    // 32 B per slot per channel: 512 * 32 * 32 = 524,288 B for the same case.
                    // calculateMultiplexSize() halves the channel count until this product fits
                    // one allocation.
                    d_point_collisions_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                            32L * hashTableSize * MULTIPLEX_SIZE,
                            null, null);
                    // The same size as the collision buffer. The contains kernel writes it and the
                    // bump and turn kernels read it.
                    d_contactPoint_array_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                    		32L * hashTableSize * MULTIPLEX_SIZE,
                            null, null);
                    d_sd_array_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                            Sizeof.cl_double * hashTableSize * MULTIPLEX_SIZE,
                            null, null);
                    // Created from the freshly allocated host arrays, so every channel starts from
                    // all zeros on the device.
                    d_O_A_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                            Sizeof.cl_double * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE,
                            elPointer[queue], null);
                    d_volumes[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                            Sizeof.cl_double * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE,
                            volumesPointer[queue], null);
                    d_nContactPoints_Multiplex[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                            Sizeof.cl_int * MULTIPLEX_SIZE, null, null);
                    d_nCounts[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                            Sizeof.cl_int * MULTIPLEX_SIZE, nCountPointer[queue], null);
                    d_flipFlags[queue] = CL.clCreateBuffer(contexts[i], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                            Sizeof.cl_int * MULTIPLEX_SIZE,
                            flipFlagsPointer[queue], null);
                    // Read-only on the device, so only the host can change the ray data, by
                    // writing to this buffer.
                    d_ray_array_Multiplex[queue] =
                            CL.clCreateBuffer(contexts[i],
                                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
                                    Sizeof.cl_double * 4 * MULTIPLEX_SIZE,
                                    ray_array_Pointer[queue], null);
                    // Each channel's status starts as the zero left in the new host array.
                    // IN_PROGRESS is bit 1, so zero also means not in progress.
                    d_multiplexTerminationStatus[queue] =
                            CL.clCreateBuffer(contexts[i],
                                    CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                                    Sizeof.cl_short * MULTIPLEX_SIZE,
                                    volumeStatusPointer[queue], null);

                    // Bound once per run, because each queue owns this kernel object and no other
                    // thread sets its arguments.
                    clSetKernelArg(raytrace_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                    clSetKernelArg(raytrace_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_ray_array_Multiplex[queue]));
                    clSetKernelArg(raytrace_kernels[queue], 2,
                            Sizeof.cl_int, Pointer.to(new int[]{width}));
                    clSetKernelArg(raytrace_kernels[queue], 3,
                            Sizeof.cl_int, Pointer.to(new int[]{height}));
                    clSetKernelArg(raytrace_kernels[queue], 4,
                            Sizeof.cl_int, Pointer.to(new int[]{nStackSurfacePoints}));
                    clSetKernelArg(raytrace_kernels[queue], 5,
                            Sizeof.cl_mem, Pointer.to(d_Images[i]));
                    clSetKernelArg(raytrace_kernels[queue], 6,
                            Sizeof.cl_mem, Pointer.to(d_StackSurfacePoints[i]));
                    clSetKernelArg(raytrace_kernels[queue], 7,
                            Sizeof.cl_mem, Pointer.to(d_point_table_Multiplex[queue]));

                    // Clears this queue's point table and collision table.
                    clSetKernelArg(reset_kernels[queue], 0,
                            Sizeof.cl_mem, Pointer.to(d_point_table_Multiplex[queue]));
                    clSetKernelArg(reset_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_point_collisions_Multiplex[queue]));

                    // Works on the point and collision tables together with the counts buffer, and
                    // receives the channel count and table size as plain ints.
                    clSetKernelArg(gaps_kernels[queue], 0,
                            Sizeof.cl_mem, Pointer.to(d_point_table_Multiplex[queue]));
                    clSetKernelArg(gaps_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_point_collisions_Multiplex[queue]));
                    clSetKernelArg(gaps_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_nCounts[queue]));
                    clSetKernelArg(gaps_kernels[queue], 3,
                            Sizeof.cl_int, Pointer.to(new int[]{MULTIPLEX_SIZE}));
                    clSetKernelArg(gaps_kernels[queue], 4,
                            Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));

                    clSetKernelArg(reset_counter_kernels[queue], 0,
                    		Sizeof.cl_mem, Pointer.to(d_nCounts[queue]));

                    // Reads the ellipsoids, collisions and counts, and writes one double per slot
                    // per channel into the sd buffer.
                    clSetKernelArg(ellipsoid_distances_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(new int[] {hashTableSize}));
                    clSetKernelArg(ellipsoid_distances_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_distances_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_point_collisions_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_distances_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_nCounts[queue]));
                    clSetKernelArg(ellipsoid_distances_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_sd_array_Multiplex[queue]));

                    // Receives MULTIPLEX_SIZE as the channel count, and writes contact points and
                    // the counts that contains() reads back.
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(new int[] {MULTIPLEX_SIZE}));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 1,
                            Sizeof.cl_int, Pointer.to(new int[] {hashTableSize}));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_nCounts[queue]));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 5,
                            Sizeof.cl_mem, Pointer.to(d_point_collisions_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 6,
                            Sizeof.cl_mem, Pointer.to(d_contactPoint_array_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_contains_kernels[queue], 7,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    // Receives VECTOR_INCREMENT as its step, plus the volumes, status and
                    // contact-count buffers it shares with the status kernel.
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 0,
                            Sizeof.cl_double, Pointer.to(new double[] {VECTOR_INCREMENT}));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_nCounts[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_point_collisions_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_sd_array_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 5,
                            Sizeof.cl_mem, Pointer.to(d_volumes[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 6,
                            Sizeof.cl_int, Pointer.to(new long[] {hashTableSize}));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 7,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));
                    clSetKernelArg(ellipsoid_initialise_kernels[queue], 8,
                            Sizeof.cl_mem, Pointer.to(d_nContactPoints_Multiplex[queue]));

                    // Arguments 1 to 4 are bound here. Argument 0 is set per call by
                    // initialOblation() and inflateToFit().
                    clSetKernelArg(ellipsoid_dilate_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_dilate_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));
                    clSetKernelArg(ellipsoid_dilate_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_dilate_kernels[queue], 4,
                            Sizeof.cl_int, Pointer.to(new int[] {CONTACT_SENSITIVITY}));

                    // Arguments 1 to 5 are bound here. Argument 0, the factor, is set by
                    // shrinkToFit() before each contraction loop.
                    clSetKernelArg(ellipsoid_contract_kernels[queue], 1,
                            Sizeof.cl_double, Pointer.to(new double[] {VECTOR_INCREMENT}));
                    clSetKernelArg(ellipsoid_contract_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_contract_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));
                    clSetKernelArg(ellipsoid_contract_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_contract_kernels[queue], 5,
                            Sizeof.cl_int, Pointer.to(new int[] {CONTACT_SENSITIVITY}));

                    // Only the buffer arguments, 2 and 3, are bound here. wiggle() supplies the
                    // two vectors each time it runs.
                    clSetKernelArg(ellipsoid_wiggle_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_wiggle_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    // MAX_DRIFT is the square root of 3, the length of a unit voxel's diagonal.
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(new int[] {hashTableSize}));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 1,
                            Sizeof.cl_double, Pointer.to(new double[] {MAX_DRIFT}));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_ray_array_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 5,
                            Sizeof.cl_mem, Pointer.to(d_contactPoint_array_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_bump_kernels[queue], 6,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    clSetKernelArg(ellipsoid_turn_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(new int[] {hashTableSize}));
                    clSetKernelArg(ellipsoid_turn_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_turn_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_turn_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_contactPoint_array_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_turn_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    // The voxel count is passed as a double, for example 500,000.0 for 100x100x50.
                    clSetKernelArg(ellipsoid_volume_kernels[queue], 0,
                            Sizeof.cl_double, Pointer.to(new double[] {pixelCount}));
                    clSetKernelArg(ellipsoid_volume_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_volume_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_volumes[queue]));
                    clSetKernelArg(ellipsoid_volume_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    // getMaxIterations() never returns less than 1, so the status kernel always
                    // gets a positive limit.
                    clSetKernelArg(ellipsoid_status_kernels[queue], 0,
                            Sizeof.cl_int, Pointer.to(
                                    new int[] {EllipsoidFactorSettings.getInstance().getMaxIterations()}));
                    clSetKernelArg(ellipsoid_status_kernels[queue], 1,
                            Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));
                    clSetKernelArg(ellipsoid_status_kernels[queue], 2,
                            Sizeof.cl_mem, Pointer.to(d_nContactPoints_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_status_kernels[queue], 3,
                            Sizeof.cl_mem, Pointer.to(d_O_A_Multiplex[queue]));
                    clSetKernelArg(ellipsoid_status_kernels[queue], 4,
                            Sizeof.cl_mem, Pointer.to(d_volumes[queue]));

                    // The first argument is the constant 1, and the buffers are this queue's flip
                    // flags and status.
                    clSetKernelArg(ellipsoid_reset_counter_kernels[queue], 0,
                    		Sizeof.cl_int, Pointer.to(new int[]{1}));
                    clSetKernelArg(ellipsoid_reset_counter_kernels[queue], 1,
                    		Sizeof.cl_mem, Pointer.to(d_flipFlags[queue]));
                    clSetKernelArg(ellipsoid_reset_counter_kernels[queue], 2,
                    		Sizeof.cl_mem, Pointer.to(d_multiplexTerminationStatus[queue]));

                    // Reset the point tables
                    clEnqueueNDRangeKernel(commandQueues[queue], reset_kernels[queue], 1, null,
                            new long[]{hashRequiredThreads * MULTIPLEX_SIZE},
                            new long[]{WORK_GROUP_SIZE}, 0,
                            null, null);
                }
            }
            // Run one optimiser thread per command queue
            final AtomicInteger multiplexCounter = new AtomicInteger(0);
            // One thread per queue. Threads and queues pair one to one through threadID.
            final Thread[] threads = new Thread[nQueue];

            for (int threadID = 0; threadID < threads.length; ++threadID)
            {
                // Every thread receives the same multiplexCounter, seeds, this instance and the
                // completeEllipsoids list, plus all the per-queue arrays, which it indexes with
                // its threadID.
                threads[threadID] = new Thread(
                        new c(
                                this,
                                multiplexCounter, nSeedPoints * 4, nSeedPoints, seeds, ray_array_Multiplex, threadID,
                                d_ray_array_Multiplex, ray_array_Pointer, requiredRayThreads, hashRequiredThreads, d_nCounts,
                                nCountPointer, nCounts, O_A_Multiplex, d_O_A_Multiplex, elPointer, d_multiplexTerminationStatus, volumeStatusPointer,
                                d_flipFlags, flipFlagsPointer, flipFlags, volumeStatus, d_volumes, volumesPointer, volumes, completeEllipsoids
                        )
                );
            }

            // All threads are started before any join, so the queues on every device run at the
            // same time.
            for (int i = 0; i < threads.length; ++i)
            {
                threads[i].start();
            }

            for (final Thread thread : threads)
            {
                try
                {
                    // An interrupt is ignored and the loop moves on to the next thread, so the
                    // ellipsoids may be read while that thread is still running.
                    thread.join();
                }
                catch (final InterruptedException ignored)
                {
                }
            }

            // The optimisation stage is shown as complete before filling starts.
            IJ.showProgress(1.0);

            System.out.println("Clearing device buffers...");

            // d_Images is not in this list, because the fill kernel still reads it. It is released
            // after filling.
            Utilities.clearDeviceBuffers(
                    d_StackSurfacePoints, d_point_table_Multiplex, d_point_collisions_Multiplex,
                    d_nCounts, d_O_A_Multiplex, d_volumes, d_flipFlags,
                    d_contactPoint_array_Multiplex, d_sd_array_Multiplex,
                    d_ray_array_Multiplex, d_multiplexTerminationStatus,
                    d_nContactPoints_Multiplex);

            System.out.println("Clearing host arrays and pointers");

            // Drops the per-queue host arrays once the device buffers built from them are gone.
            for (int i = 0; i < nQueue; ++i)
            {
                O_A_Multiplex[i] = null;
                volumes[i] = null;
                nCounts[i] = null;
                flipFlags[i] = null;
                ray_array_Multiplex[i] = null;
                volumeStatus[i] = null;
            }

            Utilities.clearPointers(
                    nCountPointer, flipFlagsPointer, elPointer, volumesPointer,
                    ray_array_Pointer, volumeStatusPointer);

            // Largest ellipsoids first
            completeEllipsoids.sort((ellipsoidA, ellipsoidB) -> Double.compare(ellipsoidB.getVolume(), ellipsoidA.getVolume()));
            // The null at index 0 shifts every ellipsoid up by one, so index 0 never names an
            // ellipsoid and the largest ellipsoid is at index 1.
            completeEllipsoids.add(0, null);
            final int nEllipsoids = completeEllipsoids.size();

            System.out.println("Sorted " + (nEllipsoids - 1) + " ellipsoids and added a null at zero for background");
            System.out.print("Assigning maximal ellipsoids... ");

            // 20 doubles per ellipsoid: centre, axis-aligned radii and three tensor rows, each padded to 4
            final double[] ellipsoidArray = new double[nEllipsoids * 20];
            // Index 0 stays null, so both this array and ellipsoidArray line up with the fill
            // kernel's ellipsoid index.
            ellipsoids = new QuickEllipsoid[nEllipsoids];

            for (int maxEIndex = 1; maxEIndex < nEllipsoids; ++maxEIndex)
            {
                // Each ellipsoid takes 20 doubles: the centre at +0 to +2, the axis-aligned radii
                // at +4 to +6, and the tensor rows at +8, +12 and +16. Slots +3, +7, +11, +15 and
                // +19 stay zero. Ellipsoid 2 uses entries 40 to 59.
                final int index = maxEIndex * 20;
                final QuickEllipsoid ellipsoid = completeEllipsoids.get(maxEIndex);
                ellipsoids[maxEIndex] = ellipsoid;
                final double[] centroid = ellipsoid.getCentre();
                System.arraycopy(centroid, 0, ellipsoidArray, index, 3);
                final double[] radii = ellipsoid.getRadii();
                final double[][] rotation = ellipsoid.getRotation();
                // Row i of the rotation holds the i-th coordinate of each axis, so this gives the
                // half extent along x, y or z. For radii (3, 2, 1) rotated 45 degrees about z, row
                // 0 is (0.707, -0.707, 0), and the result is sqrt(4.5 + 2) ≈ 2.55.
                final double axisAlignedRadiusX = getAxisAlignedRadius(rotation[0], radii);
                final double axisAlignedRadiusY = getAxisAlignedRadius(rotation[1], radii);
                final double axisAlignedRadiusZ = getAxisAlignedRadius(rotation[2], radii);
                ellipsoidArray[index + 4] = axisAlignedRadiusX;
                ellipsoidArray[index + 5] = axisAlignedRadiusY;
                ellipsoidArray[index + 6] = axisAlignedRadiusZ;
                // With T, the fill kernel can test a voxel with (x − c)ᵀ·T·(x − c) ≤ 1 instead of
                // rotating it.
                final double[][] ellipsoidTensor = ellipsoid.getEllipsoidTensor();
                System.arraycopy(ellipsoidTensor[0], 0, ellipsoidArray, index + 8, 3);
                System.arraycopy(ellipsoidTensor[1], 0, ellipsoidArray, index + 12, 3);
                System.arraycopy(ellipsoidTensor[2], 0, ellipsoidArray, index + 16, 3);
            }

            System.out.println("Created array of sorted ellipsoids");

            // Rounded up to whole work groups, so the buffer has room for every work-item index.
            final int fillRequiredThreads = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, pixelCount);

            filled = new int[fillRequiredThreads];

            final Pointer ellipsoidPointer = Pointer.to(ellipsoidArray);
            final Pointer filledPointer = Pointer.to(filled);

            // Both buffers are created in context 0, so filling runs only on the first device,
            // through queue 0.
            final cl_mem d_e_array = CL.clCreateBuffer(contexts[0], CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_double * ellipsoidArray.length, ellipsoidPointer, null);
            final cl_mem d_filled = CL.clCreateBuffer(contexts[0], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_int * filled.length, filledPointer, null);

            // Reuse d_Images from the optimisation stage
            clSetKernelArg(ellipsoid_fill_kernels[0], 7,
                    Sizeof.cl_int, Pointer.to(new int[] {imagePlus.getWidth()}));
            clSetKernelArg(ellipsoid_fill_kernels[0], 8,
                    Sizeof.cl_int, Pointer.to(new int[] {imagePlus.getHeight()}));
            clSetKernelArg(ellipsoid_fill_kernels[0], 9,
                    Sizeof.cl_int, Pointer.to(new int[] {imagePlus.getImageStackSize()}));
            clSetKernelArg(ellipsoid_fill_kernels[0], 10,
                    Sizeof.cl_mem, Pointer.to(d_e_array));
            clSetKernelArg(ellipsoid_fill_kernels[0], 11,
                    Sizeof.cl_mem, Pointer.to(d_Images));
            clSetKernelArg(ellipsoid_fill_kernels[0], 12,
                    Sizeof.cl_mem, Pointer.to(d_filled));


            // Fills are chained one after another, and the host waits once per batch of 256.
            final int maxConcurrentFillEllipsoids = 256;
            // Includes the null at index 0. For 600 entries this gives ceil(600 / 256) = 3
            // batches.
            final int numFillingGroups = (int) Math.ceil(nEllipsoids / (double) maxConcurrentFillEllipsoids);

            System.out.println("Enqueuing " + numFillingGroups + " batches of " + maxConcurrentFillEllipsoids + " ellipsoids for filling");

            final long fillingStart = System.nanoTime();

            // A marker gives the first fill an event to wait on, so every fill can use the same
            // one-event wait list.
            final cl_event markerEvent = new cl_event();
            clEnqueueMarkerWithWaitList(commandQueues[0], 0, null, markerEvent);

            cl_event lastEvent = markerEvent;

            // Starts at 1 to skip the background entry. For 600 entries, the batches are [1, 257),
            // [257, 513) and [513, 600).
            for (int ellipsoidStartIndex = 1; ellipsoidStartIndex < ellipsoids.length; ellipsoidStartIndex += maxConcurrentFillEllipsoids)
            {
                cl_event groupLastEvent = null;

	            // The last batch is cut off at the array end.
	            final int ellipsoidEndIndex =
		            Math.min(ellipsoidStartIndex + maxConcurrentFillEllipsoids, ellipsoids.length);

                for (int maxEIndex = ellipsoidStartIndex; maxEIndex < ellipsoidEndIndex; ++maxEIndex)
                {
		            final cl_event fillEvent = new cl_event();

                	// Each fill waits for the previous one; the first of a batch waits for the previous batch
		            final cl_event[] waitEvents =
                        maxEIndex == ellipsoidStartIndex
                        ? new cl_event[] {lastEvent}
                        : new cl_event[] {groupLastEvent};
                    
	                // The same 20-double stride used when the array was built.
	                final int offsetIndex = maxEIndex * 20;

	                final double x = ellipsoidArray[offsetIndex + 0];
                    final double y = ellipsoidArray[offsetIndex + 1];
                    final double z = ellipsoidArray[offsetIndex + 2];

                    final double ellipsoidAxisAlignedRadiusX = ellipsoidArray[offsetIndex + 4];
                    final double ellipsoidAxisAlignedRadiusY = ellipsoidArray[offsetIndex + 5];
                    final double ellipsoidAxisAlignedRadiusZ = ellipsoidArray[offsetIndex + 6];

                    // Origin is one voxel below the bounding box, truncated and clamped at 0. For
                    // x = 10.4 and radius 3.2, (int) 6.2 gives 6, and (int) (6.4 + 2) gives a size
                    // of 8.
                    int originX = (int) (x - ellipsoidAxisAlignedRadiusX - 1);
                    int originY = (int) (y - ellipsoidAxisAlignedRadiusY - 1);
                    int originZ = (int) (z - ellipsoidAxisAlignedRadiusZ - 1);
                    originX = Math.max(originX, 0);
                    originY = Math.max(originY, 0);
                    originZ = Math.max(originZ, 0);
                    int sizeX = (int) ((2 * ellipsoidAxisAlignedRadiusX) + 2);
                    int sizeY = (int) ((2 * ellipsoidAxisAlignedRadiusY) + 2);
                    int sizeZ = (int) ((2 * ellipsoidAxisAlignedRadiusZ) + 2);
                    // Size is trimmed so the box ends at the stack edge. With origin 6 and width
                    // 12, a size of 8 becomes 6.
                    sizeX = Math.min(sizeX, width - originX);
                    sizeY = Math.min(sizeY, height - originY);
                    sizeZ = Math.min(sizeZ, depth - originZ);
                    // The product of the three clipped sizes: a box of 8x8x6 gives 384 voxels, and
                    // one work-item is launched per voxel after rounding up.
                    final int volumeSize = sizeX * sizeY * sizeZ;
                    final long requiredFillingThreads = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, volumeSize);
                    // One kernel object serves every ellipsoid. Its arguments can change between
                    // enqueues because each enqueue uses the values set at the time of the call.
                    clSetKernelArg(ellipsoid_fill_kernels[0], 0,
                            Sizeof.cl_int, Pointer.to(new int[]{maxEIndex}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 1,
                            Sizeof.cl_int, Pointer.to(new int[]{originX}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 2,
                            Sizeof.cl_int, Pointer.to(new int[]{originY}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 3,
                            Sizeof.cl_int, Pointer.to(new int[]{originZ}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 4,
                            Sizeof.cl_int, Pointer.to(new int[]{sizeX}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 5,
                            Sizeof.cl_int, Pointer.to(new int[]{sizeY}));
                    clSetKernelArg(ellipsoid_fill_kernels[0], 6,
                            Sizeof.cl_int, Pointer.to(new int[]{sizeZ}));
                    // Each fill waits on the event before it, so ellipsoids are written strictly
                    // in order, largest first.
                    clEnqueueNDRangeKernel(commandQueues[0], ellipsoid_fill_kernels[0], 1, null,
                            new long[]{requiredFillingThreads}, new long[]{WORK_GROUP_SIZE}, 1, waitEvents,
                            fillEvent);

                    // The previous event was only needed as this fill's wait list, and the enqueue
                    // call has already taken it.
                    if (groupLastEvent != null)
		                clReleaseEvent(groupLastEvent);

		            groupLastEvent = fillEvent;
                }

	            // The host blocks at the end of each batch, which bounds how many fills are queued
	            // but not yet run.
	            clWaitForEvents(1, new cl_event[] { groupLastEvent });

	            // The first pass releases the marker. Each later pass releases the event that
	            // ended the batch before it.
	            clReleaseEvent(lastEvent);
	            lastEvent = groupLastEvent;
            }

            // A blocking read, so filled holds the device results by the time the call returns.
            clEnqueueReadBuffer(commandQueues[0], d_filled, CL_TRUE, 0,
                    Sizeof.cl_int * filled.length, filledPointer, 0, null, null);

	        // Releases the event that ended the last batch. With no ellipsoids, the loop never
	        // runs and this releases the marker.
	        clReleaseEvent(lastEvent);

            final long fillingEnd = System.nanoTime();
            final int fillingMs = (int) ((fillingEnd - fillingStart) / 1000000.0);
            // The divisor counts the background entry as well, so for 600 entries it divides by
            // 600.
            final int fillingMicroOne = (int) ((fillingEnd - fillingStart) / (ellipsoids.length * 1000.0));

            System.out.println("Host-enqueued ellipsoid filling done in " + fillingMs + "" + fillingMicroOne + " \u00b5s per ellipsoid)");

            System.out.println("Complete. Cleaning up device buffers...");

            // d_Images is released only now, because the fill kernel read it.
            Utilities.clearDeviceBuffers(d_Images, new cl_mem[] { d_e_array }, new cl_mem[] {d_filled});

            final double preciseTime = (System.nanoTime() - start) / 1000000.0;
            // The divisor includes the background entry.
            final double preciseEllipsoidTime = preciseTime / nEllipsoids;

            System.out.println("Finished in " + (int) preciseTime + " ms using " + nQueue +
                    " threads over " + nContext + " devices (" + (int) preciseEllipsoidTime + " ms per ellipsoid)");
        }
        catch (final IOException exception)
        {
            // Only IOException is caught. Other exceptions still pass through the finally block
            // and propagate.
            System.out.println("Couldn't accommodate the image on the GPU");
        }
        finally
        {
            // Runs on every path out of the try, including exceptions, so the lock taken for this
            // run is released.
            Regulator.unlock();
        }
    }

    /**
     * Resets each channel's contact counter with one work-item per channel, then runs the contains
     * kernel over required work-items, and reads the counts back with a blocking read. nPoints
     * must be the array behind nCountPointer. volumeStatus is not refreshed here, so the tally
     * uses the status from the last volumeCheck() or statusCheck().
     */
    private static int contains(
            final int indx, final cl_mem d_nCounts, final Pointer nCountPointer,
            final int[] nPoints, final long required, final short[] volumeStatus)
    {
        // Counts only channels that are both in contact and still in progress, so finished
        // channels never add to it.
        int check = 0;

	    // Reset the contact counters
	    clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_reset_counter_kernels[indx], 1, null,
			    new long[] {MULTIPLEX_SIZE}, new long[] {1}, 0, null, null);

        // Check for actual and potential neighbours
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_contains_kernels[indx], 1, null, new long[]{required}, new long[]{WORK_GROUP_SIZE}, 0, null, null);

        // Copy counts from device to host
        clEnqueueReadBuffer(commandQueues[indx], d_nCounts, CL_TRUE, 0, Sizeof.cl_int * MULTIPLEX_SIZE, nCountPointer, 0, null, null);

        // Tally up the counts
        for (int i = 0; i < MULTIPLEX_SIZE; ++i)
        {
            // IN_PROGRESS is 1, so this tests the lowest bit. A status of 3 counts, while 0 or 2
            // does not.
            if (nPoints[i] > 0 && (volumeStatus[i] & IN_PROGRESS) != 0)
            {
                ++check;
            }
        }

        return check;
    }

    /**
     * Dilates all channels with the factor (0, 1, 1, 0) until contains() reports every one of the
     * MULTIPLEX_SIZE channels, or SAFETY_MAX passes have run. Finished channels never count, so
     * with any channel not in progress the loop runs all 1000 passes.
     */
    public static void initialOblation(final int indx, final cl_mem d_nCounts, final Pointer nCountPointer, final int[] nPoints, final long required, final short[] volumeStatus)
    {
        int check = 0;
        int count = 0;
        // Four doubles to match the 4 * cl_double argument size. It has increments in the middle
        // two entries and zeros at both ends.
        final double[] factor_id = new double[] {0, VECTOR_INCREMENT, VECTOR_INCREMENT, 0};

        // The factor is set once, before the loop, and every dilate pass in the loop reuses it.
        clSetKernelArg(ellipsoid_dilate_kernels[indx], 0, 4 * Sizeof.cl_double, Pointer.to(factor_id));
        while (check < MULTIPLEX_SIZE && count < SAFETY_MAX)
        {
            clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_dilate_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            check = contains(indx, d_nCounts, nCountPointer, nPoints, required, volumeStatus);
            count += 1;
        }
    }

    /**
     * Contracts until no in-progress channel has contacts or MAX_INFLATION_STEPS (50) passes have
     * run, then contracts once more. factor_id must hold four doubles.
     */
    public static void shrinkToFit(final int indx, final cl_mem d_nCounts, final Pointer nCountPointer, final int[] nPoints, final long required, final double[] factor_id, final short[] volumeStatus)
    {
        // Return if it is already shrunk to fit
        int check = contains(indx, d_nCounts, nCountPointer, nPoints, required, volumeStatus);
        // If no in-progress channel has contacts, nothing is contracted, not even the final step.
        if (check == 0)
            return;

        int count = 0;
        clSetKernelArg(ellipsoid_contract_kernels[indx], 0, 4 * Sizeof.cl_double, Pointer.to(factor_id));

        // Stops at 50 passes even if some channels still report contacts, and the extra
        // contraction below still runs.
        while (check > 0 && count < MAX_INFLATION_STEPS)
        {
            clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_contract_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            check = contains(indx, d_nCounts, nCountPointer, nPoints, required, volumeStatus);
            count += 1;
        }

        // Take a conservative step
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_contract_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /**
     * Dilates with factor_id until every in-progress channel reports contacts, or 50 passes have
     * run. It returns at once if all MULTIPLEX_SIZE channels already count.
     */
    public static void inflateToFit(final int indx, final cl_mem d_nCounts, final Pointer nCountPointer, final int[] nPoints, final long required, final double[] factor_id, final short[] volumeStatus)
    {
        int check = contains(indx, d_nCounts, nCountPointer, nPoints, required, volumeStatus);
        if (check == MULTIPLEX_SIZE)
            return;

        // Number of channels still being optimised
        int nInProgress = 0;

        // The target is the number of in-progress channels, not MULTIPLEX_SIZE, so finished
        // channels don't keep the loop running.
        for (int i = 0; i < MULTIPLEX_SIZE; ++i)
        {
            if ((volumeStatus[i] & IN_PROGRESS) != 0)
                ++nInProgress;
        }

        // With no channel in progress, the loop's target would be zero and the loop would not run
        // anyway, so this returns before setting the argument.
        if (nInProgress == 0)
            return;

        int count = 0;
        clSetKernelArg(ellipsoid_dilate_kernels[indx], 0, 4 * Sizeof.cl_double, Pointer.to(factor_id));

        while (check < nInProgress && count < MAX_INFLATION_STEPS)
        {
            clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_dilate_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            check = contains(indx, d_nCounts, nCountPointer, nPoints, required, volumeStatus);
            count += 1;
        }
    }

    /**
     * Builds two near-unit vectors with small random tilts and runs the wiggle kernel on this
     * queue with one work-item per channel. Every channel on the queue gets the same pair of
     * vectors.
     */
    public static void wiggle(final int indx)
    {
        final double alpha = 0.1;
        final double x = nudge(alpha);
        final double y = nudge(alpha);

        // u is tilted from the x axis by x and y, each in [-0.1, 0.1). The first entry makes its
        // length 1: x = 0.05 and y = -0.02 give sqrt(1 - 0.0029) ≈ 0.99855. The fourth entry pads
        // it to four doubles.
        final double[] u = new double[] {Math.sqrt(1 - x * x - y * y), x, y, 0};

        final double beta = 0.1;
        final double a = nudge(beta);
        final double b = nudge(beta);
        final double c = Math.sqrt(1 - a * a - b * b);

        // v is the same construction tilted from the z axis, so its third entry is the root that
        // brings the length to 1.
        final double[] v = new double[] {a, b, c, 0};

        clSetKernelArg(ellipsoid_wiggle_kernels[indx], 0,
                4 * Sizeof.cl_double, Pointer.to(u));
        clSetKernelArg(ellipsoid_wiggle_kernels[indx], 1,
                4 * Sizeof.cl_double, Pointer.to(v));
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_wiggle_kernels[indx], 1, null,
                new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /**
     * A single work group of MULTIPLEX_SIZE items, one per channel, on this queue only.
     */
    public static void bump(final int indx)
    {
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_bump_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /**
     * Launched the same way as bump, but it runs the turn kernel, which reads the contact points
     * and flip flags.
     */
    public static void turn(final int indx)
    {
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_turn_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /**
     * Returns a four-entry vector with a 1 at index 0, 1 or 2, each with probability one third,
     * and 0 at index 3. For t = 0.5, index 1 is set.
     */
    public static double[] threeWayShuffle()
    {
        final double[] r = new double[] {0, 0, 0, 0};
        final double t = Math.random();

        if (t < 1.0 / 3.0)
        {
            r[0] = 1;
        }
        else if (t < 2.0 / 3.0)
        {
            r[1] = 1;
        }
        else
        {
            r[2] = 1;
        }

        return r;
    }

    /**
     * Maps a value in [0, 1) to [-iota, iota) as 2·value·iota − iota. With value 0.75 and iota
     * 0.1, it returns 0.05.
     */
    private static double nudge(final double iota)
    {
        final double value = Math.random();
        return value * iota + value * iota - iota;
    }

    /**
     * vector is one row of the rotation, so the three products are that coordinate's part along
     * each scaled axis, and their length is the half extent. Row (1, 0, 0) with radii (3, 2, 1)
     * gives 3.
     */
    private static double getAxisAlignedRadius(final double[] vector, final double[] radii)
    {
        final double x = vector[0] * radii[0];
        final double y = vector[1] * radii[1];
        final double z = vector[2] * radii[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Lists every voxel on the faces of the stack, with four shorts per point and the fourth left
     * at 0. The z faces are full, the x faces skip the z ends, and the y faces skip both x and z
     * ends, so no voxel repeats. For 10x10x10 that is 200 + 160 + 128 = 488 points, or 1952
     * shorts.
     */
    private static short[] getStackSurfacePoints(int width, int height, int depth)
    {
        final short[] stackSurfacePoints = new short[4 * (width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2)];
        int i = 0;

        // z = 0 and z = depth − 1 are written in full, w * h points each.
        for (final short z : new short[] {0, (short) (depth - 1)})
        {
            for (short y = 0; y < height; y += STACK_SURFACE_SKIP_RATIO)
            {
                for (short x = 0; x < width; x += STACK_SURFACE_SKIP_RATIO)
                {
                    stackSurfacePoints[i + 0] = x;
                    stackSurfacePoints[i + 1] = y;
                    stackSurfacePoints[i + 2] = z;
                    i += STACK_SURFACE_SKIP_RATIO * 4;
                }
            }
        }

        for (final short x : new short[] {0, (short) (width - 1)})
        {
            for (short y = 0; y < height; y += STACK_SURFACE_SKIP_RATIO)
            {
                // z runs from 1 to depth − 2, so the edges already on the z faces are not listed
                // again.
                for (short z = 1; z < depth - STACK_SURFACE_SKIP_RATIO; z += STACK_SURFACE_SKIP_RATIO)
                {
                    stackSurfacePoints[i + 0] = x;
                    stackSurfacePoints[i + 1] = y;
                    stackSurfacePoints[i + 2] = z;
                    i += STACK_SURFACE_SKIP_RATIO * 4;
                }
            }
        }

        for (final short y : new short[] {0, (short) (height - 1)})
        {
            // x runs from 1 to width − 2, so the edges already on the x faces are not listed
            // again.
            for (short x = 1; x < width - STACK_SURFACE_SKIP_RATIO; x += STACK_SURFACE_SKIP_RATIO)
            {
                for (short z = 1; z < depth - STACK_SURFACE_SKIP_RATIO; z += STACK_SURFACE_SKIP_RATIO)
                {
                    stackSurfacePoints[i + 0] = x;
                    stackSurfacePoints[i + 1] = y;
                    stackSurfacePoints[i + 2] = z;
                    i += STACK_SURFACE_SKIP_RATIO * 4;
                }
            }
        }

        // i ends one step past the last point. Stepping back makes n one less than the point
        // count, so the last point is never moved by the swaps below.
        i -= STACK_SURFACE_SKIP_RATIO * 4;
        final int skip = STACK_SURFACE_SKIP_RATIO * 4;
        final int n = i / skip;
        final Random random = new Random();

        for (int j = 0; j < n; ++j)
        {
            // Swaps point j with a random point among the first n. With n = 487, each position
            // from 0 to 486 is swapped once with a random partner.
            final int k = random.nextInt(n) * skip;
            final short[] temp = new short[] {stackSurfacePoints[k + 0], stackSurfacePoints[k + 1], stackSurfacePoints[k + 2]};
            stackSurfacePoints[k + 0] = stackSurfacePoints[skip * j + 0];
            stackSurfacePoints[k + 1] = stackSurfacePoints[skip * j + 1];
            stackSurfacePoints[k + 2] = stackSurfacePoints[skip * j + 2];
            stackSurfacePoints[skip * j + 0] = temp[0];
            stackSurfacePoints[skip * j + 1] = temp[1];
            stackSurfacePoints[skip * j + 2] = temp[2];
        }

        return stackSurfacePoints;
    }

    /**
     * True as soon as any channel has the IN_PROGRESS bit set, checking only the first
     * MULTIPLEX_SIZE entries.
     */
    private static boolean inProgress(final short[] status)
    {
        for (int i = 0; i < MULTIPLEX_SIZE; ++i)
        {
            if ((status[i] & IN_PROGRESS) != 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the volume kernel, then reads the status buffer back into the host array behind
     * volumeStatusPointer[indx] with a blocking read. This refreshes the status array that
     * contains() and inflateToFit() read.
     */
    public static void volumeCheck(
            final int indx, final cl_mem[] d_volumeStatus, final Pointer[] volumeStatusPointer, final short[][] volumeStatus)
    {
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_volume_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
        clEnqueueReadBuffer(commandQueues[indx], d_volumeStatus[indx], CL_TRUE, 0, Sizeof.cl_short * MULTIPLEX_SIZE, volumeStatusPointer[indx], 0, null, null);
    }

    /**
     * Runs the status kernel and reads the status the same way as volumeCheck(). It returns true
     * while any channel on this queue is still in progress.
     */
    public static boolean statusCheck(
            final int indx, final cl_mem[] d_volumeStatus, final Pointer[] volumeStatusPointer, final short[][] volumeStatus)
    {
        clEnqueueNDRangeKernel(commandQueues[indx], ellipsoid_status_kernels[indx], 1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
        clEnqueueReadBuffer(commandQueues[indx], d_volumeStatus[indx], CL_TRUE, 0, Sizeof.cl_short * MULTIPLEX_SIZE, volumeStatusPointer[indx], 0, null, null);
        return inProgress(volumeStatus[indx]);
    }

    /**
     * <p>
     * Creates a context and programs for each selected device, and
     * two command queues with their own kernels per device.
     * </p>
     */
    private static void initialize() throws IOException
    {
        // The outer array is a fresh clone, while each platform's inner array is still shared with
        // the settings.
        devices = EllipsoidFactorSettings.getInstance().getDevices();
        final String[][] deviceNames = EllipsoidFactorSettings.getInstance().getDeviceNames();
        int nDevices = 0;

        for (final cl_device_id[] platformDevices : devices)
            nDevices += platformDevices.length;

        // devices and instance are cleared before throwing, and the constructor catches the
        // exception, so the next getInstance() starts over.
        if (nDevices == 0) {
        	devices = null;
        	instance = null;
            throw new IOException("No CL devices available. Run Check GPUs and try again.");
        }

        // Every kernel array has two slots per device, indexed like commandQueues.
        contexts = new cl_context[nDevices];
        raytrace_programs = new cl_program[nDevices];
        ellipsoid_programs = new cl_program[nDevices];
        commandQueues = new cl_command_queue[nDevices * INITIALISED_THREADS_PER_DEVICE];
        raytrace_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        reset_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        gaps_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        reset_counter_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_contains_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_distances_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_initialise_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_dilate_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_contract_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_wiggle_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_bump_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_turn_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_volume_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_status_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_fill_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_reset_counter_kernels = new cl_kernel[nDevices * INITIALISED_THREADS_PER_DEVICE];

        // Indexed by platform, like devices. The platform IDs come back in enumeration order, and
        // platform i here is paired with row i of the device arrays.
        final cl_context_properties[] contextProperties = new cl_context_properties[devices.length];
        final cl_platform_id[] platformIds = new cl_platform_id[devices.length];
        CL.clGetPlatformIDs(platformIds.length, platformIds, null);
        int contextIndex = 0;

        for (int i = 0; i < devices.length; ++i)
        {
            final int deviceCount = devices[i].length;

            // Platforms with no selected device get no properties and don't advance contextIndex.
            if (deviceCount == 0)
                continue;

            contextProperties[i] = new cl_context_properties();
            contextProperties[i].addProperty(CL_CONTEXT_PLATFORM, platformIds[i]);

            for (int j = 0; j < deviceCount; ++j)
            {
                final cl_device_id device = devices[i][j];

                System.out.println("Initialising context, queues and kernels for " + deviceNames[i][j]);

                // One context per device rather than per platform, so each device's buffers and
                // programs are separate.
                contexts[contextIndex] = CL.clCreateContext(
                        contextProperties[i],
                        1,
                        new cl_device_id[] {device},
                        null,
                        null,
                        null);

                // Create the program from the source code
                raytrace_programs[contextIndex] = CL.clCreateProgramWithSource(
                        contexts[contextIndex], 1, new String[] {Utilities.readFile("")}, null, null);

                ellipsoid_programs[contextIndex] = CL.clCreateProgramWithSource(
                        contexts[contextIndex], 1, new String[] {Utilities.readFile("")}, null, null);

                // Build the program
                clBuildProgram(raytrace_programs[contextIndex], 0, null, "", null, null);
                // Both programs are built for the device in this context before any kernel is
                // created from them.
                clBuildProgram(ellipsoid_programs[contextIndex], 0, null, "", null, null);

                for (int k = 0; k < INITIALISED_THREADS_PER_DEVICE; ++k)
                {
                    // Empty properties give an in-order queue, so commands on one queue run in the
                    // order they are enqueued. The helpers above rely on this when they enqueue
                    // without events.
                    final cl_queue_properties properties = new cl_queue_properties();
                    // contextIndex counts devices over all platforms, so the first device of the
                    // second platform, after two on the first, gets queues 4 and 5.
                    final int index = contextIndex * INITIALISED_THREADS_PER_DEVICE + k;

                    // Create the command queue
                    commandQueues[index] = CL.clCreateCommandQueueWithProperties(contexts[contextIndex], device, properties, null);

                    // Create the kernels with their entry names from the programs
                    raytrace_kernels[index] =
                            CL.clCreateKernel(raytrace_programs[contextIndex], "raytrace", null);
                    reset_kernels[index] =
                            CL.clCreateKernel(raytrace_programs[contextIndex], "reset_tables", null);
                    gaps_kernels[index] =
                            CL.clCreateKernel(raytrace_programs[contextIndex], "remove_gaps", null);
                    reset_counter_kernels[index] =
                    	    CL.clCreateKernel(raytrace_programs[contextIndex], "reset_counter_kernel", null);
                    ellipsoid_contains_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "contains", null);
                    ellipsoid_distances_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "distances", null);
                    ellipsoid_initialise_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "initialise_ellipsoid", null);
                    ellipsoid_dilate_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "dilate_kernel", null);
                    ellipsoid_contract_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "contract_kernel", null);
                    ellipsoid_wiggle_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "wiggle_kernel", null);
                    ellipsoid_bump_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "bump_kernel", null);
                    ellipsoid_turn_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "turn_kernel", null);
                    ellipsoid_volume_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "volume_check", null);
                    ellipsoid_status_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "status_check", null);
                    ellipsoid_fill_kernels[index] =
                            CL.clCreateKernel(ellipsoid_programs[contextIndex], "fill_ellipsoid", null);
                    ellipsoid_reset_counter_kernels[index] =
                    	    CL.clCreateKernel(ellipsoid_programs[contextIndex], "reset_contact_counts", null);

                    // Waits for the new queue to drain before the next queue is created.
                    clFinish(commandQueues[index]);
                }

                ++contextIndex;
            }
        }
    }

    /**
     * Only sets the flag, which fill() clears again at the start of its next run.
     */
    static void terminate()
    {
        isTerminated = true;
    }

    /**
     * Releases kernels, then queues, then programs and contexts, then devices, and clears the
     * static device array, the results and the instance. The next getInstance() builds everything
     * again. Nothing is released when there is no instance.
     */
    @Override
    public void shutdown()
    {
        System.out.println("Shutting down " + this.getClass().getSimpleName() + " instance");

        if (instance == null)
            return;

        // Counts are taken before the entries are nulled, because the arrays themselves stay
        // allocated.
        final int nContext = contexts.length;
        final int nQueues = commandQueues.length;

        System.out.println("Clearing kernels...");
        Utilities.clearKernels(gaps_kernels, raytrace_kernels, reset_counter_kernels, reset_kernels,
                ellipsoid_contains_kernels, ellipsoid_distances_kernels, ellipsoid_initialise_kernels, ellipsoid_dilate_kernels,
                ellipsoid_contract_kernels, ellipsoid_wiggle_kernels, ellipsoid_bump_kernels, ellipsoid_turn_kernels,
                ellipsoid_volume_kernels, ellipsoid_status_kernels, ellipsoid_fill_kernels, ellipsoid_reset_counter_kernels);

        System.out.println("Releasing command queues...");

        // Each queue is released and its slot nulled.
        for (int i = 0; i < nQueues; ++i)
        {
            clReleaseCommandQueue(commandQueues[i]);
            commandQueues[i] = null;
        }

        System.out.println("Releasing programs and contexts...");

        // Programs are released before their context, and each slot is nulled after release.
        for (int i = 0; i < nContext; ++i)
        {
            clReleaseProgram(raytrace_programs[i]);
            raytrace_programs[i] = null;
            clReleaseProgram(ellipsoid_programs[i]);
            ellipsoid_programs[i] = null;            
            clReleaseContext(contexts[i]);
            contexts[i] = null;
        }        
        
        for (final cl_device_id[] deviceSubArray : devices) {
        	for (final cl_device_id d : deviceSubArray) {
        		clReleaseDevice(d);
        	}
        }

        // With devices null, getInstance() will rebuild, even if instance had been left set.
        devices = null;
        filled = null;
        ellipsoids = null;

        System.out.println("Setting instance to null...");

        // Cleared last, after every CL object held in the static fields has been released.
        instance = null;
    }
}
