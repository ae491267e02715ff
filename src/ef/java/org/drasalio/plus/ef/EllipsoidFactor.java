/*
 * Fits ellipsoids inside an 8-bit 3D image on OpenCL devices and labels each voxel with the ID of
 * an ellipsoid. initialize() builds one context and two programs per device, plus
 * INITIALISED_THREADS_PER_DEVICE host queues per device, and each queue gets its own kernel
 * objects. run() copies the image and a shuffled list of stack-face voxels to each device, sets
 * per-queue buffers and kernel arguments, and starts one Java thread per queue. Each thread claims
 * batches of MULTIPLEX_SIZE seeds, then repeatedly perturbs, shrinks and inflates that batch's
 * ellipsoids until none is in progress, keeping only completed ones. The results are sorted by
 * descending volume, packed into a flat array and filled into an ID image on the first device. The
 * OpenCL handles are static and persist between runs until shutdown(), and a Regulator lock keeps
 * two runs from overlapping.
 */
package org.drasalio.plus.ef;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.drasalio.plus.DrasaLioPlusSingleton;
import org.drasalio.plus.Regulator;
import org.drasalio.plus.Utilities;
import org.jocl.CL;
import org.jocl.CLException;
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
 * Static fields hold the OpenCL handles, so they outlive a single run. Per-context arrays are
 * indexed by device position, and per-queue arrays by q = device * INITIALISED_THREADS_PER_DEVICE
 * + thread.
 */
public class EllipsoidFactor implements DrasaLioPlusSingleton {

    /**
     * Devices grouped by platform, as the settings return them. Set to null when initialisation
     * fails, which getInstance() and run() treat as the sign that no resources exist.
     */
    private static cl_device_id[][] devices;
    private static cl_context[] contexts;
    /**
     * Host queues, INITIALISED_THREADS_PER_DEVICE per device. They are created with empty
     * properties, so each runs its commands in the order they were enqueued.
     */
    private static cl_command_queue[] commandQueues;
    // The on-device default queue of each context, released in shutdown()
    private static cl_command_queue[] deviceQueues;
    private static cl_program[] raytrace_programs;
    private static cl_program[] ellipsoid_programs;
    /**
     * Each kernel array holds one kernel object per queue slot. A worker thread therefore sets
     * arguments only on its own kernels and never on another thread's.
     */
    private static cl_kernel[] raytrace_kernels;
    private static cl_kernel[] reset_kernels;
    private static cl_kernel[] gaps_kernels;
    private static cl_kernel[] reset_counter_kernels;
    private static cl_kernel[] ellipsoid_contains_kernels;
    private static cl_kernel[] ellipsoid_distances_kernels;
    private static cl_kernel[] ellipsoid_initialise_kernels;
    private static cl_kernel[] ellipsoid_contract_kernels;
    private static cl_kernel[] ellipsoid_dilate_kernels;
    private static cl_kernel[] ellipsoid_wiggle_kernels;
    private static cl_kernel[] ellipsoid_bump_kernels;
    private static cl_kernel[] ellipsoid_turn_kernels;
    private static cl_kernel[] ellipsoid_volume_kernels;
    private static cl_kernel[] ellipsoid_status_kernels;
    private static cl_kernel[] ellipsoid_fill_kernels;

    private static final int WORK_GROUP_SIZE = 32;

    /**
     * Number of ellipsoids fitted side by side in one batch. It is recomputed at the start of each
     * run from the image size and seed count, and every helper reads it to size launches and
     * reads.
     */
    private static int MULTIPLEX_SIZE = WORK_GROUP_SIZE;
    /**
     * Set by terminate() and cleared at the start of run(). Workers check it once per batch, so a
     * batch already on the device still finishes.
     */
    private static boolean isTerminated = false;

    /**
     * Queue slots per device, which fixes the stride of q both in initialize() and in run().
     */
    private static final int INITIALISED_THREADS_PER_DEVICE = 2;
    /**
     * Passed to the raytrace kernel and also used to divide the work-group size when rounding the
     * ray-trace item count.
     */
    private static final int STACK_SURFACE_SKIP_RATIO = 1;
    /**
     * Step size handed to the initialise and contract kernels.
     */
    private static final double VECTOR_INCREMENT = 1;
    /**
     * Equals the length of a unit cube's diagonal, about 1.732, and is passed to the bump kernel
     * as its second argument.
     */
    private static final double MAX_DRIFT = Math.sqrt(3);
    /**
     * Maximum number of dilation or contraction steps in one fitting pass
     */
    private static final int MAX_INFLATION_STEPS = 50;
    /**
     * Number of contacts at which an ellipsoid counts as touching
     */
    private static final int CONTACT_SENSITIVITY = 1;
    /**
     * Upper bound on dilation passes in initialOblation() and on perturbation rounds per batch, so
     * a batch ends even if some channels stay in progress.
     */
    private static final int SAFETY_MAX = 1000;

    /**
     * Per-channel status codes. IN_PROGRESS is tested as bit 0, so any odd status counts as in
     * progress, and results are kept only where the status is exactly COMPLETE.
     */
    private static final short COMPLETE = 0;
    private static final short IN_PROGRESS = 1;

    /**
     * ID image read back from the fill kernel: one int per voxel, padded up to a multiple of
     * WORK_GROUP_SIZE.
     */
    private int[] ellipsoidIDArray;
    /**
     * Fitted ellipsoids in descending volume with null at index 0, so an ID taken from
     * ellipsoidIDArray indexes straight into this array.
     */
    private QuickEllipsoid[] sortedEllipsoids;

    /**
     * @return The shared EllipsoidFactor instance, created on first call
     */
    public static EllipsoidFactor getInstance() {
        // A failed initialisation leaves devices null, so the broken instance is dropped here.
        if (devices == null) {
            instance = null;
        }
        // Double-checked locking. The volatile instance is read once without the lock, and the
        // check is repeated inside the lock so that two racing threads build only one instance.
        if (instance == null) {
            synchronized (EllipsoidFactor.class) {
                if (instance == null) {
                    System.out.println("Instantiating a new EllipsoidFactor instance");
                    instance = new EllipsoidFactor();
                } else {
                    // Reached when another thread built the instance between the outer check and
                    // this thread taking the lock.
                    System.out.println("Reusing existing EllipsoidFactor instance");
                }
            }
        }
        return instance;
    }

    /**
     * @return The current instance of EllipsoidFactor or null if none exists
     */
    public static EllipsoidFactor getActiveInstance() {
        // Unlike getInstance(), this never builds anything. It returns null before the first
        // build, after a failed build and after shutdown().
        return instance;
    }

    /**
     * Each channel slot holds ELLIPSOID_SIZE * 4 = 44 doubles. The host reads the centre at 0-2,
     * the radii at 4-6 and the eigenvector rows at 8-10, 12-14 and 16-18.
     */
    private static final int ELLIPSOID_SIZE = 11;

    /**
     * Volatile, so that the unlocked read in getInstance() sees a fully built object.
     */
    private static volatile EllipsoidFactor instance;

    /**
     * Initialisation errors are logged rather than thrown. They leave devices null, so run() finds
     * no devices and the next getInstance() builds again.
     */
    private EllipsoidFactor() {
        try {
            initialize();
        } catch (Exception e) {
            System.out.println("Something went wrong (" + e.getMessage()
                    + ") when intialising Ellipsoid Factor. Run Check GPUs and try again.");
            devices = null;
            instance = null;
        }
    }

    /**
     * Fits ellipsoids for the whole stack and fills the ID image, which getIDArray() and
     * getSortedEllipsoids() then expose. Every early return and every exception thrown here
     * unlocks the Regulator first.
     */
    public void run(final ImagePlus imp) {
        // If another run holds the lock, this call returns at once and leaves that run's results
        // untouched.
        if (Regulator.getInstance().isLocked()) {
            return;
        } else {
            Regulator.getInstance().lock();
        }

        isTerminated = false;

        // Clearing the previous results means the accessors return null if this run ends early.
        ellipsoidIDArray = null;
        sortedEllipsoids = null;

        int nDevices = 0;
        // Counts devices across all platforms. A null devices array, left behind by a failed
        // initialisation, gives zero.
        for (int p = 0; devices != null && p < devices.length; p++) {
            nDevices += devices[p].length;
        }

        if (nDevices == 0) {
            Regulator.getInstance().unlock();
            throw new IllegalStateException("No OpenCL resources available to EF+ run() method");
        }

        final long start = System.nanoTime();
        final ImageStack stack = imp.getStack();
        final int width = imp.getWidth();
        final int height = imp.getHeight();
        final int depth = imp.getImageStackSize();
        final int wh = width * height;
        // Upper bound on any ellipsoid volume, handed to the volume kernel. For example, a 100 x
        // 100 x 50 stack gives 500000.
        final double maxVolume = width * height * depth;

        // Seeds come from three sources, added in turn: grid points, skeleton points and
        // distance-ridge points.
        SeedPointMaker spm = new SeedPointMaker();
        System.out.println("Calculating grid points");
        spm.gridPoints(imp);

        System.out.println("Calculating skeleton points");
        spm.skeletonPoints(imp);

        System.out.println("Calculating distance ridge points");
        spm.distanceRidgePoints(imp);

        final double[] seedPointsArray = spm.getSeedPointDoubleArray();
        spm.clearSeedPoints();
        spm = null;

        // Each seed takes four doubles, and only the first three are copied into the batches. For
        // example, 4000 values give 1000 seeds.
        final int nSeedPoints = seedPointsArray.length / 4;
        if (nSeedPoints == 0) {
            Regulator.getInstance().unlock();
            throw new IllegalStateException("No seed points available for ellipsoid fitting");
        }

        // The whole stack as one z-major byte array: slice z starts at z * wh.
        byte[] imageByteArray = new byte[width * height * depth];
        short[] stackSurfacePointsArray;
        // Shuffled coordinates of the voxels on the six faces of the stack, four shorts per point.
        stackSurfacePointsArray = getStackSurfacePoints(width, height, depth);

        int nThreadsToUse = INITIALISED_THREADS_PER_DEVICE;
        try {
            // The batch width depends on the image size and the seed count. An IOException here
            // means the image does not fit on the GPU, and the run ends after unlocking.
            MULTIPLEX_SIZE = EllipsoidFactorSettings.getInstance().calculateMultiplexSize(width, height, depth,
                    nSeedPoints);
            System.out.println("Optimising ellipsoids in " + MULTIPLEX_SIZE + " multiplexed channels");
            nThreadsToUse = EllipsoidFactorSettings.getInstance().getNumberOfThreadsToUse();
        } catch (IOException e) {
            System.out.println("Couldn't accommodate the image on the GPU");
            Regulator.getInstance().unlock();
            return;
        }

        // Same face count as getStackSurfacePoints(): two full z faces, two x faces without their
        // z rows, and two y faces without their x and z edges, so each edge voxel is counted once.
        // For 10 x 10 x 10 this is 200 + 160 + 128 = 488, the number of voxels on the cube's
        // surface.
        final int nStackSurfacePoints = width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2;
        final int nRayTraceWorkItems = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE / STACK_SURFACE_SKIP_RATIO,
                nStackSurfacePoints);
        final int hashTableSize = Utilities.smallestPowerTwo(nStackSurfacePoints);
        // Rounds the table size up to whole work groups of 32. A table of 16 gives 32, and one of
        // 512 stays 512.
        final long hash_global_work_size = (long) Math.ceil(hashTableSize / (double) WORK_GROUP_SIZE) * WORK_GROUP_SIZE;

        System.out.println(
                "nStackSurfacePoints is " + nStackSurfacePoints + ", divided into " + nRayTraceWorkItems
                        + " workItems in " + nRayTraceWorkItems / WORK_GROUP_SIZE + " workgroups");

        System.out.println(
                "hashTableSize is " + hashTableSize + " and hash_global_work_size is "
                        + hash_global_work_size);

        // ImageJ numbers stack slices from 1, hence z + 1.
        for (int z = 0; z < depth; z++) {
            final byte[] pixels = (byte[]) stack.getPixels(z + 1);
            System.arraycopy(pixels, 0, imageByteArray, z * wh, wh);
        }

        System.out.println("Number of seed points after excluding background = " + nSeedPoints);

        // nThreads is the queue count fixed in initialize(): the device count times
        // INITIALISED_THREADS_PER_DEVICE.
        final int nContexts = contexts.length;
        final int nThreads = commandQueues.length;

        Pointer imagePointer = Pointer.to(imageByteArray);
        Pointer stackSurfacePointsPointer = Pointer.to(stackSurfacePointsArray);
        cl_mem[] imageMems = new cl_mem[nContexts];
        cl_mem[] stackSurfacePointsMems = new cl_mem[nContexts];
        // Host mirrors with one row per queue: 44 doubles per channel for ellipsoids, one int or
        // short per channel for counters and status, and four doubles per channel for seeds.
        double[][] ellipsoidArrays = new double[nThreads][ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE];
        double[][] bestEllipsoidArrays = new double[nThreads][ELLIPSOID_SIZE * 4
                * MULTIPLEX_SIZE];
        int[][] collisionCounterArrays = new int[nThreads][MULTIPLEX_SIZE];
        int[][] contactCounterArrays = new int[nThreads][MULTIPLEX_SIZE];
        double[][] seedPointArrays = new double[nThreads][4 * MULTIPLEX_SIZE];
        short[][] ellipsoidStatusArrays = new short[nThreads][MULTIPLEX_SIZE];

        Pointer[] collisionCounterPointers = new Pointer[nThreads];
        Pointer[] contactCounterPointers = new Pointer[nThreads];
        Pointer[] ellipsoidPointers = new Pointer[nThreads];
        Pointer[] bestEllipsoidPointers = new Pointer[nThreads];
        Pointer[] seedPointPointers = new Pointer[nThreads];
        Pointer[] ellipsoidStatusPointers = new Pointer[nThreads];

        // Device buffers per queue, so the threads that share a device never share scratch space.
        cl_mem[] hashsetMems = new cl_mem[nThreads];
        cl_mem[] collisionPointsMems = new cl_mem[nThreads];
        cl_mem[] contactPointsMems = new cl_mem[nThreads];
        cl_mem[] dotProductMems = new cl_mem[nThreads];
        cl_mem[] ellipsoidMems = new cl_mem[nThreads];
        cl_mem[] bestEllipsoidMems = new cl_mem[nThreads];
        cl_mem[] collisionCounterMems = new cl_mem[nThreads];
        cl_mem[] contactCounterMems = new cl_mem[nThreads];
        cl_mem[] seedPointMems = new cl_mem[nThreads];
        cl_mem[] statusMems = new cl_mem[nThreads];
        cl_mem[] noImprovementCounterMems = new cl_mem[nThreads];

        final List<QuickEllipsoid> quickEllipsoidsAll = new ArrayList<>();

        // The image and the surface points are uploaded once per context and read by every queue
        // of that device.
        for (int d = 0; d < nContexts; d++) {
            imageMems[d] = CL.clCreateBuffer(contexts[d],
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                    width * height * depth * Sizeof.cl_char, imagePointer, null);

            stackSurfacePointsMems[d] = CL.clCreateBuffer(contexts[d],
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                    stackSurfacePointsArray.length * Sizeof.cl_short,
                    stackSurfacePointsPointer, null);

            try {
                // Uses the device's first queue, slot d * INITIALISED_THREADS_PER_DEVICE. The
                // writes are blocking, so the data is on the device before any kernel on that
                // context is queued.
                CL.clEnqueueWriteBuffer(commandQueues[d * INITIALISED_THREADS_PER_DEVICE],
                        imageMems[d], true, 0, width * height * depth * Sizeof.cl_char,
                        imagePointer, 0, null, null);

                CL.clEnqueueWriteBuffer(commandQueues[d * INITIALISED_THREADS_PER_DEVICE],
                        stackSurfacePointsMems[d], true, 0,
                        stackSurfacePointsArray.length * Sizeof.cl_short, stackSurfacePointsPointer,
                        0, null, null);
            } catch (CLException cle) {
                // A failed upload ends the run after freeing the lock, leaving the results null.
                System.out.println("Couldn't set up buffers on context " + d + ", aborting");
                Regulator.getInstance().unlock();
                return;
            }

            for (int t = 0; t < nThreadsToUse; t++) {
                // Queue slot for thread t of device d, using the same formula as initialize(). For
                // example, device 1 with thread 0 gives q = 2.
                final int q = d * INITIALISED_THREADS_PER_DEVICE + t;

                collisionCounterPointers[q] = Pointer.to(collisionCounterArrays[q]);
                contactCounterPointers[q] = Pointer.to(contactCounterArrays[q]);
                ellipsoidPointers[q] = Pointer.to(ellipsoidArrays[q]);
                bestEllipsoidPointers[q] = Pointer.to(bestEllipsoidArrays[q]);
                seedPointPointers[q] = Pointer.to(seedPointArrays[q]);
                ellipsoidStatusPointers[q] = Pointer.to(ellipsoidStatusArrays[q]);

                // Hash tables use 8 bytes per entry and hold hashTableSize entries per channel.
                // Only the device accesses them.
                hashsetMems[q] = CL.clCreateBuffer(contexts[d], CL.CL_MEM_HOST_NO_ACCESS
                        | CL.CL_MEM_READ_WRITE, 8 * hashTableSize
                        * MULTIPLEX_SIZE, null, null);
                // The printed size equals the collision buffer's size, because 4 *
                // Sizeof.cl_double is 32. A 512-entry table with 32 channels gives 524288 B.
                System.out.println("Setting collision point buffer with size = " + hashTableSize * 32L
                        * MULTIPLEX_SIZE + " B");
                collisionPointsMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, 4
                                * Sizeof.cl_double * hashTableSize * MULTIPLEX_SIZE, null, null);
                contactPointsMems[q] = CL.clCreateBuffer(contexts[d], CL.CL_MEM_HOST_NO_ACCESS
                        | CL.CL_MEM_READ_WRITE, 4 * Sizeof.cl_double
                        * hashTableSize * MULTIPLEX_SIZE, null, null);
                dotProductMems[q] = CL.clCreateBuffer(contexts[d], CL.CL_MEM_HOST_NO_ACCESS
                        | CL.CL_MEM_READ_WRITE, hashTableSize * Sizeof.cl_double
                        * MULTIPLEX_SIZE, null, null);

                // Ellipsoid state that the kernels work on. The host only writes it, once at the
                // start of each batch.
                ellipsoidMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_WRITE_ONLY, Sizeof.cl_double
                                * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE, ellipsoidPointers[q], null);

                // Best ellipsoid per channel, read back once the batch's fitting loop ends.
                bestEllipsoidMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_READ_ONLY, Sizeof.cl_double
                                * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE, bestEllipsoidPointers[q], null);

                // Per-channel counter that only the device sees. It is passed to the initialise
                // and status kernels.
                noImprovementCounterMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_HOST_NO_ACCESS | CL.CL_MEM_READ_WRITE, Sizeof.cl_int
                                * MULTIPLEX_SIZE, null, null);

                collisionCounterMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_WRITE, Sizeof.cl_int
                                * MULTIPLEX_SIZE, collisionCounterPointers[q], null);

                contactCounterMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_WRITE, Sizeof.cl_int
                                * MULTIPLEX_SIZE, contactCounterPointers[q], null);

                seedPointMems[q] = CL.clCreateBuffer(contexts[d], CL.CL_MEM_READ_ONLY
                                | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY, 4 * Sizeof.cl_double * MULTIPLEX_SIZE,
                        seedPointPointers[q], null);

                statusMems[q] = CL.clCreateBuffer(contexts[d],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_short
                                * MULTIPLEX_SIZE, ellipsoidStatusPointers[q], null);

                // Arguments that stay fixed for the whole run are set once here. Set later, per
                // call: the dilate and contract axis weights, the wiggle vectors and the fill
                // range.
                CL.clSetKernelArg(raytrace_kernels[q], 0, Sizeof.cl_int, Pointer.to(new int[]{MULTIPLEX_SIZE}));
                CL.clSetKernelArg(raytrace_kernels[q], 1, Sizeof.cl_int, Pointer.to(new int[]{width}));
                CL.clSetKernelArg(raytrace_kernels[q], 2, Sizeof.cl_int, Pointer.to(new int[]{height}));
                CL.clSetKernelArg(raytrace_kernels[q], 3, Sizeof.cl_int, Pointer.to(new int[]{nStackSurfacePoints}));
                CL.clSetKernelArg(raytrace_kernels[q], 4, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                CL.clSetKernelArg(raytrace_kernels[q], 5, Sizeof.cl_int, Pointer.to(new int[]{STACK_SURFACE_SKIP_RATIO}));
                CL.clSetKernelArg(raytrace_kernels[q], 6, Sizeof.cl_mem, Pointer.to(seedPointMems[q]));
                CL.clSetKernelArg(raytrace_kernels[q], 7, Sizeof.cl_mem, Pointer.to(imageMems[d]));
                CL.clSetKernelArg(raytrace_kernels[q], 8, Sizeof.cl_mem, Pointer.to(stackSurfacePointsMems[d]));
                CL.clSetKernelArg(raytrace_kernels[q], 9, Sizeof.cl_mem, Pointer.to(hashsetMems[q]));

                // The reset and gaps kernels work on the same hash table and collision points that
                // the raytrace kernel is given.
                CL.clSetKernelArg(reset_kernels[q], 0, Sizeof.cl_mem, Pointer.to(hashsetMems[q]));
                CL.clSetKernelArg(reset_kernels[q], 1, Sizeof.cl_mem, Pointer.to(collisionPointsMems[q]));

                CL.clSetKernelArg(gaps_kernels[q], 0, Sizeof.cl_mem, Pointer.to(hashsetMems[q]));
                CL.clSetKernelArg(gaps_kernels[q], 1, Sizeof.cl_mem, Pointer.to(collisionPointsMems[q]));
                CL.clSetKernelArg(gaps_kernels[q], 2, Sizeof.cl_mem, Pointer.to(collisionCounterMems[q]));
                CL.clSetKernelArg(gaps_kernels[q], 3, Sizeof.cl_int, Pointer.to(new int[]{MULTIPLEX_SIZE}));
                CL.clSetKernelArg(gaps_kernels[q], 4, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));

                CL.clSetKernelArg(reset_counter_kernels[q], 0, Sizeof.cl_mem, Pointer.to(collisionCounterMems[q]));

                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 0, Sizeof.cl_int, Pointer.to(new int[]{MULTIPLEX_SIZE}));
                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 1, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 2, Sizeof.cl_mem, Pointer.to(collisionCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 3, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 4, Sizeof.cl_mem, Pointer.to(collisionPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_distances_kernels[q], 5, Sizeof.cl_mem, Pointer.to(dotProductMems[q]));

                // contains() reads back the contact counts after each launch of this kernel. The
                // kernel shares the contact-point and status buffers with the bump and turn
                // kernels.
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 0, Sizeof.cl_int, Pointer.to(new int[]{CONTACT_SENSITIVITY}));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 1, Sizeof.cl_int, Pointer.to(new int[]{MULTIPLEX_SIZE}));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 2, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 3, Sizeof.cl_mem, Pointer.to(collisionCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 4, Sizeof.cl_mem, Pointer.to(contactCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 5, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 6, Sizeof.cl_mem, Pointer.to(collisionPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 7, Sizeof.cl_mem, Pointer.to(contactPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[q], 8, Sizeof.cl_mem, Pointer.to(statusMems[q]));

                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 0, Sizeof.cl_double, Pointer.to(new double[]{VECTOR_INCREMENT}));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 1, Sizeof.cl_mem, Pointer.to(collisionCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 2, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 3, Sizeof.cl_mem, Pointer.to(collisionPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 4, Sizeof.cl_mem, Pointer.to(dotProductMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 5, Sizeof.cl_mem, Pointer.to(bestEllipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 6, Sizeof.cl_int, Pointer.to(new long[]{hashTableSize}));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 7, Sizeof.cl_mem, Pointer.to(statusMems[q]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[q], 8, Sizeof.cl_mem, Pointer.to(noImprovementCounterMems[q]));

                // Argument 0, the axis weights, is left unset here. initialOblation() and
                // inflateToFit() supply it before each use.
                CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 1, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 2, Sizeof.cl_mem, Pointer.to(statusMems[q]));
                CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 3, Sizeof.cl_mem, Pointer.to(contactCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 4, Sizeof.cl_int, Pointer.to(new int[]{CONTACT_SENSITIVITY}));

                // Argument 0, the axis weights, is set by shrinkToFit() before each series of
                // contractions.
                CL.clSetKernelArg(ellipsoid_contract_kernels[q], 1, Sizeof.cl_double, Pointer.to(new double[]{VECTOR_INCREMENT}));
                CL.clSetKernelArg(ellipsoid_contract_kernels[q], 2, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[q], 3, Sizeof.cl_mem, Pointer.to(statusMems[q]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[q], 4, Sizeof.cl_mem, Pointer.to(contactCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[q], 5, Sizeof.cl_int, Pointer.to(new int[]{CONTACT_SENSITIVITY}));

                // Arguments 0 and 1, two random unit vectors, are set by wiggle() before every
                // launch.
                CL.clSetKernelArg(ellipsoid_wiggle_kernels[q], 2, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_wiggle_kernels[q], 3, Sizeof.cl_mem, Pointer.to(statusMems[q]));

                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 0, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 1, Sizeof.cl_double, Pointer.to(new double[]{MAX_DRIFT}));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 2, Sizeof.cl_mem, Pointer.to(seedPointMems[q]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 3, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 4, Sizeof.cl_mem, Pointer.to(contactCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 5, Sizeof.cl_mem, Pointer.to(contactPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[q], 6, Sizeof.cl_mem, Pointer.to(statusMems[q]));

                CL.clSetKernelArg(ellipsoid_turn_kernels[q], 0, Sizeof.cl_int, Pointer.to(new int[]{hashTableSize}));
                CL.clSetKernelArg(ellipsoid_turn_kernels[q], 1, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[q], 2, Sizeof.cl_mem, Pointer.to(contactCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[q], 3, Sizeof.cl_mem, Pointer.to(contactPointsMems[q]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[q], 4, Sizeof.cl_mem, Pointer.to(statusMems[q]));

                CL.clSetKernelArg(ellipsoid_volume_kernels[q], 0, Sizeof.cl_double, Pointer.to(new double[]{maxVolume}));
                CL.clSetKernelArg(ellipsoid_volume_kernels[q], 1, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_volume_kernels[q], 2, Sizeof.cl_mem, Pointer.to(bestEllipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_volume_kernels[q], 3, Sizeof.cl_mem, Pointer.to(statusMems[q]));

                // The iteration limit is read from settings once per run. The status buffer
                // written alongside is what statusCheck() reads back.
                CL.clSetKernelArg(ellipsoid_status_kernels[q], 0, Sizeof.cl_int,
                        Pointer.to(new int[]{EllipsoidFactorSettings.getInstance().getMaxIterations()}));
                CL.clSetKernelArg(ellipsoid_status_kernels[q], 1, Sizeof.cl_mem, Pointer.to(statusMems[q]));
                CL.clSetKernelArg(ellipsoid_status_kernels[q], 2, Sizeof.cl_mem,
                        Pointer.to(noImprovementCounterMems[q]));
                CL.clSetKernelArg(ellipsoid_status_kernels[q], 3, Sizeof.cl_mem, Pointer.to(ellipsoidMems[q]));
                CL.clSetKernelArg(ellipsoid_status_kernels[q], 4, Sizeof.cl_mem, Pointer.to(bestEllipsoidMems[q]));

                // One time deal
                CL.clEnqueueNDRangeKernel(commandQueues[q], reset_kernels[q], 1, null, new long[]{
                        hash_global_work_size * MULTIPLEX_SIZE}, new long[]{WORK_GROUP_SIZE}, 0, null,
                        null);
            } // threads per device
        }

        // Host references are dropped once the data is on the device. The device buffers still
        // hold the image and the surface points.
        imageByteArray = null;
        stackSurfacePointsArray = null;
        imagePointer = null;
        stackSurfacePointsPointer = null;

        // Hands out batches of seeds across threads. Each getAndAdd claims 4 * MULTIPLEX_SIZE
        // doubles, i.e. MULTIPLEX_SIZE seed points. For example, with MULTIPLEX_SIZE 32 successive
        // claims are j = 0, 128, 256, and so on, until j reaches seedArrayLength.
        final AtomicInteger nextSeedOffset = new AtomicInteger(0);
        // Length of the seed array in doubles, which bounds the offsets that threads claim.
        final int seedArrayLength = nSeedPoints * 4;

        Thread[] threads = new Thread[nThreads];

        // One Java thread per queue slot. Thread q uses only slot q's queue, kernels, buffers and
        // host arrays.
        for (int thread = 0; thread < nThreads; thread++) {
            final int q = thread;

            threads[thread] = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Per-thread results, merged at the end so that the shared list is locked only
                    // once per thread.
                    List<QuickEllipsoid> quickEllipsoids = new ArrayList<>();

                    // Each claim is atomic, so no two threads get the same batch, and a thread
                    // stops at its first claim past the end.
                    for (int j = nextSeedOffset.getAndAdd(4 * MULTIPLEX_SIZE); j < seedArrayLength; j = nextSeedOffset.getAndAdd(4 * MULTIPLEX_SIZE)) {

                        String termination = (isTerminated) ? "cancelled..." : "(Esc to cancel)";
                        IJ.showStatus("Fitting ellipsoids... " + (j / 4) + " / " + nSeedPoints + " " + termination);
                        IJ.showProgress(j / 4, nSeedPoints);

                        // After cancelling, the thread keeps claiming batches without fitting
                        // them, so the offsets drain and the loop ends quickly.
                        if (isTerminated) {
                            continue;
                        }

                        // The last batch can be short. For example, 1000 seeds in channels of 32
                        // leave 8 seeds for the final batch, and copying stops at the end of the
                        // array.
                        for (int e = 0; e < MULTIPLEX_SIZE; e++) {
                            if (j + (e * 4) >= seedPointsArray.length) {
                                break;
                            }
                            seedPointArrays[q][e * 4 + 0] = seedPointsArray[j + (e * 4) + 0];
                            seedPointArrays[q][e * 4 + 1] = seedPointsArray[j + (e * 4) + 1];
                            seedPointArrays[q][e * 4 + 2] = seedPointsArray[j + (e * 4) + 2];
                        }

                        // Blocking write, so the new seeds are on the device before the raytrace
                        // kernel runs. The queue runs in order, so the kernels after it see the
                        // new seeds too.
                        CL.clEnqueueWriteBuffer(commandQueues[q], seedPointMems[q], true, 0,
                                4 * Sizeof.cl_double * MULTIPLEX_SIZE, seedPointPointers[q],
                                0, null, null);

                        // Three kernels run in order: raytrace with a single work item, the
                        // counter reset over one group of MULTIPLEX_SIZE items, then remove_gaps
                        // over the hash table's work size.
                        CL.clEnqueueNDRangeKernel(commandQueues[q], raytrace_kernels[q], 1, null,
                                new long[]{1}, new long[]{1}, 0, null, null);

                        CL.clEnqueueNDRangeKernel(commandQueues[q], reset_counter_kernels[q], 1, null,
                                new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null,
                                null);

                        CL.clEnqueueNDRangeKernel(commandQueues[q], gaps_kernels[q], 1, null, new long[]{
                                hash_global_work_size}, new long[]{WORK_GROUP_SIZE}, 0, null, null);

                        // Read counter to host
                        CL.clEnqueueReadBuffer(commandQueues[q], collisionCounterMems[q], true, 0,
                                Sizeof.cl_int * MULTIPLEX_SIZE, collisionCounterPointers[q], 0, null,
                                null);

                        // Zeroing the whole row clears the previous batch's radii and axes before
                        // each centre is set to its seed.
                        Arrays.fill(ellipsoidArrays[q], 0);
                        for (int e = 0; e < MULTIPLEX_SIZE; e++) {
                            // The seed number of channel e. For example, with j = 992 and e = 8 it
                            // is 256.
                            int pointIndex = (j + e * 4) / 4;
                            if (pointIndex >= nSeedPoints) {
                                ellipsoidArrays[q][e * ELLIPSOID_SIZE
                                        * 4] = Double.NaN; // no seed point in this channel
                                continue;
                            }
                            ellipsoidArrays[q][e * ELLIPSOID_SIZE * 4 + 0] = seedPointArrays[q][e * 4 + 0];
                            ellipsoidArrays[q][e * ELLIPSOID_SIZE * 4 + 1] = seedPointArrays[q][e * 4 + 1];
                            ellipsoidArrays[q][e * ELLIPSOID_SIZE * 4 + 2] = seedPointArrays[q][e * 4 + 2];
                        }

                        // The starting ellipsoids go to the device before the distances and
                        // initialise kernels run.
                        CL.clEnqueueWriteBuffer(commandQueues[q], ellipsoidMems[q], true, 0,
                                Sizeof.cl_double * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE,
                                ellipsoidPointers[q], 0, null, null);

                        // distances_parent gets one work item and initialise_ellipsoid gets one
                        // per channel. The status read afterwards is the one the first contains()
                        // call filters on.
                        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_distances_kernels[q], 1, null,
                                new long[]{1}, new long[]{1}, 0, null, null);
                        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_initialise_kernels[q], 1, null,
                                new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);

                        CL.clEnqueueReadBuffer(commandQueues[q], statusMems[q], true, 0,
                                Sizeof.cl_short * MULTIPLEX_SIZE, ellipsoidStatusPointers[q], 0, null, null);

                        // Dilates every channel with weights {0, 1, 1, 0} until all channels are
                        // in contact.
                        initialOblation(q, contactCounterMems[q], contactCounterPointers[q],
                                contactCounterArrays[q], ellipsoidStatusArrays[q]);

                        int totalIterations = 0;

                        // Axis weights for the first shrink of each batch. Every later shrink
                        // reuses the weights of the inflate just before it.
                        double[] shuffle = {0, 0, 0, 0};

                        boolean ellipsoidInProgress = true;

                        // Each round tries three perturbations: wiggle, bump and turn. After each
                        // one, the batch shrinks until no channel is in contact, picks one random
                        // axis, inflates back to contact and re-reads its status after the volume
                        // kernel. Rounds stop once statusCheck() finds no channel in progress, or
                        // after SAFETY_MAX rounds.
                        while ((ellipsoidInProgress) && (totalIterations < SAFETY_MAX)) {

                            // Deviation check: small wiggle
                            wiggle(q);
                            shrinkToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            shuffle = threeWayShuffle();
                            inflateToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            volumeCheck(q, statusMems, ellipsoidStatusPointers, ellipsoidStatusArrays);

                            // Deviation check: large shift
                            bump(q);
                            shrinkToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            shuffle = threeWayShuffle();
                            inflateToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            volumeCheck(q, statusMems, ellipsoidStatusPointers, ellipsoidStatusArrays);

                            // Deviation check: large turn
                            turn(q);
                            shrinkToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            shuffle = threeWayShuffle();
                            inflateToFit(q, contactCounterMems[q], contactCounterPointers[q],
                                    contactCounterArrays[q], shuffle, ellipsoidStatusArrays[q]);
                            volumeCheck(q, statusMems, ellipsoidStatusPointers, ellipsoidStatusArrays);

                            ellipsoidInProgress = statusCheck(q, statusMems, ellipsoidStatusPointers, ellipsoidStatusArrays);
                            totalIterations++;
                        }

                        // Clears the hash tables, so the next batch on this queue starts with
                        // empty ones.
                        CL.clEnqueueNDRangeKernel(commandQueues[q], reset_kernels[q], 1, null,
                                new long[]{hash_global_work_size * MULTIPLEX_SIZE},
                                new long[]{WORK_GROUP_SIZE}, 0, null, null);

                        // Blocking read into bestEllipsoidArrays[q] through its pointer. The loop
                        // below unpacks it.
                        CL.clEnqueueReadBuffer(commandQueues[q], bestEllipsoidMems[q], true, 0,
                                Sizeof.cl_double * ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE,
                                bestEllipsoidPointers[q], 0, null, null);

                        for (int e = 0; e < MULTIPLEX_SIZE; e++) {

                            // Only channels whose last read status is COMPLETE are kept. Channels
                            // still in progress after SAFETY_MAX rounds are dropped.
                            if (ellipsoidStatusArrays[q][e] != COMPLETE) {
                                continue;
                            }

                            final int offset = e * ELLIPSOID_SIZE * 4;
                            final double[] centre = {bestEllipsoidArrays[q][offset + 0],
                                    bestEllipsoidArrays[q][offset + 1],
                                    bestEllipsoidArrays[q][offset + 2]};
                            final double[] radii = {bestEllipsoidArrays[q][offset + 4],
                                    bestEllipsoidArrays[q][offset + 5],
                                    bestEllipsoidArrays[q][offset + 6]};

                            // Groups at 8, 12 and 16 each hold one eigenvector in their first
                            // three doubles. The fourth double of each group is skipped.
                            final double[][] eigenvectors = {
                                    {bestEllipsoidArrays[q][offset + 8], bestEllipsoidArrays[q][offset + 9], bestEllipsoidArrays[q][offset + 10]},
                                    {bestEllipsoidArrays[q][offset + 12], bestEllipsoidArrays[q][offset + 13], bestEllipsoidArrays[q][offset + 14]},
                                    {bestEllipsoidArrays[q][offset + 16], bestEllipsoidArrays[q][offset + 17], bestEllipsoidArrays[q][offset + 18]}
                            };

                            final QuickEllipsoid ellipsoid = new QuickEllipsoid(radii, centre, eigenvectors);
                            quickEllipsoids.add(ellipsoid);

                        }

                    }

                    // Synchronised, because every worker thread appends to this same list.
                    synchronized (quickEllipsoidsAll) {
                        quickEllipsoidsAll.addAll(quickEllipsoids);
                    }

                }

            });
        }

        // All threads start before any join, so the queues on every device work at the same time.
        for (int q = 0; q < nThreads; q++) {
            threads[q].start();
        }
        for (int q = 0; q < nThreads; q++) {
            // Don't continue until threads complete
            try {
                // An interrupt only prints its stack trace, and the loop goes on to wait for the
                // next thread.
                threads[q].join();
            } catch (InterruptedException exc) {
                exc.printStackTrace();
            }
        }

        IJ.showProgress(1d);

        System.out.println("Clearing device buffers...");
        // imageMems is left out here because the fill kernel below still uses it. It is released
        // together with the fill buffers.
        Utilities.clearDeviceBuffers(
                stackSurfacePointsMems,
                hashsetMems,
                collisionPointsMems,
                collisionCounterMems,
                ellipsoidMems,
                bestEllipsoidMems,
                contactCounterMems,
                contactPointsMems,
                dotProductMems,
                seedPointMems,
                statusMems,
                noImprovementCounterMems
        );

        System.out.println("Clearing host arrays and pointers");
        for (int t = 0; t < nThreads; t++) {
            ellipsoidArrays[t] = null;
            bestEllipsoidArrays[t] = null;
            collisionCounterArrays[t] = null;
            contactCounterArrays[t] = null;
            seedPointArrays[t] = null;
            ellipsoidStatusArrays[t] = null;
        }
        Utilities.clearPointers(collisionCounterPointers, contactCounterPointers,
                ellipsoidPointers, bestEllipsoidPointers, seedPointPointers,
                ellipsoidStatusPointers
        );


        // Descending volume, so index 1 is the largest ellipsoid. The null at 0 makes IDs start at
        // 1 and leaves 0 for background.
        quickEllipsoidsAll.sort((a, b) -> Double.compare(b.getVolume(), a.getVolume()));
        quickEllipsoidsAll.add(0, null); // background
        final int nEllipsoids = quickEllipsoidsAll.size();

        System.out.println("Sorted " + (nEllipsoids - 1) + " ellipsoids and added a null at zero for background");

        // Pack each ellipsoid into 20 values: centre at 0-2, axis-aligned radii at 4-6 and the ellipsoid tensor rows at 8, 12 and 16
        System.out.print("Assigning maximal ellipsoids... ");

        long fillStart = System.nanoTime();

        // Slot 0 stays all zero for the background entry, since j starts at 1.
        final double[] sortedEllipsoidsArray = new double[20 * nEllipsoids];
        sortedEllipsoids = new QuickEllipsoid[nEllipsoids];

        for (int j = 1; j < nEllipsoids; j++) {
            final int offset = j * 20;
            final QuickEllipsoid e = quickEllipsoidsAll.get(j);

            sortedEllipsoids[j] = e;

            System.arraycopy(e.getCentre(), 0, sortedEllipsoidsArray, offset + 0, 3);
            final double[] r = e.getRadii();
            final double[][] ev = e.getRotation();
            // Extent of the ellipsoid along each image axis, computed by getAxisAlignedRadius()
            // from one row of the rotation and the radii.
            sortedEllipsoidsArray[offset + 4] = getAxisAlignedRadius(ev[0], r);
            sortedEllipsoidsArray[offset + 5] = getAxisAlignedRadius(ev[1], r);
            sortedEllipsoidsArray[offset + 6] = getAxisAlignedRadius(ev[2], r);
            final double[][] h = e.getEllipsoidTensor();
            System.arraycopy(h[0], 0, sortedEllipsoidsArray, offset + 8, 3);
            System.arraycopy(h[1], 0, sortedEllipsoidsArray, offset + 12, 3);
            System.arraycopy(h[2], 0, sortedEllipsoidsArray, offset + 16, 3);
        }

        System.out.println("Created array of sorted ellipsoids");

        // Rounded up to whole work groups. The extra entries beyond the voxel count are part of
        // the array that getIDArray() returns.
        final int idBufferSize = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, width * height * depth);
        ellipsoidIDArray = new int[idBufferSize];


        Pointer sortedEllipsoidsPointer = Pointer.to(sortedEllipsoidsArray);
        Pointer ellipsoidIDPointer = Pointer.to(ellipsoidIDArray);

        // Filling runs on the first context and the first queue only.
        cl_mem sortedEllipsoidsMem = CL.clCreateBuffer(contexts[0],
                CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                sortedEllipsoidsArray.length * Sizeof.cl_double,
                sortedEllipsoidsPointer, null);

        cl_mem ellipsoidIDMem = CL.clCreateBuffer(contexts[0], CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                ellipsoidIDArray.length * Sizeof.cl_int, ellipsoidIDPointer, null);

        CL.clEnqueueWriteBuffer(commandQueues[0], sortedEllipsoidsMem, true, 0,
                sortedEllipsoidsArray.length * Sizeof.cl_double, sortedEllipsoidsPointer,
                0, null, null);
        System.out.println("Set up sorted ellipsoids buffer on device");
        CL.clEnqueueWriteBuffer(commandQueues[0], ellipsoidIDMem, true, 0,
                ellipsoidIDArray.length * Sizeof.cl_int, ellipsoidIDPointer,
                0, null, null);
        System.out.println("Set up ID image buffer on device");
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 2, Sizeof.cl_int, Pointer.to(new int[]{width}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 3, Sizeof.cl_int, Pointer.to(new int[]{height}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 4, Sizeof.cl_int, Pointer.to(new int[]{depth}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 5, Sizeof.cl_mem, Pointer.to(sortedEllipsoidsMem));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 6, Sizeof.cl_mem, Pointer.to(imageMems));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0], 7, Sizeof.cl_mem, Pointer.to(ellipsoidIDMem));

        System.out.println("Set ellipsoid filling kernel arguments");
        // For example, nEllipsoids = 600 (null included) gives ceil(600 / 256) = 3 batches. These
        // pass start and end pairs (1, 256), (256, 512) and (512, 600), because the first start is
        // moved past the background at 0 and the last end is capped at nEllipsoids.
        int batchSize = 256;
        int nBatches = (int) Math.ceil(nEllipsoids / (double) batchSize);
        System.out.println("Enqueuing " + nBatches + " batches of " + batchSize + " ellipsoids for filling");
        for (int b = 0; b < nBatches; b++) {
            int batchStart = b * batchSize;
            int batchEnd = Math.min(batchStart + batchSize, nEllipsoids);
            if (batchStart == 0) {
                batchStart++; // background does not count
            }
            CL.clSetKernelArg(ellipsoid_fill_kernels[0], 0, Sizeof.cl_int, Pointer.to(new int[]{batchStart}));
            CL.clSetKernelArg(ellipsoid_fill_kernels[0], 1, Sizeof.cl_int, Pointer.to(new int[]{batchEnd}));

            // Each batch waits for its event and releases it before the next batch is enqueued.
            // Batches therefore complete in order of decreasing ellipsoid volume.
            cl_event event = new cl_event();

            CL.clEnqueueNDRangeKernel(commandQueues[0], ellipsoid_fill_kernels[0], 1,
                    null, new long[]{1}, new long[]{1}, 0, null, event);

            CL.clWaitForEvents(1, new cl_event[]{event}); // Array of handles for events passed in, here only 1
            CL.clReleaseEvent(event);

        }

        // Blocking read into ellipsoidIDArray, the array that getIDArray() returns.
        CL.clEnqueueReadBuffer(commandQueues[0], ellipsoidIDMem, true, 0,
                ellipsoidIDArray.length * Sizeof.cl_int, ellipsoidIDPointer,
                0, null, null);

        long fillEnd = System.nanoTime();
        // The per-ellipsoid time counts the background entry. For example, 2e9 ns over 1000
        // entries prints 2000 ms and 2000 µs.
        System.out.println("Done in " + ((fillEnd - fillStart) / 1e6) + " ms (" + (((fillEnd - fillStart) / (nEllipsoids * 1e3))) + " \u00b5s per ellipsoid)");

        System.out.println("Complete. Cleaning up device buffers...");
        Utilities.clearDeviceBuffers(
                imageMems,
                new cl_mem[]{sortedEllipsoidsMem},
                new cl_mem[]{ellipsoidIDMem}
        );

        final long end = System.nanoTime();
        final double totalTime = (end - start) / 1e6;
        final double timePerEllipsoid = totalTime / nEllipsoids;
        System.out.println("Finished in " + totalTime + "ms using " + nThreads + " threads over " + nContexts + " devices (" + timePerEllipsoid + " ms per ellipsoid)");

        // The lock is released only after the results are stored, so a new run cannot clear them
        // partway through.
        Regulator.getInstance().unlock();
    }

    /**
     * Voxel IDs that index getSortedEllipsoids(). Null until a run completes its fill, and again
     * after shutdown().
     */
    int[] getIDArray() {
        return ellipsoidIDArray;
    }

    /**
     * Same order as the IDs, with null at index 0.
     */
    QuickEllipsoid[] getSortedEllipsoids() {
        return sortedEllipsoids;
    }

    /**
     * Runs the contains kernel for queue q's batch and reads back the contact counts. It returns
     * how many channels have at least CONTACT_SENSITIVITY contacts and are in progress, judged by
     * the host status array from the last status read. For example, counts {0, 2, 3} with status
     * {1, 1, 0} give 1.
     */
    private static int contains(
            final int q,
            final cl_mem contactCounterMem,
            final Pointer contactCounterPointer,
            final int[] contactCounterArray,
            final short[] status
    ) {

        // A single work item. The blocking read afterwards waits for it because the queue runs in
        // order.
        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_contains_kernels[q], 1, null, new long[]{1},
                new long[]{1}, 0, null, null);

        CL.clEnqueueReadBuffer(commandQueues[q], contactCounterMem, true, 0,
                Sizeof.cl_int * MULTIPLEX_SIZE, contactCounterPointer, 0, null, null);

        int nInContactInProgress = 0;

        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            if ((contactCounterArray[i] >= CONTACT_SENSITIVITY) && ((status[i] & IN_PROGRESS) != 0)) {
                nInContactInProgress++;
            }
        }

        return nInContactInProgress;
    }

    /**
     * Sets the dilate weights to {0, 1, 1, 0} and dilates until contains() reports all
     * MULTIPLEX_SIZE channels in contact and in progress, or until SAFETY_MAX passes are done.
     */
    private static void initialOblation(final int q,
                                        final cl_mem contactCounterMem,
                                        final Pointer contactCounterPointer,
                                        final int[] contactCounterArray,
                                        final short[] status
    ) {

        int safety = 0;

        CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 0, 4 * Sizeof.cl_double, Pointer.to(new double[] {0, 1, 1, 0}));

        int nInContactInProgress = 0;

        while ((nInContactInProgress < MULTIPLEX_SIZE) && (safety < SAFETY_MAX)) {
            CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_dilate_kernels[q], 1, null,
                    new long[]{MULTIPLEX_SIZE},
                    new long[]{MULTIPLEX_SIZE}, 0, null, null);

            nInContactInProgress = contains(q, contactCounterMem, contactCounterPointer, contactCounterArray, status);
            safety++;
        }

    }

    /**
     * Returns at once when no channel is in contact. Otherwise it sets the given weights as
     * contract argument 0 and contracts until no in-progress channel is in contact or
     * MAX_INFLATION_STEPS steps have run, then takes one extra step.
     */
    private static void shrinkToFit(final int q,
                                    final cl_mem contactCounterMem,
                                    final Pointer contactCounterPointer,
                                    final int[] contactCounterArray,
                                    double[] shuffle,
                                    final short[] status
    ) {

        int nInContactInProgress = contains(q, contactCounterMem, contactCounterPointer, contactCounterArray, status);

        if (nInContactInProgress == 0) {
            return;
        }

        int safety = 0;

        CL.clSetKernelArg(ellipsoid_contract_kernels[q], 0,
                4 * Sizeof.cl_double, Pointer.to(shuffle));

        while ((nInContactInProgress > 0) && (safety < MAX_INFLATION_STEPS)) {

            CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_contract_kernels[q],
                    1, null, new long[]{
                            MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE},
                    0, null, null);

            nInContactInProgress = contains(q, contactCounterMem, contactCounterPointer, contactCounterArray, status);

            safety++;

        } // Broad phase

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_contract_kernels[q],
                1, null, new long[]{
                        MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE},
                0, null, null);    // One further contraction step

    }

    /**
     * Inflates along the weighted axis until every in-progress channel is in contact. It returns
     * early when all channels are already in contact or none is in progress, and stops after
     * MAX_INFLATION_STEPS steps. For example, with 20 of 32 channels in progress and 5 in contact,
     * it dilates until the count reaches 20.
     */
    private static void inflateToFit(final int q,
                                     final cl_mem contactCounterMem,
                                     final Pointer contactCounterPointer,
                                     final int[] contactCounterArray,
                                     double[] shuffle,
                                     final short[] status
    ) {

        int nInContactInProgress = contains(q, contactCounterMem, contactCounterPointer, contactCounterArray, status);

        if (nInContactInProgress == MULTIPLEX_SIZE) {
            return;
        }

        int nInProgress = 0;

        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            if ((status[i] & IN_PROGRESS) != 0) {
                nInProgress++;
            }
        }

        if (nInProgress == 0) {
            return; // nothing left in progress to inflate
        }

        int safety = 0;

        CL.clSetKernelArg(ellipsoid_dilate_kernels[q], 0,
                4 * Sizeof.cl_double, Pointer.to(shuffle));

        while ((nInContactInProgress < nInProgress) && (safety < MAX_INFLATION_STEPS)) {

            CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_dilate_kernels[q],
                    1, null, new long[]
                            {MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE},
                    0, null, null);

            nInContactInProgress = contains(q, contactCounterMem, contactCounterPointer, contactCounterArray, status);
            safety++;

        }

    }

    /**
     * Builds two random unit vectors and hands them to the wiggle kernel. For the first, b and c
     * fall in [-0.1, 0.1) and a is derived so the length is 1: b = 0.05 and c = -0.1 give a =
     * sqrt(0.9875), about 0.9937. The second vector derives c instead.
     */
    private static void wiggle(int q) {
        // Two unit vectors with a max random deviance of 0.1 from the x and z poles

        double b = nudge(0.1);
        double c = nudge(0.1);
        double a = Math.sqrt(1 - b * b - c * c);

        double[] a1 = {a, b, c, 0};

        a = nudge(0.1);
        b = nudge(0.1);
        c = Math.sqrt(1 - a * a - b * b);

        double[] a2 = {a, b, c, 0};

        CL.clSetKernelArg(ellipsoid_wiggle_kernels[q], 0, 4 * Sizeof.cl_double, Pointer.to(a1));
        CL.clSetKernelArg(ellipsoid_wiggle_kernels[q], 1, 4 * Sizeof.cl_double, Pointer.to(a2));

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_wiggle_kernels[q], 1, null,
                new long[]{MULTIPLEX_SIZE},
                new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /**
     * Launches the bump kernel with one item per channel. Its arguments, including MAX_DRIFT and
     * the seed points, were set once in run().
     */
    private static void bump(int q) {

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_bump_kernels[q], 1, null,
                new long[]{MULTIPLEX_SIZE},
                new long[]{MULTIPLEX_SIZE}, 0, null, null);

    }

    /**
     * Launches the turn kernel with one item per channel. Its arguments were fixed in run().
     */
    private static void turn(int q) {

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_turn_kernels[q], 1, null,
                new long[]{MULTIPLEX_SIZE},
                new long[]{MULTIPLEX_SIZE}, 0, null, null);

    }

    /**
     * Picks one of the first three axes with equal chance and returns one-hot weights, with the
     * fourth weight always 0. For example, a draw of 0.5 gives {0, 1, 0, 0}.
     */
    private static double[] threeWayShuffle() {

        double[] weights = {0, 0, 0, 0};

        double rand = Math.random();

        if (rand < 1 / 3d) {
            weights[0] = 1d;
        } else if (rand < 2 / 3d) {
            weights[1] = 1d;
        } else {
            weights[2] = 1d;
        }

        return weights;
    }

    /**
     * Uniform value in [-range, range). With range 0.1, a draw of 0.75 gives 0.05.
     */
    private static double nudge(double range) {
        return Math.random() * (range + range) - range;
    }

    /**
     * Length of (v0 r0, v1 r1, v2 r2) for one rotation row v and the radii r. For example, v =
     * {0.6, 0.8, 0} with r = {5, 5, 1} gives sqrt(9 + 16) = 5, and v = {1, 0, 0} returns r0.
     */
    private static double getAxisAlignedRadius(double[] v, double[] r) {
        final double m11 = (v[0] * r[0]);
        final double m12 = (v[1] * r[1]);
        final double m13 = (v[2] * r[2]);
        return Math.sqrt(m11 * m11 + m12 * m12 + m13 * m13);
    }

    /**
     * Lists each voxel on the stack's six faces once, as x, y, z shorts with a zero fourth slot,
     * then shuffles the list. Coordinates are stored as shorts, so each dimension must fit in a
     * short.
     */
    private static short[] getStackSurfacePoints(int width, int height, int depth) {

        final short[] boundaryPoints = new short[4 * (width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2)];

        int p = 0;

        // The z faces are complete width x height planes.
        short[] zFaces = {0, (short) (depth - 1)};

        for (short z : zFaces) {
            for (short y = 0; y < height; y++) {
                for (short x = 0; x < width; x++) {
                    boundaryPoints[p + 0] = x;
                    boundaryPoints[p + 1] = y;
                    boundaryPoints[p + 2] = z;
                    p += 4;
                }
            }
        }

        short[] xFaces = {0, (short) (width - 1)};

        for (short x : xFaces) {
            for (short y = 0; y < height; y++) {
                // z runs from 1 to depth - 2 because the z faces already hold the x-face voxels at
                // z = 0 and z = depth - 1.
                for (short z = 1; z < depth - 1; z++) {
                    boundaryPoints[p + 0] = x;
                    boundaryPoints[p + 1] = y;
                    boundaryPoints[p + 2] = z;
                    p += 4;
                }
            }
        }

        short[] yFaces = {0, (short) (height - 1)};

        for (short y : yFaces) {
            // x and z skip their end values, which the x and z faces already cover.
            for (short x = 1; x < width - 1; x++) {
                for (short z = 1; z < depth - 1; z++) {
                    boundaryPoints[p + 0] = x;
                    boundaryPoints[p + 1] = y;
                    boundaryPoints[p + 2] = z;
                    p += 4;
                }
            }
        }

        // After the loops p is 4N for N points. These two lines set q to N - 1, for example 487
        // for 488 points, so the swaps pick indices from 0 to q - 1.
        p -= 4;
        int q = p / 4;
        Random rand = new Random();

        // Shuffle the surface points by random swaps
        for (int i = 0; i < q; i++) {
            // r is the start of a random point's four-short group. Only the three coordinates are
            // swapped, because the fourth slot is zero in every group.
            int r = rand.nextInt(q) * 4;
            short[] temp = {boundaryPoints[r + 0], boundaryPoints[r + 1], boundaryPoints[r + 2]};
            int i4 = i * 4;
            boundaryPoints[r + 0] = boundaryPoints[i4 + 0];
            boundaryPoints[r + 1] = boundaryPoints[i4 + 1];
            boundaryPoints[r + 2] = boundaryPoints[i4 + 2];
            boundaryPoints[i4 + 0] = temp[0];
            boundaryPoints[i4 + 1] = temp[1];
            boundaryPoints[i4 + 2] = temp[2];
        }

        return boundaryPoints;
    }

    /**
     * True if any channel of the batch has the IN_PROGRESS bit set.
     */
    private static boolean inProgress(final short[] status) {
        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            if ((status[i] & IN_PROGRESS) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the volume kernel, then does a blocking read of the status buffer into
     * ellipsoidStatusArrays[q] through its pointer, so the next contains() sees the updated
     * status.
     */
    private static void volumeCheck(
            final int q,
            final cl_mem[] statusMems,
            final Pointer[] ellipsoidStatusPointers,
            final short[][] ellipsoidStatusArrays
    ) {

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_volume_kernels[q], 1, null,
                new long[]{MULTIPLEX_SIZE},
                new long[]{MULTIPLEX_SIZE}, 0, null, null);

        CL.clEnqueueReadBuffer(commandQueues[q], statusMems[q], true, 0,
                Sizeof.cl_short * MULTIPLEX_SIZE, ellipsoidStatusPointers[q], 0, null, null);

    }

    /**
     * Runs the status kernel, reads the status the same way as volumeCheck(), and returns whether
     * any channel is still in progress. The fitting loop in run() stops on false.
     */
    private static boolean statusCheck(
            final int q,
            final cl_mem[] statusMems,
            final Pointer[] ellipsoidStatusPointers,
            final short[][] ellipsoidStatusArrays
    ) {

        CL.clEnqueueNDRangeKernel(commandQueues[q], ellipsoid_status_kernels[q], 1, null,
                new long[]{MULTIPLEX_SIZE},
                new long[]{MULTIPLEX_SIZE}, 0, null, null);

        CL.clEnqueueReadBuffer(commandQueues[q], statusMems[q], true, 0,
                Sizeof.cl_short * MULTIPLEX_SIZE, ellipsoidStatusPointers[q], 0, null, null);

        return inProgress(ellipsoidStatusArrays[q]);

    }

    /**
     * Creates one context, two programs and one on-device default queue per device, plus
     * INITIALISED_THREADS_PER_DEVICE host queues per device, each with its own kernel objects.
     * Exceptions thrown here are caught and logged by the constructor.
     */
    private static void initialize() throws IOException {

        devices = EllipsoidFactorSettings.getInstance().getDevices();
        String[][] deviceNames = EllipsoidFactorSettings.getInstance().getDeviceNames();

        final int numPlatforms = devices.length;

        int totalCompliantDevices = 0;

        for (int p = 0; p < numPlatforms; p++) {
            totalCompliantDevices += devices[p].length;
        }

        // With no devices, the instance is marked unusable and the constructor logs the
        // IOException.
        if (totalCompliantDevices == 0) {
            devices = null;
            instance = null;
            throw new IOException("No CL devices available");
        }

        contexts = new cl_context[totalCompliantDevices];
        deviceQueues = new cl_command_queue[totalCompliantDevices];
        raytrace_programs = new cl_program[totalCompliantDevices];
        ellipsoid_programs = new cl_program[totalCompliantDevices];

        // INITIALISED_THREADS_PER_DEVICE queue slots per device. For example, three devices give
        // six slots, numbered 0 to 5.
        final int nThreads = totalCompliantDevices * INITIALISED_THREADS_PER_DEVICE;

        commandQueues = new cl_command_queue[nThreads];
        raytrace_kernels = new cl_kernel[nThreads];
        reset_kernels = new cl_kernel[nThreads];
        gaps_kernels = new cl_kernel[nThreads];
        reset_counter_kernels = new cl_kernel[nThreads];
        ellipsoid_contains_kernels = new cl_kernel[nThreads];
        ellipsoid_distances_kernels = new cl_kernel[nThreads];
        ellipsoid_initialise_kernels = new cl_kernel[nThreads];
        ellipsoid_dilate_kernels = new cl_kernel[nThreads];
        ellipsoid_contract_kernels = new cl_kernel[nThreads];
        ellipsoid_wiggle_kernels = new cl_kernel[nThreads];
        ellipsoid_bump_kernels = new cl_kernel[nThreads];
        ellipsoid_turn_kernels = new cl_kernel[nThreads];
        ellipsoid_volume_kernels = new cl_kernel[nThreads];
        ellipsoid_status_kernels = new cl_kernel[nThreads];
        ellipsoid_fill_kernels = new cl_kernel[nThreads];

        final cl_context_properties[] contextProperties = new cl_context_properties[numPlatforms];
        final cl_platform_id[] platforms = new cl_platform_id[numPlatforms];
        // devices[p] is paired with platforms[p] by index.
        CL.clGetPlatformIDs(platforms.length, platforms, null);

        // i counts devices across all platforms and indexes the per-device arrays. Platforms with
        // no devices are skipped without advancing it.
        int i = 0;

        for (int p = 0; p < numPlatforms; p++) {

            int nDevices = devices[p].length;

            if (nDevices == 0) {
                continue;
            }

            contextProperties[p] = new cl_context_properties();
            contextProperties[p].addProperty(CL.CL_CONTEXT_PLATFORM, platforms[p]);

            for (int d = 0; d < nDevices; d++) {

                final cl_device_id deviceID = devices[p][d];

                System.out.println("Initialising context, queues and kernels for " + deviceNames[p][d]);

                contexts[i] = CL.clCreateContext(
                        contextProperties[p], 1, new cl_device_id[]{deviceID},
                        null, null, null
                );

                final Utilities util = new Utilities();

                raytrace_programs[i] = CL.clCreateProgramWithSource(
                        contexts[i], 1,
                        new String[]{util.readFile("is_visible.a")},
                        null, null
                );

                ellipsoid_programs[i] = CL.clCreateProgramWithSource(
                        contexts[i], 1,
                        new String[]{util.readFile("ellipsoid_contains.a")},
                        null, null
                );

                // Both programs are compiled for OpenCL C 2.0.
                CL.clBuildProgram(raytrace_programs[i], 0, null, "-cl-std=CL2.0", null, null);
                CL.clBuildProgram(ellipsoid_programs[i], 0, null, "-cl-std=CL2.0", null, null);

                // Out-of-order on-device default queue, one per context.
                cl_queue_properties deviceQProperties = new cl_queue_properties();
                deviceQProperties.addProperty(CL.CL_QUEUE_PROPERTIES,
                        CL.CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE
                                | CL.CL_QUEUE_ON_DEVICE_DEFAULT | CL.CL_QUEUE_ON_DEVICE);
                deviceQueues[i] = CL.clCreateCommandQueueWithProperties(contexts[i], deviceID,
                        deviceQProperties, null);

                for (int j = 0; j < INITIALISED_THREADS_PER_DEVICE; j++) {

                    cl_queue_properties properties = new cl_queue_properties();

                    // Same slot formula as run(). For example, device 1 with queue 1 gives q = 3.
                    final int q = i * INITIALISED_THREADS_PER_DEVICE + j;

                    commandQueues[q] = CL.clCreateCommandQueueWithProperties(contexts[i], deviceID, properties, null);
                    // Each slot gets its own kernel objects from the shared programs, so arguments
                    // set by one worker thread never affect another.
                    raytrace_kernels[q] = CL.clCreateKernel(raytrace_programs[i], "raytrace_parent", null);
                    reset_kernels[q] = CL.clCreateKernel(raytrace_programs[i], "reset_tables", null);
                    gaps_kernels[q] = CL.clCreateKernel(raytrace_programs[i], "remove_gaps", null);
                    reset_counter_kernels[q] = CL.clCreateKernel(raytrace_programs[i], "reset_counter", null);
                    ellipsoid_contains_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "contains_parent", null);
                    ellipsoid_distances_kernels[q] = CL.clCreateKernel(
                            ellipsoid_programs[i], "distances_parent",
                            null);
                    ellipsoid_initialise_kernels[q] = CL.clCreateKernel(
                            ellipsoid_programs[i],
                            "initialise_ellipsoid", null);
                    ellipsoid_dilate_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "dilate_kernel", null);
                    ellipsoid_contract_kernels[q] = CL.clCreateKernel(
                            ellipsoid_programs[i],
                            "contract_kernel", null);
                    ellipsoid_wiggle_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "wiggle_kernel", null);
                    ellipsoid_bump_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "bump_kernel", null);
                    ellipsoid_turn_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "turn_kernel", null);
                    ellipsoid_volume_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "volume_check", null);
                    ellipsoid_status_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "status_check", null);
                    ellipsoid_fill_kernels[q] = CL.clCreateKernel(ellipsoid_programs[i],
                            "fill_ellipsoids_parent", null);

                    // Waits until the new queue is idle before the next slot is set up.
                    CL.clFinish(commandQueues[q]);

                }

                i++;

            }

        }

    }

    /**
     * Requests cancellation. run() sees the flag at the next batch claim and finishes normally,
     * using the results from the batches already done.
     */
    void terminate() {
        isTerminated = true;
    }

    /**
     * Releases the OpenCL objects in dependency order: kernels first, then host queues, then for
     * each context its programs, device queue and context. Clearing instance makes the next
     * getInstance() build a new one.
     */
    @Override
    public void shutdown() {
        System.out.println("Shutting down EllipsoidFactor instance");
        if (instance == null) {
            return;
        }

        final int nContexts = contexts.length;
        final int nThreads = commandQueues.length;

        System.out.println("Clearing kernels...");
        Utilities.clearKernels(gaps_kernels, raytrace_kernels, reset_counter_kernels,
                reset_kernels,
                ellipsoid_contains_kernels, ellipsoid_distances_kernels,
                ellipsoid_initialise_kernels, ellipsoid_dilate_kernels,
                ellipsoid_contract_kernels, ellipsoid_wiggle_kernels, ellipsoid_bump_kernels,
                ellipsoid_turn_kernels, ellipsoid_volume_kernels, ellipsoid_status_kernels,
                ellipsoid_fill_kernels
        );

        System.out.println("Releasing command queues...");
        for (int q = 0; q < nThreads; q++) {
            CL.clReleaseCommandQueue(commandQueues[q]);
            commandQueues[q] = null;
        }
        System.out.println("Releasing programs and contexts...");
        for (int i = 0; i < nContexts; i++) {
            CL.clReleaseProgram(raytrace_programs[i]);
            raytrace_programs[i] = null;
            CL.clReleaseProgram(ellipsoid_programs[i]);
            ellipsoid_programs[i] = null;
            CL.clReleaseCommandQueue(deviceQueues[i]);
            deviceQueues[i] = null;
            CL.clReleaseContext(contexts[i]);
            contexts[i] = null;
        }

        // Results are dropped too, so getIDArray() and getSortedEllipsoids() return null
        // afterwards.
        ellipsoidIDArray = null;
        sortedEllipsoids = null;

        System.out.println("Setting instance to null...");
        instance = null;
    }

}
