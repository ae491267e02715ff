/*
 * Fits a local maximal ellipsoid around each seed voxel of an 8-bit stack on one or more OpenCL
 * devices. It then paints ellipsoid indices into idImage, largest volume first, with the fill
 * kernel. initialize builds one context and two programs per selected device, plus
 * INITIALISED_THREADS_PER_DEVICE queues, each with its own copy of every kernel. optimise gathers
 * seeds from grid, skeleton and ridge points, uploads the image and the stack-surface points per
 * device, allocates per-queue buffers and binds the fixed kernel arguments. It then starts one
 * thread per queue, all handed the shared result list. The static helpers each enqueue kernels on
 * one queue index and share MULTIPLEX_SIZE and the kernel arrays as static state.
 */
package org.drasalio.plus.ef;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.drasalio.plus.BeanCounter;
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

import unnamed.b;
import unnamed.c;

/** OpenCL ellipsoid fitting for the Ellipsoid Factor.
 *
 * Optimises a local maximal ellipsoid from each seed point of a binary image stack
 * and fills an ID image with the largest ellipsoid covering each voxel.
 */
public class EllipsoidFactor implements DrasaLioPlusSingleton {
    /**
     * Selected devices, indexed [platform][device] as returned by EllipsoidFactorSettings. A null
     * here marks a failed or released initialisation, and getInstance then rebuilds.
     */
    private static cl_device_id[][] devices;
    /**
     * One context and one pair of programs per device, in the flattened order in which initialize
     * visits devices.
     */
    private static cl_context[] contexts;
    /**
     * Queues and every kernel array are indexed by device*INITIALISED_THREADS_PER_DEVICE + q. The
     * second queue of device 1 is therefore index 3.
     */
    public static cl_command_queue[] commandQueues;
    private static cl_program[] raytrace_programs;
    private static cl_program[] ellipsoid_programs;
    /**
     * Kernel objects hold their argument values, so each queue has its own copy and two queues on
     * one device never overwrite each other's arguments.
     */
    public static cl_kernel[] raytrace_kernels, reset_kernels, gaps_kernels, reset_counter_kernels,
            ellipsoid_distances_kernels, ellipsoid_initialise_kernels;
    private static cl_kernel[] ellipsoid_contains_kernels, ellipsoid_contract_kernels, ellipsoid_dilate_kernels,
            ellipsoid_wiggle_kernels, ellipsoid_bump_kernels, ellipsoid_turn_kernels, ellipsoid_volume_kernels, ellipsoid_status_kernels, ellipsoid_fill_kernels, ellipsoid_reset_counter_kernels;

    //  Work group size for kernel executions
    private static final int WORK_GROUP_SIZE = 32;

    //  Multiplex size to use for current kernel execution
    public static int MULTIPLEX_SIZE = WORK_GROUP_SIZE;

    //  Flag for interrupted operation
    public static boolean isTerminated = false;

    /**
     * Number of command queues to create per OpenCL device
     */
    private static final int INITIALISED_THREADS_PER_DEVICE = 2;

    //  Sparsity of the search vector set on the image stack
    private static final int STACK_SURFACE_SKIP_RATIO = 1;

    // Size of voxel increments (px units)
    private static final double VECTOR_INCREMENT = 1d;

    //  Maximum drift allowed from a vector's original increment position (px units).
    private static final double MAX_DRIFT = Math.sqrt(3d);

    //  Maximum number of inflation steps to take
    private static final int MAX_INFLATION_STEPS = 50;

    //  Contact sensitivity passed to the kernels
    private static final int CONTACT_SENSITIVITY = 1;

    //  Safeguard against infinite loops in execution
    private static final int SAFETY_MAX = 1000;

    //  Ellipsoid status flags
    private static final short COMPLETE = 0, IN_PROGRESS = 1;

    //  Packed ellipsoid struct size
    private static final int ELLIPSOID_SIZE = 11;

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully published
     * reference.
     */
    private static volatile EllipsoidFactor instance = null;

    /**
     * Per-voxel ellipsoid ids written by the fill step, padded to a multiple of WORK_GROUP_SIZE.
     * Voxels no fill touches keep 0, the background id.
     */
    int[] idImage;
    /**
     * Ellipsoids in descending volume with slot 0 left null, so an idImage value indexes straight
     * into this array.
     */
    QuickEllipsoid[] ellipsoids;

    /**
     * The constructor is private, so instances only come from getInstance.
     */
    private EllipsoidFactor() {
        try {
            initialize();
        } catch (Exception e) {
            System.out.println("Something went wrong ("+e.getMessage()+
                    ") when initialising Ellipsoid Factor. Run Check GPUs and try again.");
            // Any failure in initialize leaves devices null. getInstance treats that as not built
            // and retries on the next call.
            devices = null;
        }
    }


    /** Returns a singleton (cached) instance so kernels are compiled only once.
     *
     * @return Cached instance of EllipsoidFactor.
     */
    static EllipsoidFactor getInstance() {
        // A rebuild happens when there is no instance or the last initialisation failed. instance
        // is cleared first, so the locked check below creates a new one.
        if (instance == null || devices == null) {
            instance = null;
            synchronized (EllipsoidFactor.class) {
                // The check is repeated under the class lock, so two threads arriving together
                // create only one instance.
                if (instance == null) {
                    System.out.println("Instantiating a new EllipsoidFactor instance");
                    instance = new EllipsoidFactor();
                } else {
                    System.out.println("Reusing existing EllipsoidFactor instance");
                }
            }
        }
        return instance;
    }

    /**
     * Returns the cached instance, or null, without building one. This suits shutdown paths.
     */
    public static EllipsoidFactor getActiveInstance() {
        return instance;
    }

    /**
     * Optimises an ellipsoid centred on each provided seed point within the image
     *
     * @param imp input image for optimising local maximal ellipsoid fit
     */
    final void optimise(ImagePlus imp) {
        // Returns silently when another job holds the Regulator.
        if (Regulator.getInstance().isLocked()) {
            return;
        }
        Regulator.getInstance().lock();
        // Earlier results and the terminate flag are cleared first, so a run that stops early
        // leaves no output from a previous image.
        isTerminated = false;
        idImage = null;
        ellipsoids = null;
        // Count the available devices
        int totalDeviceCount = 0, d;
        // Null per-platform entries are skipped. A total of zero means there is no device to run
        // on, and the lock is released before throwing.
        for (d = 0; d < devices.length; d++) {
            if (devices[d] != null) {
                totalDeviceCount += devices[d].length;
            }
        }
        if (totalDeviceCount == 0) {
            Regulator.getInstance().unlock();
            throw new IllegalStateException("No OpenCL resources available. Run Check GPUs and restart ImageJ");
        }

        final long start = System.nanoTime();
        //  Load image data as single transferrable byte array
        final ImageStack stack = imp.getStack();
        int x, y, z;
        final int width = imp.getWidth();
        final int height = imp.getHeight();
        final int stackSize = imp.getImageStackSize();
        final int sliceSize = width * height;
        // The product is computed in int before widening to double, so width*height*stackSize must
        // fit in an int.
        final double imgVolume = width * height * stackSize;

        //  Calculate seed points derived from the image according to settings
        c seeds = new c();

        //  Calculate grid points
        System.out.println("Calculating grid points");
        // A spacing of 0 disables grid seeds. Spacing d samples every d-th x, y and slice: d=2 on
        // a 5x5x5 stack tests x, y, z in {0, 2, 4}, 27 voxels, and keeps the non-zero ones. A
        // negative spacing throws with the lock released.
        if ((d = EllipsoidFactorSettings.getInstance().getGridSpacing()) != 0) {
            if (d < 0) {
                Regulator.getInstance().unlock();
                throw new IllegalArgumentException("spacing must be > 0");
            }
            final int gridDepth = imp.getStackSize();
            for (z = 0; z < gridDepth; z += d) {
                // ImageStack slices are 1-based, hence z + 1. The cast needs an 8-bit stack.
                ByteProcessor processor = (ByteProcessor) imp.getStack().getProcessor(z + 1);
                for (y = 0; y < height; y += d) {
                    for (x = 0; x < width; x += d) {
                        if (processor.get(x, y) != 0) {
                            seeds.a.add(new int[]{x, y, z});
                        }
                    }
                }
            }
        }
        // Released here because Skeletonize3D.skeletonize tries the Regulator lock itself and
        // would otherwise return null. The lock is taken again before the device phase.
        Regulator.getInstance().unlock();

        //  Calculate skeleton points
        System.out.println("Calculating skeleton points");
        // Skeleton seeds are every d-th skeleton voxel in z, y, x scan order. With d=3 and 10
        // skeleton voxels, list positions 0, 3, 6 and 9 are kept.
        if ((d = EllipsoidFactorSettings.getInstance().getSkeletonSpacing()) != 0) {
            if (d < 0) {
                throw new IllegalArgumentException("spacing must be > 0");
            }
            // getInstance builds the skeletoniser's OpenCL resources if needed. skeletonize
            // returns a flat array in which slice z starts at z*width*height.
            Skeletonize3D.getInstance();
            byte[] skeleton = Skeletonize3D.skeletonize(imp);
            List<int[]> skeletonPoints = new ArrayList<>();
            for (z = 0; z < stackSize; z++) {
                int sliceOffset = z * width * height;
                for (y = 0; y < height; y++) {
                    int rowOffset = y * width;
                    for (x = 0; x < width; x++) {
                        if (skeleton[sliceOffset + rowOffset + x] != 0) {
                            skeletonPoints.add(new int[]{x, y, z});
                        }
                    }
                }
            }
            int nSkeletonPoints = skeletonPoints.size();
            // The first skeleton voxel is always kept when any exist, because sampling starts at
            // index 0.
            for (int i = 0; i < nSkeletonPoints; i += d) {
                seeds.a.add(skeletonPoints.get(i));
            }
        }

        //  Calculate ridge points
        System.out.println("Calculating distance ridge points");
        if ((d = EllipsoidFactorSettings.getInstance().getRidgeSpacing()) != 0) {
            if (d < 0) {
                throw new IllegalArgumentException("spacing must be > 0");
            }
            List<int[]> ridgePoints = new ArrayList<>();
            RidgePoint.getInstance();
            // The ridge map comes back as floats over a stack padded on every side, so it is
            // addressed through padded dimensions below.
            float[] ridge = RidgePoint.filter(imp);
            //  The ridge map carries a 2 voxel border on every side
            int paddedWidth = width + 4;
            int paddedHeight = height + 4;
            // This is the offset of voxel (0,0,0): skip 2 padded slices, 2 padded rows and 2
            // columns. For a 10x8 image, paddedWidth=14 and paddedHeight=12, giving 14*12*2 + 14*2
            // + 2 = 366.
            int paddingOffset = paddedWidth * paddedHeight * 2 + paddedWidth * 2 + 2;
            for (z = 0; z < stackSize; z++) {
                int sliceOffset = paddingOffset + z * paddedWidth * paddedHeight;
                for (y = 0; y < height; y++) {
                    int rowOffset = sliceOffset + y * paddedWidth;
                    for (x = 0; x < width; x++) {
                        // Only values strictly above 1.0 count as ridge points.
                        if (ridge[rowOffset + x] > 1.0f) {
                            ridgePoints.add(new int[]{x, y, z});
                        }
                    }
                }
            }
            int nRidgePoints = ridgePoints.size();
            // Ridge points use the same every-d-th sampling as skeleton points, starting at list
            // position 0.
            for (int i = 0; i < nRidgePoints; i += d) {
                seeds.a.add(ridgePoints.get(i));
            }
        }

        // The lock is taken again for the device phase. The early returns below release it before
        // leaving.
        Regulator.getInstance().lock();
        //  Pack seed points as x, y, z and one spare element each
        double[] seedParams = new double[4 * seeds.a.size()];
        // Four doubles per seed: x, y, z and an unused fourth slot, matching the double4 seed
        // buffers. The fifth seed starts at index 16.
        int seedIndex = 0;
        for (int[] point : (HashSet<int[]>) seeds.a) {
            seedParams[seedIndex + 0] = point[0];
            seedParams[seedIndex + 1] = point[1];
            seedParams[seedIndex + 2] = point[2];
            seedIndex += 4;
        }
        // Once packed, the set is emptied and seedParams is the copy handed to the threads.
        seeds.a.clear();
        final int nSeedPoints;
        // With no seeds at all, for example every spacing 0 or an empty image, the run ends with
        // the lock released.
        if ((nSeedPoints = seedParams.length / 4) == 0) {
            Regulator.getInstance().unlock();
            throw new IllegalStateException("No seed points available for ellipsoid fitting");
        }
        //  Set up image-wide byte buffers
        byte[] pixels = new byte[width * height * stackSize];
        // Returns the points of the stack's outer box, four shorts each, in shuffled order.
        short[] stackSurfacePoints = getStackSurfacePoints(width, height, stackSize);

        //  Set multiplex size and queues per device from settings.
        int nQueues;
        try {
            // The channel count is how many ellipsoids each queue works on at once, and it sizes
            // every per-queue buffer below. An IOException means the image does not fit, and the
            // run ends quietly with the lock released.
            MULTIPLEX_SIZE = EllipsoidFactorSettings.getInstance().calculateChannels(width, height, stackSize, nSeedPoints);
            System.out.println("Optimising ellipsoids in "+ MULTIPLEX_SIZE + " multiplexed channels");
            nQueues = EllipsoidFactorSettings.getInstance().getThreadsPerDevice();
        } catch (IOException e) {
            System.out.println("Couldn't accommodate the image on the GPU");
            Regulator.getInstance().unlock();
            return;
        }

        // Counts the voxels on the box surface without repeats: two full z faces, two x faces
        // without the end slices, and two y faces without end slices or end columns. For 10x8x5
        // this gives 160 + 60 + 36 = 256.
        final int nStackSurfacePoints = width * height * 2 + width * (stackSize - 2) * 2 + (height - 2) * (stackSize - 2) * 2;
        // Rounded up to whole work groups of 32: 256 stays 256, and 257 becomes 288.
        final int nStackSurfacePointsInBatches = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, nStackSurfacePoints);
        // Hash slots per channel. The hash, point, gap and dHash buffers below are all sized by
        // this times MULTIPLEX_SIZE.
        final int nCollisionHashSlots = Utilities.smallestPowerTwo(nStackSurfacePoints);
        // Slots rounded up to whole work groups. For 1000 slots, ceil(1000/32) = 32 groups, so
        // 1024 work items.
        final long hash_global_work_size = (long) Math.ceil(1d * nCollisionHashSlots / WORK_GROUP_SIZE) * WORK_GROUP_SIZE;
        System.out.println("nStackSurfacePoints is "+nStackSurfacePoints+", divided into "+nStackSurfacePointsInBatches+" workItems in "+(nStackSurfacePointsInBatches/WORK_GROUP_SIZE)+" workgroups");
        System.out.println("hashTableSize is "+nCollisionHashSlots+" and hash_global_work_size is "+hash_global_work_size);

        //  Process image stack slices
        for (z = 0; z < stackSize; z++) {
            // Slices are copied back to back, so voxel (x,y,z) sits at pixels[z*sliceSize +
            // y*width + x]. This is the layout uploaded to each device.
            System.arraycopy((byte[]) stack.getPixels(z + 1), 0, pixels, z * sliceSize, sliceSize);
        }

        System.out.println("Number of seed points = "+nSeedPoints);

        // One context per device and INITIALISED_THREADS_PER_DEVICE queues per device, so two
        // devices give four queues and four worker threads.
        final int nActiveDevices = contexts.length;
        final int nActiveQueues = commandQueues.length;
        final int nActiveThreads = nActiveQueues;

        Pointer pixelsImg = Pointer.to(pixels);                     // Unsigned byte buffer of the pixel data
        Pointer stackSurfacePointsPtr = Pointer.to(stackSurfacePoints);

        // Initialise data structures
        cl_mem[] pixels_mem = new cl_mem[nActiveDevices];
        cl_mem[] stackSurfacePoints_mem = new cl_mem[nActiveDevices];
        // Host mirrors are kept per queue. Each channel holds ELLIPSOID_SIZE*4 = 44 doubles, so 32
        // channels take 1408 doubles per queue.
        double[][] ellipsoidsArray = new double[nActiveQueues][ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE];
        double[][] bestEllipsoidsArray = new double[nActiveQueues][ELLIPSOID_SIZE * 4 * MULTIPLEX_SIZE];
        int[][] localSumBuffer = new int[nActiveQueues][MULTIPLEX_SIZE];
        int[][] contactCountBuffer = new int[nActiveQueues][MULTIPLEX_SIZE];
        double[][] seedPointBuffer = new double[nActiveQueues][MULTIPLEX_SIZE * 4];
        short[][] statusFlagsBuffer = new short[nActiveQueues][MULTIPLEX_SIZE];
        Pointer localSumPtr[] = new Pointer[nActiveQueues];
        Pointer contactCountPtr[] = new Pointer[nActiveQueues];
        Pointer ellipsoidsArrayPtr[] = new Pointer[nActiveQueues];
        Pointer bestEllipsoidsArrayPtr[] = new Pointer[nActiveQueues];
        Pointer seedPointPtr[] = new Pointer[nActiveQueues];
        Pointer statusFlagsPtr[] = new Pointer[nActiveQueues];
        // Device buffers are per queue and indexed like commandQueues. Each queue's kernels are
        // bound only to its own set.
        cl_mem[] collisionHashBuffers = new cl_mem[nActiveQueues];
        cl_mem[] collisionPointsBuffers = new cl_mem[nActiveQueues];
        cl_mem[] contactGapBuffers = new cl_mem[nActiveQueues];
        cl_mem[] dHashBuffers = new cl_mem[nActiveQueues];
        cl_mem[] ellipsoidsBuffers = new cl_mem[nActiveQueues];
        cl_mem[] bestEllipsoidsBuffers = new cl_mem[nActiveQueues];
        cl_mem[] localSumBuffers = new cl_mem[nActiveQueues];
        cl_mem[] contactCountBuffers = new cl_mem[nActiveQueues];
        cl_mem[] seedPointBuffers = new cl_mem[nActiveQueues];
        cl_mem[] statusFlagsBuffers = new cl_mem[nActiveQueues];
        cl_mem[] swapFlagsBuffers = new cl_mem[nActiveQueues];

        // Shared by all worker threads. It is sorted only after every thread has been joined.
        List<QuickEllipsoid> allSortedEllipsoids = new ArrayList<>();

        // Create buffers on each context, and register kernel arguments per queue
        for (int deviceID = 0; deviceID < nActiveDevices; deviceID++) {
            // Create mem buffers
            pixels_mem[deviceID] = CL.clCreateBuffer(contexts[deviceID],
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                    width * height * stackSize * Sizeof.cl_uchar,
                    pixelsImg, null);

            // The shuffled surface points go into each device's context once and are shared by
            // that device's queues.
            stackSurfacePoints_mem[deviceID] = CL.clCreateBuffer(contexts[deviceID],
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                    stackSurfacePoints.length * Sizeof.cl_ushort,
                    stackSurfacePointsPtr, null);

            // Bind to device memory
            try {
                // Writes go through the first queue of each device, index deviceID *
                // INITIALISED_THREADS_PER_DEVICE. They are blocking, so the host arrays can be
                // reused at once. A CLException here ends the run with the lock released.
                CL.clEnqueueWriteBuffer(commandQueues[deviceID * INITIALISED_THREADS_PER_DEVICE], pixels_mem[deviceID], true, 0L,
                        width * height * stackSize,
                        pixelsImg,
                        0, null, null);
                CL.clEnqueueWriteBuffer(commandQueues[deviceID * INITIALISED_THREADS_PER_DEVICE], stackSurfacePoints_mem[deviceID], true, 0L,
                        stackSurfacePoints.length * Sizeof.cl_ushort,
                        stackSurfacePointsPtr,
                        0, null, null);
            } catch (CLException e) {
                System.out.println("Couldn't set up buffers on context "+deviceID+", aborting");
                Regulator.getInstance().unlock();
                return;
            }
            // Only the first nQueues queues of each device get buffers and arguments. Queue q of
            // device d is index d*INITIALISED_THREADS_PER_DEVICE + q.
            for (int q = 0; q < nQueues; q++) {
                int queueID = deviceID * INITIALISED_THREADS_PER_DEVICE + q;
                // Pointers wrap the host arrays, so a blocking read through them updates those
                // arrays in place.
                localSumPtr[queueID] = Pointer.to(localSumBuffer[queueID]);
                contactCountPtr[queueID] = Pointer.to(contactCountBuffer[queueID]);
                ellipsoidsArrayPtr[queueID] = Pointer.to(ellipsoidsArray[queueID]);
                bestEllipsoidsArrayPtr[queueID] = Pointer.to(bestEllipsoidsArray[queueID]);
                seedPointPtr[queueID] = Pointer.to(seedPointBuffer[queueID]);
                statusFlagsPtr[queueID] = Pointer.to(statusFlagsBuffer[queueID]);
                // nCollisionHashSlots longs per channel. For example, 1024 slots and 32 channels
                // take 1024*8*32 = 262144 bytes.
                collisionHashBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                        nCollisionHashSlots * Sizeof.cl_long * MULTIPLEX_SIZE,
                        null, null);
                System.out.println("Setting collision point buffer with size = "+nCollisionHashSlots * 32L * MULTIPLEX_SIZE+"");
                // Point and gap buffers reserve 32 bytes per slot per channel. The product is
                // taken in long so large images do not overflow int.
                collisionPointsBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                        (long) nCollisionHashSlots * 32 * MULTIPLEX_SIZE,
                        null, null);

                contactGapBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                        (long) nCollisionHashSlots * 32 * MULTIPLEX_SIZE,
                        null, null);

                dHashBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                        nCollisionHashSlots * Sizeof.cl_long * MULTIPLEX_SIZE,
                        null, null);

                // Created from freshly allocated host arrays, so every channel starts from zeros
                // on the device.
                ellipsoidsBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                        ELLIPSOID_SIZE * 4 * Sizeof.cl_double * MULTIPLEX_SIZE,
                        ellipsoidsArrayPtr[queueID], null);

                bestEllipsoidsBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_READ_ONLY,
                        ELLIPSOID_SIZE * 4 * Sizeof.cl_double * MULTIPLEX_SIZE,
                        bestEllipsoidsArrayPtr[queueID], null);

                // Four chars per channel, with no host access.
                swapFlagsBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                        Sizeof.cl_char4 * MULTIPLEX_SIZE,
                        null, null);

                // localSum and contactCount start from zeroed host arrays and carry no host-access
                // restriction. contactCount is read back by contains.
                localSumBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                        Sizeof.cl_int * MULTIPLEX_SIZE,
                        localSumPtr[queueID], null);

                contactCountBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                        Sizeof.cl_int * MULTIPLEX_SIZE,
                        contactCountPtr[queueID], null);

                // One double4 per channel, matching the four-doubles-per-seed packing of
                // seedParams.
                seedPointBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                        Sizeof.cl_double4 * MULTIPLEX_SIZE,
                        seedPointPtr[queueID], null);

                statusFlagsBuffers[queueID] = CL.clCreateBuffer(contexts[deviceID],
                        CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                        Sizeof.cl_short * MULTIPLEX_SIZE,
                        statusFlagsPtr[queueID], null);

                // Set kernel args
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        1,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));
                // Argument 0 of raytrace is not bound here; only the fixed arguments 1 to 8 are.
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(seedPointBuffers[queueID]));
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        3,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {width}));
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        4,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {height}));
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        5,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nStackSurfacePoints}));
                // The surface point count is passed unrounded, while launches use the rounded
                // nStackSurfacePointsInBatches.
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        6,
                        Sizeof.cl_mem,
                        Pointer.to(pixels_mem[deviceID]));
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        7,
                        Sizeof.cl_mem,
                        Pointer.to(stackSurfacePoints_mem[deviceID]));
                CL.clSetKernelArg(raytrace_kernels[queueID],
                        8,
                        Sizeof.cl_mem,
                        Pointer.to(collisionHashBuffers[queueID]));

                CL.clSetKernelArg(reset_kernels[queueID],
                        0,
                        Sizeof.cl_mem,
                        Pointer.to(collisionHashBuffers[queueID]));
                CL.clSetKernelArg(reset_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(collisionPointsBuffers[queueID]));

                CL.clSetKernelArg(gaps_kernels[queueID],
                        0,
                        Sizeof.cl_mem,
                        Pointer.to(collisionHashBuffers[queueID]));
                CL.clSetKernelArg(gaps_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(collisionPointsBuffers[queueID]));
                CL.clSetKernelArg(gaps_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(localSumBuffers[queueID]));
                // MULTIPLEX_SIZE is bound by value on each run, so these arguments pick up the
                // channel count chosen for this image.
                CL.clSetKernelArg(gaps_kernels[queueID],
                        3,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {MULTIPLEX_SIZE}));
                CL.clSetKernelArg(gaps_kernels[queueID],
                        4,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));

                CL.clSetKernelArg(reset_counter_kernels[queueID],
                        0,
                        Sizeof.cl_mem,
                        Pointer.to(localSumBuffers[queueID]));

                // Argument 0 of distances is not bound here.
                CL.clSetKernelArg(ellipsoid_distances_kernels[queueID],
                        1,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));
                CL.clSetKernelArg(ellipsoid_distances_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_distances_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(collisionPointsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_distances_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(dHashBuffers[queueID]));

                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {MULTIPLEX_SIZE}));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        1,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(localSumBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        5,
                        Sizeof.cl_mem,
                        Pointer.to(collisionPointsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        6,
                        Sizeof.cl_mem,
                        Pointer.to(contactGapBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contains_kernels[queueID],
                        7,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                // VECTOR_INCREMENT, one pixel, is passed as a double.
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        0,
                        Sizeof.cl_double,
                        Pointer.to(new double[] {VECTOR_INCREMENT}));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(localSumBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(collisionPointsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(dHashBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        5,
                        Sizeof.cl_mem,
                        Pointer.to(bestEllipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        6,
                        Sizeof.cl_int,
                        Pointer.to(new long[] {nCollisionHashSlots}));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        7,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_initialise_kernels[queueID],
                        8,
                        Sizeof.cl_mem,
                        Pointer.to(swapFlagsBuffers[queueID]));

                // Argument 0 of dilate, the step vector, is set by initialOblation and
                // inflateToFit before each of their loops.
                CL.clSetKernelArg(ellipsoid_dilate_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_dilate_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_dilate_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                // The same CONTACT_SENSITIVITY is bound on dilate, contract and
                // reset_contact_counts, so all three use one value.
                CL.clSetKernelArg(ellipsoid_dilate_kernels[queueID],
                        4,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {CONTACT_SENSITIVITY}));

                // Argument 0 of contract is set by shrinkToFit from its move_params.
                CL.clSetKernelArg(ellipsoid_contract_kernels[queueID],
                        1,
                        Sizeof.cl_double,
                        Pointer.to(new double[] {VECTOR_INCREMENT}));
                CL.clSetKernelArg(ellipsoid_contract_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_contract_kernels[queueID],
                        5,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {CONTACT_SENSITIVITY}));

                // Arguments 0 and 1 of wiggle are random vectors, set by wiggle on every call.
                CL.clSetKernelArg(ellipsoid_wiggle_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_wiggle_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));
                // MAX_DRIFT is sqrt(3), about 1.732 pixels, the length of one voxel diagonal.
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        1,
                        Sizeof.cl_double,
                        Pointer.to(new double[] {MAX_DRIFT}));
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(seedPointBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        5,
                        Sizeof.cl_mem,
                        Pointer.to(contactGapBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_bump_kernels[queueID],
                        6,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                CL.clSetKernelArg(ellipsoid_turn_kernels[queueID],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {nCollisionHashSlots}));
                CL.clSetKernelArg(ellipsoid_turn_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(contactGapBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_turn_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                // imgVolume is the voxel count of the whole stack; 10x8x5 gives 400.0.
                CL.clSetKernelArg(ellipsoid_volume_kernels[queueID],
                        0,
                        Sizeof.cl_double,
                        Pointer.to(new double[] {imgVolume}));
                CL.clSetKernelArg(ellipsoid_volume_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_volume_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(bestEllipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_volume_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                // The iteration cap is read from the settings at setup, so a change takes effect
                // on the next optimise call.
                CL.clSetKernelArg(ellipsoid_status_kernels[queueID],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {EllipsoidFactorSettings.getInstance().getMaxIterations()}));
                CL.clSetKernelArg(ellipsoid_status_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_status_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(swapFlagsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_status_kernels[queueID],
                        3,
                        Sizeof.cl_mem,
                        Pointer.to(ellipsoidsBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_status_kernels[queueID],
                        4,
                        Sizeof.cl_mem,
                        Pointer.to(bestEllipsoidsBuffers[queueID]));

                CL.clSetKernelArg(ellipsoid_reset_counter_kernels[queueID],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {CONTACT_SENSITIVITY}));
                CL.clSetKernelArg(ellipsoid_reset_counter_kernels[queueID],
                        1,
                        Sizeof.cl_mem,
                        Pointer.to(contactCountBuffers[queueID]));
                CL.clSetKernelArg(ellipsoid_reset_counter_kernels[queueID],
                        2,
                        Sizeof.cl_mem,
                        Pointer.to(statusFlagsBuffers[queueID]));

                //  Reset the hash tables before first use
                CL.clEnqueueNDRangeKernel(commandQueues[queueID], reset_kernels[queueID],
                        1, null, new long[]{hash_global_work_size * MULTIPLEX_SIZE}, new long[]{WORK_GROUP_SIZE}, 0, null, null);

            }
        }

        // An AtomicInteger lets every worker thread update one count without a lock.
        AtomicInteger nSeedPointsProcessed = new AtomicInteger(0);
        final int nSeedListElements = seedParams.length;
        Thread[] threads = new Thread[nActiveThreads];
        for (int q = 0; q < nActiveThreads; q++) {
            // Each thread gets its queue index q, the whole per-queue arrays and pointers, the
            // packed seeds and the shared list allSortedEllipsoids.
            threads[q] = new Thread(new b(
                    this,
                    nSeedPointsProcessed,
                    nSeedListElements,
                    nSeedPoints,
                    seedParams,
                    seedPointBuffer,
                    q,
                    seedPointBuffers,
                    seedPointPtr,
                    nStackSurfacePointsInBatches,
                    hash_global_work_size,
                    localSumBuffers,
                    localSumPtr,
                    localSumBuffer,
                    ellipsoidsArray,
                    ellipsoidsBuffers,
                    ellipsoidsArrayPtr,
                    statusFlagsBuffers,
                    statusFlagsPtr,
                    contactCountBuffers,
                    contactCountPtr,
                    contactCountBuffer,
                    statusFlagsBuffer,
                    bestEllipsoidsBuffers,
                    bestEllipsoidsArrayPtr,
                    bestEllipsoidsArray,
                    allSortedEllipsoids
            ));
        }
        // All threads are started before any join, so the queues run in parallel.
        for (int q = 0; q < nActiveThreads; q++) {
            threads[q].start();
        }
        // An interrupted join is ignored, and the loop moves on to the next thread without waiting
        // further for this one.
        for (int q = 0; q < nActiveThreads; q++) {
            try {
                threads[q].join();
            } catch (InterruptedException e) {
                //nop
            }
        }
        // The progress bar is set to full once every worker has been joined.
        IJ.showProgress(1);

        System.out.println("Clearing device buffers...");
        // Per-run device buffers are released here, except pixels_mem, which the fill kernel still
        // reads.
        Utilities.clearDeviceBuffers(
                stackSurfacePoints_mem,
                collisionHashBuffers,
                collisionPointsBuffers,
                localSumBuffers,
                ellipsoidsBuffers,
                bestEllipsoidsBuffers,
                contactCountBuffers,
                contactGapBuffers,
                dHashBuffers,
                seedPointBuffers,
                statusFlagsBuffers,
                swapFlagsBuffers
        );

        System.out.println("Clearing host arrays and pointers");
        // Host arrays are dropped once the threads have finished. Results now live only in
        // allSortedEllipsoids.
        for (int q = 0; q < nActiveQueues; q++ ) {
            ellipsoidsArray[q]              = null;
            bestEllipsoidsArray[q]          = null;
            localSumBuffer[q]               = null;
            contactCountBuffer[q]           = null;
            seedPointBuffer[q]              = null;
            statusFlagsBuffer[q]            = null;
        }
        Utilities.clearPointers(
                localSumPtr,
                contactCountPtr,
                ellipsoidsArrayPtr,
                bestEllipsoidsArrayPtr,
                seedPointPtr,
                statusFlagsPtr
        );

        // Sorted by descending volume, so index 1 is the largest. The null at 0 keeps id 0 for
        // background and makes list index equal ellipsoid id.
        allSortedEllipsoids.sort((ellipsoidA, ellipsoidB) -> Double.compare(ellipsoidB.getVolume(), ellipsoidA.getVolume()));
        allSortedEllipsoids.add(0, null);
        // nEllipsoids counts the null slot too, so 300 fitted ellipsoids give 301.
        int nEllipsoids = allSortedEllipsoids.size();
        System.out.println("Sorted "+(nEllipsoids - 1) + " ellipsoids and added a null at zero for background");
        System.out.print("Assigning maximal ellipsoids... ");

        //  Each ellipsoid is packed into 20 doubles: centre, axis-aligned radii and tensor rows
        double sortedEllipsoidsLoadedFromList[] = new double[20 * nEllipsoids];
        ellipsoids = new QuickEllipsoid[nEllipsoids];
        for (int i = 1; i < nEllipsoids; i++) {
            // Layout per ellipsoid at index i*20: centre at +0..2, axis-aligned radii at +4..6,
            // and tensor rows at +8, +12 and +16, each three values followed by an unused slot.
            // Ellipsoid 2 starts at 40.
            int index = i * 20;
            QuickEllipsoid e = allSortedEllipsoids.get(i);
            ellipsoids[i] = e;
            double[] centroidCoords = e.getCentre();
            System.arraycopy(centroidCoords, 0, sortedEllipsoidsLoadedFromList, index + 0, 3); // centroidCoords
            double[] radii = e.getRadii(); // axisParameters
            double[][] RMatrix = e.getRotation(); // rotation matrix
            // The value from rotation row 0 is used below as the x half-size of the fill box; rows
            // 1 and 2 give y and z.
            sortedEllipsoidsLoadedFromList[index + 4] = getAxisAlignedRadius(RMatrix[0], radii);
            sortedEllipsoidsLoadedFromList[index + 5] = getAxisAlignedRadius(RMatrix[1], radii);
            sortedEllipsoidsLoadedFromList[index + 6] = getAxisAlignedRadius(RMatrix[2], radii);
            double[][] ETMatrix = e.getEllipsoidTensor();
            System.arraycopy(ETMatrix[0], 0, sortedEllipsoidsLoadedFromList, index + 8, 3); // row 1
            System.arraycopy(ETMatrix[1], 0, sortedEllipsoidsLoadedFromList, index + 12, 3); // row 2
            System.arraycopy(ETMatrix[2], 0, sortedEllipsoidsLoadedFromList, index + 16, 3); // row 3
        }

        System.out.println("Created array of sorted ellipsoids");

        //  ID image length is rounded up to a multiple of WORK_GROUP_SIZE
        idImage = new int[Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, width * height * stackSize)];
        Pointer seedEllipsoids = Pointer.to(sortedEllipsoidsLoadedFromList);
        Pointer lookupTable = Pointer.to(idImage);
        // Both fill buffers live in the first device's context, and the fill runs only on queue 0.
        cl_mem sortedSeedEllipsoids_mem = CL.clCreateBuffer(
                contexts[0],
                CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_HOST_WRITE_ONLY,
                Sizeof.cl_double * sortedEllipsoidsLoadedFromList.length,
                seedEllipsoids,
                null
        );
        cl_mem lookupTable_mem = CL.clCreateBuffer(
                contexts[0],
                CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                Sizeof.cl_int * idImage.length,
                lookupTable,
                null
        );
        // This blocking write through queue 0 completes before any fill kernel is enqueued.
        CL.clEnqueueWriteBuffer(commandQueues[0], sortedSeedEllipsoids_mem, true, 0L,
                Sizeof.cl_double * sortedEllipsoidsLoadedFromList.length,
                seedEllipsoids,
                0, null, null);
        System.out.println("Set up sorted ellipsoids buffer on device");

        CL.clEnqueueWriteBuffer(commandQueues[0], lookupTable_mem, true, 0L,
                Sizeof.cl_int * idImage.length,
                lookupTable,
                0, null, null);
        System.out.println("Set up ID image buffer on device");

        // Arguments 7 to 12 stay fixed for every ellipsoid, while arguments 0 to 6 change per
        // ellipsoid inside the loop.
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                7,
                Sizeof.cl_int,
                Pointer.to(new int[] {width}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                8,
                Sizeof.cl_int,
                Pointer.to(new int[] {height}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                9,
                Sizeof.cl_int,
                Pointer.to(new int[] {stackSize}));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                10,
                Sizeof.cl_mem,
                Pointer.to(sortedSeedEllipsoids_mem));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                11,
                Sizeof.cl_mem,
                Pointer.to(pixels_mem));
        CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                12,
                Sizeof.cl_mem,
                Pointer.to(lookupTable_mem));

        //  Fill the ID image in batches of 256 ellipsoids; each fill waits on the previous one
        int nBatches = (int) Math.ceil(nEllipsoids / 256.0);
        // With 301 entries, ceil(301/256) = 2 batches, starting at ids 1 and 257.
        System.out.println("Enqueuing "+nBatches+" batches of 256 ellipsoids for filling");
        final long fillStart = System.nanoTime();
        cl_event batchEvent = new cl_event();
        // A marker with an empty wait list gives the first batch an event to wait on. It completes
        // after all earlier commands on queue 0.
        CL.clEnqueueMarkerWithWaitList(commandQueues[0], 0, null, batchEvent);
        // Ids start at 1, skipping the null background slot. Batch 1 covers ids 1 to 256, and
        // batch 2 covers 257 to 512.
        for (int batchStart = 1; batchStart < nEllipsoids; batchStart += 256) {
            cl_event lastEvent = null;

            // Set this batch
            int bMax = Math.min(batchStart + 256, nEllipsoids);
            for (int e = batchStart; e < bMax; e++) {
                cl_event fillEvent = new cl_event();
                // Each kernel waits on the previous one, and the first of a batch waits on the end
                // of the last batch. Fills therefore run strictly in id order, largest first.
                cl_event[] kernelWaitlist = (e == batchStart) ? new cl_event[]{batchEvent} : new cl_event[]{lastEvent};
                int shift = e * 20; double e_x = sortedEllipsoidsLoadedFromList[shift + 0], e_y = sortedEllipsoidsLoadedFromList[shift + 1], e_z = sortedEllipsoidsLoadedFromList[shift + 2], e_radX = sortedEllipsoidsLoadedFromList[shift + 4], e_radY = sortedEllipsoidsLoadedFromList[shift + 5], e_radZ = sortedEllipsoidsLoadedFromList[shift + 6];

                // Bounding cube of the ellipsoid, clipped to the image
                final int cube_x0 = Math.max((int) (e_x - e_radX - 1), 0);
                final int cube_y0 = Math.max((int) (e_y - e_radY - 1), 0);
                final int cube_z0 = Math.max((int) (e_z - e_radZ - 1), 0);
                final int cube_size_x = Math.min((int) (e_radX * 2 + 2), width - cube_x0);
                final int cube_size_y = Math.min((int) (e_radY * 2 + 2), height - cube_y0);
                final int cube_size_z = Math.min((int) (e_radZ * 2 + 2), stackSize - cube_z0);
                // The global size rounds the box voxel count up to whole work groups: a 6x6x6 box
                // of 216 voxels launches 224 items.
                final long cube_size_total = Utilities.smallestMultipleToFit(WORK_GROUP_SIZE, cube_size_x * cube_size_y * cube_size_z);
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        0,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {e})); // ellipsoid id
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        1,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_x0}));
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        2,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_y0}));
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        3,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_z0}));
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        4,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_size_x}));
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        5,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_size_y}));
                CL.clSetKernelArg(ellipsoid_fill_kernels[0],
                        6,
                        Sizeof.cl_int,
                        Pointer.to(new int[] {cube_size_z}));
                CL.clEnqueueNDRangeKernel(commandQueues[0], ellipsoid_fill_kernels[0],
                        1, null, new long[]{cube_size_total}, new long[]{WORK_GROUP_SIZE},
                        1, kernelWaitlist, fillEvent);

                // The previous fill's event is released once the fill that waits on it has been
                // enqueued.
                if (lastEvent != null) {
                    CL.clReleaseEvent(lastEvent);
                }
                lastEvent = fillEvent;
            }
            // The host blocks at the end of each batch. This batch's last event then becomes the
            // next batch's start event, and the old start event is released.
            CL.clWaitForEvents(1, new cl_event[]{lastEvent});
            CL.clReleaseEvent(batchEvent);
            batchEvent = lastEvent;
        }
        // This blocking read brings the finished ids back into idImage.
        CL.clEnqueueReadBuffer(commandQueues[0], lookupTable_mem, true, 0L,
                Sizeof.cl_int * idImage.length,
                lookupTable,
                0, null, null);

        // Releases the last batch event. With no ellipsoids the loop never runs, so this is still
        // the marker event.
        CL.clReleaseEvent(batchEvent);

        final long fillEnd = System.nanoTime();
        System.out.println("Host-enqueued ellipsoid filling done in "+
                ((int) ((fillEnd - fillStart) / 1e6))+""+
                ((int) ((fillEnd - fillStart) / (nEllipsoids * 1e3)))+" µs per ellipsoid)");

        System.out.println("Complete. Cleaning up device buffers...");
        // pixels_mem is released only now, after the fill kernel that reads it has finished.
        Utilities.clearDeviceBuffers(
                pixels_mem,
                new cl_mem[]{
                        sortedSeedEllipsoids_mem
                },
                new cl_mem[] {
                        lookupTable_mem
                }
        );

        final double elapsed_ms = (System.nanoTime() - start) / 1e6;
        final double msPerConstructedEllipsoid = elapsed_ms / nEllipsoids;
        System.out.println(
                "Finished in "+((int)elapsed_ms)+" ms using "+nActiveThreads+" threads over "+nActiveDevices+" devices ("+
                (int) msPerConstructedEllipsoid+" ms per ellipsoid)");
        Regulator.getInstance().unlock();
    }

    /** Run the contains kernel and count the in-progress channels with a positive sum
     */
    private static int contains(
            int deviceID,
            cl_mem contactCountMem,
            Pointer contactCountPtr,
            int[] contactCounts,
            long nParallelTasks,
            short[] statusFlags) {
        // The counter reset and contains run on the same queue index, and the event makes contains
        // wait for the reset. The blocking read then fills contactCounts through contactCountPtr,
        // which must wrap that array.
        cl_event wlEvent = new cl_event();
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_reset_counter_kernels[deviceID],
                1, null, new long[]{MULTIPLEX_SIZE}, new long[]{1}, 0, null, wlEvent);
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_contains_kernels[deviceID],
                1, null, new long[]{nParallelTasks}, new long[]{WORK_GROUP_SIZE}, 1, new cl_event[]{wlEvent}, null);
        // The event can be released right after enqueueing, because the wait list has already been
        // recorded.
        CL.clReleaseEvent(wlEvent);
        CL.clEnqueueReadBuffer(commandQueues[deviceID], contactCountMem, true, 0L, Sizeof.cl_int * MULTIPLEX_SIZE, contactCountPtr, 0, null, null);
        int activeTests = 0;
        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            // A channel counts as active only if its contact count is above zero and its
            // IN_PROGRESS bit is set. statusFlags is the host copy from the last status read; it
            // is not re-read here.
            if (contactCounts[i] > 0 && (statusFlags[i] & IN_PROGRESS) != 0) {
                activeTests++;
            }
        }
        return activeTests;
    }

    /** Run a kernel to block-dilate containment
     */
    public static void initialOblation(
            int deviceID,
            cl_mem contactCountMem,
            Pointer contactCountPtr,
            int[] contactCounts,
            long nParallelTasks,
            short[] statusFlags
    ) {
        int activeTests = 0;
        int safetyCheck = 0;
        // The step vector (0, increment, increment, 0) is bound once. Each loop round then dilates
        // all channels, and contains recounts them.
        CL.clSetKernelArg(ellipsoid_dilate_kernels[deviceID],
                0,
                Sizeof.cl_double4,
                Pointer.to(new double[] {0, VECTOR_INCREMENT, VECTOR_INCREMENT, 0}));
        // The loop stops when every channel is active or after SAFETY_MAX = 1000 rounds. A channel
        // no longer in progress can never count as active, so such a run ends only on the cap.
        while (activeTests < MULTIPLEX_SIZE && safetyCheck < SAFETY_MAX) {
            CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_dilate_kernels[deviceID],
                    1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            activeTests = contains(deviceID, contactCountMem, contactCountPtr, contactCounts, nParallelTasks, statusFlags);
            safetyCheck++;
        }
    }

    /** Run a kernel to block contract radii
     */
    public static void shrinkToFit(
            int deviceID,
            cl_mem contactCountMem,
            Pointer contactCountPtr,
            int[] contactCounts,
            long nParallelTasks,
            double[] move_params,
            short[] statusFlags
    ) {
        int activeTests;
        // When contains finds no active channel, nothing is enqueued and the method returns.
        if ((activeTests = contains(deviceID, contactCountMem, contactCountPtr, contactCounts, nParallelTasks, statusFlags)) == 0) {
            return;
        }
        int safetyCheck = 0;
        CL.clSetKernelArg(ellipsoid_contract_kernels[deviceID],
                0,
                Sizeof.cl_double4,
                Pointer.to(move_params));
        // Contracts until no in-progress channel is in contact, for at most MAX_INFLATION_STEPS =
        // 50 rounds.
        while (activeTests > 0 && safetyCheck < MAX_INFLATION_STEPS) {
            CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_contract_kernels[deviceID],
                    1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            activeTests = contains(deviceID, contactCountMem, contactCountPtr, contactCounts, nParallelTasks, statusFlags);
            safetyCheck++;
        }
        // One more contract step runs after the loop, whether it ended on zero contacts or on the
        // cap.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_contract_kernels[deviceID],
                1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /** Run a kernel to re-inflate what can be re-inflated
     */
    public static void inflateToFit(
            int deviceID,
            cl_mem contactCountMem,
            Pointer contactCountPtr,
            int[] contactCounts,
            long nParallelTasks,
            double[] move_params,
            short[] statusFlags
    ) {
        int activeTests = contains(deviceID, contactCountMem, contactCountPtr, contactCounts, nParallelTasks, statusFlags);
        // If all channels are already active, there is nothing to inflate.
        if (activeTests == MULTIPLEX_SIZE) {
            return;
        }

        // The target is the number of in-progress channels. For example, with 32 channels, 20 in
        // progress and 12 active, up to 50 dilations run until 20 are active.
        int activeOptimisations = 0;
        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            if ((statusFlags[i] & IN_PROGRESS) != 0) {
                activeOptimisations++;
            }
        }
        // With no channel in progress, the dilate argument is left as it was.
        if (activeOptimisations == 0) {
            return;
        }
        int safetyCheck = 0;
        CL.clSetKernelArg(ellipsoid_dilate_kernels[deviceID],
                0,
                Sizeof.cl_double4,
                Pointer.to(move_params));
        while (activeTests < activeOptimisations && safetyCheck < MAX_INFLATION_STEPS) {
            CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_dilate_kernels[deviceID],
                    1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
            activeTests = contains(deviceID, contactCountMem, contactCountPtr, contactCounts, nParallelTasks, statusFlags);
            safetyCheck++;
        }
    }

    /** Nudge off a centre of concentration
     */
    public static void wiggle(int deviceID) {

        // rx and ry lie in [-0.1, 0.1), and rz = sqrt(1 - rx² - ry²) makes the vector unit length.
        // For example, rx=0.06 and ry=-0.08 give rz = sqrt(0.99), about 0.995.
        double rx = nudge(VECTOR_INCREMENT / 10);
        double ry = nudge(VECTOR_INCREMENT / 10);
        double rz = Math.sqrt(1 - rx * rx - ry * ry);
        // v1 puts the large component first and v2 puts it last, so v1 lies near the x axis and v2
        // near the z axis.
        double[] v1 = new double[] {rz, rx, ry, 0};
        rx = nudge(VECTOR_INCREMENT / 10);
        ry = nudge(VECTOR_INCREMENT / 10);
        rz = Math.sqrt(1 - rx * rx - ry * ry);
        double[] v2 = new double[] {rx, ry, rz, 0};
        CL.clSetKernelArg(ellipsoid_wiggle_kernels[deviceID],
                0,
                Sizeof.cl_double4,
                Pointer.to(v1));
        CL.clSetKernelArg(ellipsoid_wiggle_kernels[deviceID],
                1,
                Sizeof.cl_double4,
                Pointer.to(v2));
        // Launched as one work group of MULTIPLEX_SIZE items, so the device must accept a work
        // group that large.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_wiggle_kernels[deviceID],
                1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /** Enqueue the bump kernel
     */
    public static void bump(int deviceID) {
        // Launched the same way as wiggle: one work group of MULTIPLEX_SIZE items.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_bump_kernels[deviceID],
                1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /** Enqueue the turn kernel
     */
    public static void turn(int deviceID) {
        // Launched the same way as bump and wiggle.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_turn_kernels[deviceID],
                1, null, new long[]{MULTIPLEX_SIZE}, new long[]{MULTIPLEX_SIZE}, 0, null, null);
    }

    /** Pick a swap axis uniformly at random
     */
    public static double[] threeWayShuffle() {
        double[] pick_params = new double[] {0d, 0d, 0d, 0};
        // r below 1/3 picks index 0, r from 2/3 up picks index 2, and anything else picks index 1;
        // r=0.5 sets the middle slot. The fourth slot pads the array to double4.
        double r = Math.random();
        if (r < 1d / 3) {
            pick_params[0] = 1;
        } else if (r >= 2d / 3) {
            pick_params[2] = 1;
        } else {
            pick_params[1] = 1;
        }
        return pick_params;
    }

    /** Uniform random value in [-max, max)
     */
    private static double nudge(double max) {
        // For max=0.1, a random value of 0.25 gives 0.2*0.25 - 0.1 = -0.05. The result never
        // reaches max, because Math.random stays below 1.
        double doubleRange = max + max;
        double centreScaled = doubleRange * Math.random();
        return centreScaled - max;
    }

    /** Identify the spatial footprint from ellipsoid orientation and radius
     */
    private static double getAxisAlignedRadius(double[] orientation, double[] radii) {
        // Multiplies a rotation row by the radii element-wise and takes the length. Row (0.6, 0.8,
        // 0) with radii (5, 3, 2) gives sqrt(9 + 5.76), about 3.84.
        double radX = orientation[0] * radii[0], radY = orientation[1] * radii[1], radZ = orientation[2] * radii[2];
        return Math.sqrt(radX * radX + radY * radY + radZ * radZ);
    }

    /** Return the shuffled points of the image stack's surface, four shorts per point
     */
    private static short[] getStackSurfacePoints(int width, int height, int stackSize) {
        // Uses the same count as optimise. The fourth short of each point is never written and
        // stays 0.
        int nSurfacePoints = 2 * width * height + 2 * (stackSize - 2) * width + 2 * (stackSize - 2) * (height - 2);
        short[] stackPerimeterPoints = new short[nSurfacePoints * 4];
        int i = 0;
        short j, k, l;
        // Z-normal faces
        for (j = 0; j < 2; j++) {
            // The faces at z=0 and z=stackSize-1 cover every x and y.
            int val = j == 0 ? 0 : stackSize - 1;
            for (k = 0; k < height; k++) {
                for (l = 0; l < width; l++) {
                    stackPerimeterPoints[i + 0] = l;
                    stackPerimeterPoints[i + 1] = k;
                    stackPerimeterPoints[i + 2] = (short) val;
                    i += 4;
                }
            }
        }
        // X-normal faces, without the first and last slice
        for (j = 0; j < 2; j++) {
            // The faces at x=0 and x=width-1 cover every y but only inner slices, so edges already
            // listed with the z faces are not repeated. For 10x8x5 that is 2*8*3 = 48 points.
            int val = j == 0 ? 0 : width - 1;
            for (k = 0; k < height; k++) {
                for (l = 1; l < stackSize - 1; l++) {
                    stackPerimeterPoints[i + 0] = (short) val;
                    stackPerimeterPoints[i + 1] = k;
                    stackPerimeterPoints[i + 2] = l;
                    i += 4;
                }
            }
        }
        // Y-normal faces, without the first and last slice and column
        for (j = 0; j < 2; j++) {
            // The y faces cover inner x and inner slices only, so no edge is listed twice. For
            // 10x8x5 that is 2*8*3 = 48 points, bringing the total to 256.
            int val = j == 0 ? 0 : height - 1;
            for (k = 1; k < width - 1; k++) {
                for (l = 1; l < stackSize - 1; l++) {
                    stackPerimeterPoints[i + 0] = k;
                    stackPerimeterPoints[i + 1] = (short) val;
                    stackPerimeterPoints[i + 2] = l;
                    i += 4;
                }
            }
        }

        short[] shuffleVector;

        // Shuffle to distribute the points evenly over workgroups
        int nPoints = (i - 4) / 4;
        // The Random is unseeded, so the point order differs from run to run.
        Random r = new Random();
        for (i = 0; i < nPoints; i++) {
            // Each position i is swapped with a random position. Only the three coordinate shorts
            // move.
            int swapTarget = r.nextInt(nPoints) * 4;
            shuffleVector = new short[] {
                    stackPerimeterPoints[swapTarget + 0],
                    stackPerimeterPoints[swapTarget + 1],
                    stackPerimeterPoints[swapTarget + 2],
            };
            int outerLoopIndex = i * 4;
            stackPerimeterPoints[swapTarget + 0] = stackPerimeterPoints[outerLoopIndex + 0];
            stackPerimeterPoints[swapTarget + 1] = stackPerimeterPoints[outerLoopIndex + 1];
            stackPerimeterPoints[swapTarget + 2] = stackPerimeterPoints[outerLoopIndex + 2];
            stackPerimeterPoints[outerLoopIndex + 0] = shuffleVector[0];
            stackPerimeterPoints[outerLoopIndex + 1] = shuffleVector[1];
            stackPerimeterPoints[outerLoopIndex + 2] = shuffleVector[2];
        }
        return stackPerimeterPoints;
    }

    /** Convenience function to check if any channel is in progress.
     */
    private static boolean inProgress(short[] boolArray) {
        // Scans only the first MULTIPLEX_SIZE flags and returns true at the first set IN_PROGRESS
        // bit.
        for (int i = 0; i < MULTIPLEX_SIZE; i++) {
            if ((boolArray[i] & IN_PROGRESS) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Run the volume check kernel and read back the result.
     */
    public static void volumeCheck(
            int deviceID,
            cl_mem[] statusFlagsBuffers,
            Pointer[] statusFlagsPtr,
            short[][] statusFlagsBuffer
    ){
        // deviceID indexes both the kernel arrays and statusFlagsBuffers, so it is a queue index.
        // The blocking read refreshes that queue's host flags.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_volume_kernels[deviceID],
                1, null, new long[] {MULTIPLEX_SIZE}, new long[] {MULTIPLEX_SIZE}, 0, null, null);
        CL.clEnqueueReadBuffer(commandQueues[deviceID], statusFlagsBuffers[deviceID], true, 0,
                Sizeof.cl_short * MULTIPLEX_SIZE, statusFlagsPtr[deviceID], 0, null, null);
    }

    /** Run the status kernel, read the flags back and tell whether any channel is in progress.
     */
    public static boolean statusCheck(
            int deviceID,
            cl_mem[] statusFlagsBuffers,
            Pointer[] statusFlagsPtr,
            short[][] statusFlagsBuffer
    ){
        // The read is blocking, so inProgress sees the flags the status kernel just wrote.
        CL.clEnqueueNDRangeKernel(commandQueues[deviceID], ellipsoid_status_kernels[deviceID],
                1, null, new long[] {MULTIPLEX_SIZE}, new long[] {MULTIPLEX_SIZE}, 0, null, null);
        CL.clEnqueueReadBuffer(commandQueues[deviceID], statusFlagsBuffers[deviceID], true, 0,
                Sizeof.cl_short * MULTIPLEX_SIZE, statusFlagsPtr[deviceID], 0, null, null);
        return (inProgress(statusFlagsBuffer[deviceID]));
    }

    /**
     * Creates a context, both programs, INITIALISED_THREADS_PER_DEVICE command queues
     * and their kernels for each device selected in the settings.
     * <p>
     * At least one device is required.
     */
    private static void initialize() throws Exception {
        //  Obtain selected devices
        devices = EllipsoidFactorSettings.getInstance().getDevices();
        //  Device names, for logging
        final String[][] deviceNames = EllipsoidFactorSettings.getInstance().getDeviceNames();
        // devices arrives from the settings as [platform][device].
        final int nPlatforms = devices.length;

        //  Count available devices
        int totalDeviceCount = 0, p;
        for (p = 0; p < nPlatforms; p++) {
            // Every devices[p] must be non-null here.
            totalDeviceCount += devices[p].length;
        }

        // With no device anywhere, devices and instance are cleared before throwing. The
        // constructor then logs the failure, and getInstance retries later.
        if (totalDeviceCount == 0) {
            devices = null;
            instance = null;
            throw new IOException("No CL devices available. " +
                            "Run Check GPUs and try again.");
        }

        //  Initialise compute contexts, programs, queues and kernels
        contexts = new cl_context[totalDeviceCount];
        raytrace_programs = new cl_program[totalDeviceCount];
        ellipsoid_programs = new cl_program[totalDeviceCount];
        // Every kernel array is sized per queue, so three devices give six queues and six copies
        // of each kernel.
        commandQueues = new cl_command_queue[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        raytrace_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        reset_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        gaps_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        reset_counter_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_contains_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_distances_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_initialise_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_dilate_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_contract_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_wiggle_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_bump_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_turn_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_volume_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_status_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_fill_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];
        ellipsoid_reset_counter_kernels = new cl_kernel[totalDeviceCount * INITIALISED_THREADS_PER_DEVICE];

        cl_context_properties[] contextProperties = new cl_context_properties[nPlatforms];

        //  Identify platforms
        cl_platform_id[] platformIDs = new cl_platform_id[nPlatforms];
        // Platform ids are fetched here and matched to devices by position p, so the settings must
        // list platforms in this same order.
        CL.clGetPlatformIDs(platformIDs.length, platformIDs, null);

        //  Kernel instantiation
        int nDevicesProcessed = 0;
        for (p = 0; p < nPlatforms; p++) {
            int nDevices = devices[p].length;
            // A platform with no selected devices gets no context properties and consumes no
            // slots.
            if (nDevices == 0) {
                continue;
            }
            contextProperties[p] = new cl_context_properties();
            contextProperties[p].addProperty(CL.CL_CONTEXT_PLATFORM, platformIDs[p]);

            for (int d = 0; d < nDevices; d++, nDevicesProcessed++) {
                cl_device_id device = devices[p][d];
                System.out.println("Initialising context, queues and kernels for "+deviceNames[p][d]);

                // Each device gets its own context, which is why optimise creates its buffers once
                // per device.
                contexts[nDevicesProcessed] = CL.clCreateContext(
                        contextProperties[p],
                        1, new cl_device_id[]{device},
                        null, null, null);

                // Both programs are created per device from readFile sources, so each context gets
                // its own compiled copy.
                raytrace_programs[nDevicesProcessed] = CL.clCreateProgramWithSource(
                        contexts[nDevicesProcessed],
                        1,
                        new String[]{readFile("")},
                        null, null);
                ellipsoid_programs[nDevicesProcessed] = CL.clCreateProgramWithSource(
                        contexts[nDevicesProcessed],
                        1,
                        new String[]{readFile("")},
                        null, null);

                // Both programs are built with empty options.
                CL.clBuildProgram(raytrace_programs[nDevicesProcessed], 0, null, "", null, null);
                CL.clBuildProgram(ellipsoid_programs[nDevicesProcessed], 0, null, "", null, null);

                // Kernels are created per queue rather than per device, so two threads on one
                // device never share argument state.
                for (int q = 0; q < INITIALISED_THREADS_PER_DEVICE; q++) {
                    cl_queue_properties properties = new cl_queue_properties();
                    int queueIndex = nDevicesProcessed * INITIALISED_THREADS_PER_DEVICE + q;
                    commandQueues[queueIndex] = CL.clCreateCommandQueueWithProperties(
                            contexts[nDevicesProcessed], device,
                            properties,
                            null);

                    raytrace_kernels[queueIndex] = CL.clCreateKernel(
                            raytrace_programs[nDevicesProcessed],
                            "raytrace",
                            null);

                    reset_kernels[queueIndex] = CL.clCreateKernel(
                            raytrace_programs[nDevicesProcessed],
                            "reset_tables",
                            null);

                    gaps_kernels[queueIndex] = CL.clCreateKernel(
                            raytrace_programs[nDevicesProcessed],
                            "remove_gaps",
                            null);

                    reset_counter_kernels[queueIndex] = CL.clCreateKernel(
                            raytrace_programs[nDevicesProcessed],
                            "reset_counter_kernel",
                            null);

                    ellipsoid_contains_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "contains",
                            null);

                    ellipsoid_distances_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "distances",
                            null);

                    ellipsoid_initialise_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "initialise_ellipsoid",
                            null);

                    ellipsoid_dilate_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "dilate_kernel",
                            null);

                    ellipsoid_contract_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "contract_kernel",
                            null);

                    ellipsoid_wiggle_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "wiggle_kernel",
                            null);

                    ellipsoid_bump_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "bump_kernel",
                            null);

                    ellipsoid_turn_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "turn_kernel",
                            null);

                    ellipsoid_volume_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "volume_check",
                            null);

                    ellipsoid_status_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "status_check",
                            null);

                    ellipsoid_fill_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "fill_ellipsoid",
                            null);

                    ellipsoid_reset_counter_kernels[queueIndex] = CL.clCreateKernel(
                            ellipsoid_programs[nDevicesProcessed],
                            "reset_contact_counts",
                            null);

                    //    Wait until the queue is ready
                    CL.clFinish(commandQueues[queueIndex]);
                }
            }
        }
    }

    static void terminate() {
        // Only sets the flag, which optimise clears again at the start of each run.
        isTerminated = true;
    }

    /**
     * Release kernels, queues, programs, contexts and devices
     */
    @Override
    public void shutdown() {
        System.out.println("Shutting down EllipsoidFactor instance");
        // Nothing is released when no instance exists.
        if (instance == null) {
            return; // Nothing to release
        }
        // Sizes are read before the arrays are emptied. Release order is kernels, then queues,
        // then programs and contexts, and finally devices.
        final int nDevices = contexts.length;
        final int nCommandQueues = commandQueues.length;

        // Release kernels
        System.out.println("Clearing kernels...");
        Utilities.clearKernels(gaps_kernels, raytrace_kernels, reset_counter_kernels,
                reset_kernels, ellipsoid_contains_kernels, ellipsoid_distances_kernels, ellipsoid_initialise_kernels,
                ellipsoid_dilate_kernels, ellipsoid_contract_kernels, ellipsoid_wiggle_kernels, ellipsoid_bump_kernels,
                ellipsoid_turn_kernels, ellipsoid_volume_kernels, ellipsoid_status_kernels, ellipsoid_fill_kernels,
                ellipsoid_reset_counter_kernels);

        // Release command queues
        System.out.println("Releasing command queues...");
        for (int i = 0; i < nCommandQueues; i ++) {
            CL.clReleaseCommandQueue(commandQueues[i]);
            commandQueues[i] = null;
        }

        // Release programs and contexts
        System.out.println("Releasing programs and contexts...");
        for (int i = 0; i < nDevices; i++) {
            CL.clReleaseProgram(raytrace_programs[i]);
            raytrace_programs[i] = null;
            CL.clReleaseProgram(ellipsoid_programs[i]);
            ellipsoid_programs[i] = null;
            CL.clReleaseContext(contexts[i]);
            contexts[i] = null;
        }
        // Each selected device handle is released once before devices is cleared.
        for (cl_device_id[] list : devices) {
            for (cl_device_id value : list) {
                CL.clReleaseDevice(value);
            }
        }
        devices = null;

        // Nullify remaining variables
        idImage = null;
        ellipsoids = null;

        System.out.println("Setting instance to null...");
        // Clearing instance makes the next getInstance call rebuild everything.
        instance = null;
    }

    /**
     * Load and decrypt the named OpenCL program source resource
     */
    private static String readFile(String filename) {
        try {
            // 1. read the encrypted resource
            final InputStream s = EllipsoidFactor.class.getClassLoader().getResourceAsStream(filename);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = s.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            byte[] raw = byteArrayOutputStream.toByteArray();
            // 2. decode the token
            byte[] tk = Base64.getDecoder().decode(BeanCounter.getInstance().getToken());
            // 3. derive the password bytes by rotation and XOR
            byte[] passBytes = new byte[64];
            int p = 10, offset = 64;
            for (int i = 0; i < passBytes.length; i++) {
                // & binds tighter than ^, so byte i is token byte (74 - i) % 64 XOR (i*31) & 0xFF.
                // For example, i=0 uses byte 10 unchanged, i=1 uses byte 9 ^ 31, and i=11 uses
                // byte 63 ^ 85.
                passBytes[i] = (byte) (tk[(offset - i + p) % offset] ^ (i * 31) & 0xFF);
            }

            // 4. SHA-256 hash to 32 bytes, then Base64-encode
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, and their 44-character Base64 text becomes the keystore
            // password.
            byte[] pwHash = digest.digest(passBytes);
            String pwB64 = Base64.getEncoder().encodeToString(pwHash);
            char[] keystorePassword = pwB64.toCharArray();

            // 5. load JCEKS keystore from Base64 string
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            // The keystore is itself a Base64 string from BeanCounter, opened with that password.
            // The same password unlocks the clKey entry.
            byte[] keystoreBytes = Base64.getDecoder().decode(BeanCounter.getInstance().getKeys());
            keyStore.load(new ByteArrayInputStream(keystoreBytes), keystorePassword);

            // 6. build ProtectionParameter and get SecretKeyEntry
            KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(keystorePassword);
            KeyStore.SecretKeyEntry pke = (KeyStore.SecretKeyEntry) keyStore.getEntry("clKey", pp);
            SecretKey secretKey = pke.getSecretKey();
            byte[] keyBytes = secretKey.getEncoded();

            // 7. AES decrypt the resource
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // Cipher.getInstance("AES") uses the provider's default mode and padding, so the
            // resource must have been encrypted the same way.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] plainBytes = cipher.doFinal(raw);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as a missing resource, a short token or a wrong key, returns null
            // instead of throwing.
            return null;
        }
    }
}
