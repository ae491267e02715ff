/*
 * Turns an 8-bit ImageJ stack into a float stack by running a chain of OpenCL kernels on the
 * device that FastestGpu picks, and records the maximum, mean and standard deviation of the result
 * in pixel-width units. A lazily created singleton builds the context, queue, programs and kernels
 * into static fields. The static localThickness method then uses those fields, and release frees
 * them. A non-null device marks the resources as ready, so getInstance must succeed before
 * localThickness, which throws otherwise. The three statistic getters report whatever the most
 * recent run stored.
 */
package org.drasalio.plus;

import static org.jocl.CL.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.jocl.CL;
import org.jocl.CLException;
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
 * Every OpenCL handle is static, so all instances share one context, queue and set of kernels, and
 * a second construction overwrites the first one's handles.
 */
class LocalThickness implements Releasable {

    /**
     * Set only when construction succeeds; localThickness and getInstance both test it for null to
     * decide whether the GPU resources are usable.
     */
    private static cl_device_id device;
    private static cl_context context;
    private static cl_command_queue commandQueue;
    private static cl_program conversionProgram;
    private static cl_program reduceProgram;
    private static cl_program thicknessProgram;

    /**
     * Kernels are created once per construction and reused across runs, so localThickness re-sets
     * every argument a run depends on before each enqueue.
     */
    private static cl_kernel thicknessPassKernel;
    private static cl_kernel maxReduceKernel;
    private static cl_kernel byteToIntKernel;
    private static cl_kernel intOccursKernel;
    private static cl_kernel histogramKernel;
    private static cl_kernel createTemplateKernel;
    private static cl_kernel distanceRidgeKernel;

    /**
     * Kernels used only by the sphere-filling stage; fillSpheres, locateValue and resetCounter are
     * needed only when the largest value reaches THRESH_SPHERE.
     */
    private static cl_kernel fillSphereKernel;
    private static cl_kernel fillSpheresKernel;
    private static cl_kernel resetCounterKernel;
    private static cl_kernel locateValueKernel;
    private static cl_kernel timesMinusFourSqrtKernel;

    /**
     * Builds the device context, the three programs, the queue and all kernels in that order,
     * because each kernel needs a built program and each program needs the context.
     */
    public LocalThickness() {
        try {
            // With exceptions enabled, any failing CL call throws CLException instead of returning
            // an error code, so the single catch below handles every failure in this constructor.
            CL.setExceptionsEnabled(true);
            FastestGpu.getInstance();
            device = FastestGpu.getFastestDevice();
            FastestGpu.getInstance();
            String name = FastestGpu.getFastestDeviceName();
            // The name is fetched before this check, so FastestGpu must tolerate a missing device
            // at that point.
            if (device == null) {
                throw new IOException("No CL devices available");
            }

            context = new cl_context();
            conversionProgram = new cl_program();
            reduceProgram = new cl_program();
            thicknessProgram = new cl_program();
            commandQueue = new cl_command_queue();

            // Create a context for the selected device
            cl_context_properties contextProperties = new cl_context_properties();
            FastestGpu.getInstance();
            contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, FastestGpu.getPlatform());
            System.out.println("Initialising context, queues and kernels for " + name);

            // One-device context on the platform FastestGpu reports; the same device is later
            // given to the command queue.
            context = clCreateContext(contextProperties, 1,
                    new cl_device_id[]{device},
                    null, null, null);

            // Each program gets its source from OpenClSupport.decryptResource and is compiled
            // below with an empty options string for every device in the context.
            conversionProgram = clCreateProgramWithSource(context, 1, new String[]{OpenClSupport.decryptResource("")}, null, null);
            reduceProgram = clCreateProgramWithSource(context, 1, new String[]{OpenClSupport.decryptResource("")}, null, null);
            thicknessProgram = clCreateProgramWithSource(context, 1, new String[]{OpenClSupport.decryptResource("")}, null, null);

            String options = "";

            clBuildProgram(conversionProgram, 0, null, options, null, null);
            clBuildProgram(reduceProgram, 0, null, options, null, null);
            clBuildProgram(thicknessProgram, 0, null, options, null, null);

            // this command queue will be used for all the processing
            cl_queue_properties properties = new cl_queue_properties();
            // A single in-order queue carries all work, so kernels enqueued back to back in
            // localThickness run in submission order without explicit events.
            commandQueue = clCreateCommandQueueWithProperties(context, device, properties, null);

            thicknessPassKernel = clCreateKernel(conversionProgram, "", null);
            byteToIntKernel = clCreateKernel(conversionProgram, "byte_to_int", null);
            maxReduceKernel = clCreateKernel(reduceProgram, "max_int_reduce", null);

            intOccursKernel = clCreateKernel(thicknessProgram, "int_occurs", null);
            histogramKernel = clCreateKernel(thicknessProgram, "histogram", null);
            createTemplateKernel = clCreateKernel(thicknessProgram, "create_template", null);
            distanceRidgeKernel = clCreateKernel(thicknessProgram, "distance_ridge", null);
            fillSphereKernel = clCreateKernel(thicknessProgram, "fill_sphere", null);
            fillSpheresKernel = clCreateKernel(thicknessProgram, "fill_spheres", null);
            resetCounterKernel = clCreateKernel(thicknessProgram, "reset_counter", null);
            locateValueKernel = clCreateKernel(thicknessProgram, "locate_value", null);
            timesMinusFourSqrtKernel = clCreateKernel(thicknessProgram, "times_minus_four_sqrt", null);

            // Blocks until the queue is idle, so the constructor only returns once setup has
            // settled on the device.
            CL.clFinish(commandQueue);
        } catch (Exception e) {
            // Failure is logged, not thrown. Clearing device makes the next getInstance call
            // discard this object and try construction again.
            System.out.println("Something went wrong when intialising Local Thickness+: " + e.getMessage());
            device = null;
            instance = null;
        }
    }

    /**
     * Volatile so the unsynchronised first read in getInstance sees a fully published reference
     * under double-checked locking.
     */
    private static volatile LocalThickness instance;

    /**
     * Serves two purposes: the count of leading entries of the sorted value list handled one value
     * at a time by fill_sphere, and the lowest squared radius scanned for the largest histogram
     * bin.
     */
    private static final int THRESH_SPHERE = 36;

    /**
     * Returns the shared object, creating it on first use or after a failed or released setup; the
     * lock ensures that only one thread constructs at a time.
     */
    static LocalThickness getInstance() {
        // A failed constructor still leaves its object assigned to instance, so a null device is
        // what forces a rebuild here.
        if (device == null) {
            instance = null;
        }
        if (instance == null) {
            synchronized (LocalThickness.class) {
                if (instance == null) {
                    System.out.println("Starting LocalThickness+...");
                    instance = new LocalThickness();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the current object without triggering construction; it may be null, or an object
     * whose setup failed.
     */
    static LocalThickness peekInstance() {
        return instance;
    }

    /**
     * Runs the whole pipeline for one image and returns a float stack the same size as the input.
     * Every kernel shares the static queue, so concurrent calls would interleave their arguments.
     */
    static ImageStack localThickness(final ImagePlus image, final boolean invert) {
        if (device == null) {
            throw new IllegalStateException("No OpenCL resources available to LocalThickness run() method");
        }

        System.out.println("Local thickness+ started...");
        long startTime = System.nanoTime();
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int stackSize = image.getImageStackSize();
        // Plain int products; vSize is widened to long only where buffer byte sizes are computed.
        final int sliceSize = w * h;
        final int vSize = w * h * stackSize;

        final long[] globalSize = {};
        final long[] localSize = {32};

        // Each axis pass launches one work item per line along that axis: rows indexed by (y, z)
        // here, then columns by (x, z), then depth lines by (x, y).
        final long[] xPassGlobal = {h, stackSize};
        final long[] sliceLocal = {1, 1};

        // The input buffer is released in both the success and the failure path below, so it never
        // outlives the conversion step.
        final cl_mem inputImage = OpenClSupport.createInputBuffer(image, context, commandQueue, CL_MEM_READ_ONLY);
        cl_mem maskBuffer = null;
        // convert from byte to integer
        try {
            // Allocation of the full-size int mask is the first point where an oversized image
            // fails; the catch converts that into IllegalArgumentException after freeing what was
            // allocated.
            maskBuffer = clCreateBuffer(context, CL.CL_MEM_READ_WRITE, (long) Sizeof.cl_int * vSize, null, null);
            clSetKernelArg(byteToIntKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
            clSetKernelArg(byteToIntKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{invert ? 1 : 0}));
            clSetKernelArg(byteToIntKernel, 2, Sizeof.cl_mem, Pointer.to(inputImage));
            clSetKernelArg(byteToIntKernel, 3, Sizeof.cl_mem, Pointer.to(maskBuffer));
            clEnqueueNDRangeKernel(commandQueue, byteToIntKernel, 1, null, globalSize, localSize, 0, null, null);
            clFinish(commandQueue);
            CL.clReleaseMemObject(inputImage);
        } catch (final CLException e) {
            System.out.println("Could not allocate memory on device - image too large");
            CL.clReleaseMemObject(inputImage);
            if (maskBuffer != null) CL.clReleaseMemObject(maskBuffer);
            throw new IllegalArgumentException("Data too large");
        }

        // Expand thickness pass along x axis
        IJ.showStatus("");
        // Argument 3 selects the axis (0 = x, 1 = y, 2 = z). Arguments 4 to 6 are local scratch
        // arrays sized from that axis' length plus 2 or 3 ints, so for w = 100 they hold 102, 103
        // and 102 ints.
        clSetKernelArg(thicknessPassKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{w}));
        clSetKernelArg(thicknessPassKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{h}));
        clSetKernelArg(thicknessPassKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
        clSetKernelArg(thicknessPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{0}));
        // A null pointer with a size allocates work-group local memory of that many bytes rather
        // than passing a value.
        clSetKernelArg(thicknessPassKernel, 4, Sizeof.cl_int * (w + 2), null);
        clSetKernelArg(thicknessPassKernel, 5, Sizeof.cl_int * (w + 3), null);
        clSetKernelArg(thicknessPassKernel, 6, Sizeof.cl_int * (w + 2), null);
        clSetKernelArg(thicknessPassKernel, 7, Sizeof.cl_mem, Pointer.to(maskBuffer));
        clEnqueueNDRangeKernel(commandQueue, thicknessPassKernel, 2, null, xPassGlobal, sliceLocal, 0, null, null);
        CL.clFinish(commandQueue);

        // Expand thickness pass along y axis
        IJ.showStatus("");
        // The y pass reuses the kernel and only overwrites the axis and scratch sizes; arguments
        // 0–2 and 7 keep the values set for the x pass.
        clSetKernelArg(thicknessPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{1}));
        clSetKernelArg(thicknessPassKernel, 4, Sizeof.cl_int * (h + 2), null);
        clSetKernelArg(thicknessPassKernel, 5, Sizeof.cl_int * (h + 3), null);
        clSetKernelArg(thicknessPassKernel, 6, Sizeof.cl_int * (h + 2), null);
        long[] yPassGlobal = {w, stackSize};
        clEnqueueNDRangeKernel(commandQueue, thicknessPassKernel, 2, null, yPassGlobal, sliceLocal, 0, null, null);
        CL.clFinish(commandQueue);

        // Expand thickness pass along z axis
        IJ.showStatus("");
        // The z pass runs on the mask already updated by the x and y passes, and the clFinish
        // after each pass keeps that order explicit.
        clSetKernelArg(thicknessPassKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{2}));
        clSetKernelArg(thicknessPassKernel, 4, Sizeof.cl_int * (stackSize + 2), null);
        clSetKernelArg(thicknessPassKernel, 5, Sizeof.cl_int * (stackSize + 3), null);
        clSetKernelArg(thicknessPassKernel, 6, Sizeof.cl_int * (stackSize + 2), null);
        long[] zPassGlobal = {w, h};
        clEnqueueNDRangeKernel(commandQueue, thicknessPassKernel, 2, null, zPassGlobal, sliceLocal, 0, null, null);
        CL.clFinish(commandQueue);

        // Find maximum
        IJ.showStatus("");
        // The work-group size is rounded down to a power of two, and four groups are launched per
        // compute unit. For example, a 1000-item limit and 20 units give 512 × 80 = 40960 work
        // items, each group writing one partial maximum.
        long groupSize = OpenClSupport.previousPowerOfTwo(OpenClSupport.getDeviceLongInfo(device, CL.CL_DEVICE_MAX_WORK_GROUP_SIZE));
        long numGroups = OpenClSupport.getDeviceLongInfo(device, CL.CL_DEVICE_MAX_COMPUTE_UNITS) * 4L;
        long globalSize_reduce = groupSize * numGroups;

        // The host array starts all zero and is copied into the device buffer, so any group that
        // never writes its slot reports 0.
        int[] partialMaxima = new int[(int) numGroups];
        final cl_mem partialBuffer = CL.clCreateBuffer(context, CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_WRITE_ONLY,
                Sizeof.cl_int * numGroups, Pointer.to(partialMaxima), null);

        clSetKernelArg(maxReduceKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(maxReduceKernel, 1, Sizeof.cl_int * groupSize, null);
        clSetKernelArg(maxReduceKernel, 2, Sizeof.cl_mem, Pointer.to(maskBuffer));
        clSetKernelArg(maxReduceKernel, 3, Sizeof.cl_mem, Pointer.to(partialBuffer));
        clEnqueueNDRangeKernel(commandQueue, maxReduceKernel, 1, null, new long[]{globalSize_reduce}, new long[]{groupSize}, 0, null, null);
        clEnqueueReadBuffer(commandQueue, partialBuffer, CL_TRUE, 0, numGroups * Sizeof.cl_int, Pointer.to(partialMaxima), 0, null, null);

        // Partial maxima equal to Integer.MAX_VALUE are skipped when picking the largest value.
        int max = Integer.MIN_VALUE;
        for (int i : partialMaxima) if (i > max && i != Integer.MAX_VALUE) max = i;
        // A negative maximum means no usable voxel value was found, so the result is a stack
        // filled with positive infinity and the remaining pipeline is skipped.
        if (max < 0) {
            CL.clReleaseMemObject(partialBuffer);
            CL.clReleaseMemObject(maskBuffer);
            final ImageStack imageStack = new ImageStack(w, h, stackSize);

            IntStream.range(0, stackSize).parallel().forEach(s -> {
                final float[] infinityPix = new float[sliceSize];
                Arrays.fill(infinityPix, Float.POSITIVE_INFINITY);
                imageStack.setPixels(infinityPix, s + 1);
            });
            return imageStack;
        }

        // Find which values occur
        byte[] occurs = new byte[max + 1];
        // occurs is indexed by value 0..max, so its size grows with the largest value found rather
        // than with the image size.
        final cl_mem occursBuffer = CL.clCreateBuffer(context, CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_WRITE_ONLY,
                Sizeof.cl_uchar * (max + 1), Pointer.to(occurs), null);
        clSetKernelArg(intOccursKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(intOccursKernel, 1, Sizeof.cl_mem, Pointer.to(maskBuffer));
        clSetKernelArg(intOccursKernel, 2, Sizeof.cl_mem, Pointer.to(occursBuffer));
        clEnqueueNDRangeKernel(commandQueue, intOccursKernel, 1, null, globalSize, localSize, 0, null, null);
        clEnqueueReadBuffer(commandQueue, occursBuffer, CL_TRUE, 0, max + 1, Pointer.to(occurs), 0, null, null);
        clReleaseMemObject(occursBuffer);

        // Create a map between values and indices and do the reverse mapping
        int n = 0;
        // Two scans over the flags: the first counts the distinct values, and the second fills
        // listLabels in ascending order and maps each value to its index. Flags at 0, 3 and 5 give
        // listLabels = {0, 3, 5} and inverse[3] = 1.
        for (int l = 0; l <= max; l++) {
            if (occurs[l] != 0) n++;
        }
        int[] inverse = new int[max + 1];
        int[] listLabels = new int[n];
        n = 0;
        for (int l = 0; l <= max; l++) {
            if (occurs[l] != 0) {
                inverse[l] = n;
                listLabels[n++] = l;
            }
        }

        // calculate distances to ridges

        // build templates
        final cl_mem labelsBuffer = clCreateBuffer(context, CL.CL_MEM_COPY_HOST_PTR | CL.CL_MEM_READ_ONLY,
                Sizeof.cl_int * listLabels.length, Pointer.to(listLabels), null);
        // Three ints per distinct value are written by create_template and later read by
        // distance_ridge.
        final cl_mem templateBuffer = clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_int * listLabels.length * 3, null, null);
        clSetKernelArg(createTemplateKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{listLabels.length}));
        clSetKernelArg(createTemplateKernel, 1, Sizeof.cl_mem, Pointer.to(labelsBuffer));
        clSetKernelArg(createTemplateKernel, 2, Sizeof.cl_mem, Pointer.to(templateBuffer));
        final long[] templateGlobal = OpenClSupport.roundUpToMultiples(globalSize, new long[]{});
        clEnqueueNDRangeKernel(commandQueue, createTemplateKernel, 1, null, templateGlobal, localSize, 0, null, null);

        // distance_ridge reads the mask and templates and writes this buffer, which then carries
        // all later stages; the mask can be freed once the queue has finished.
        final cl_mem distancesBuffer = clCreateBuffer(context, CL.CL_MEM_READ_WRITE, (long) Sizeof.cl_int * vSize, null, null);
        clSetKernelArg(distanceRidgeKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{w}));
        clSetKernelArg(distanceRidgeKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{h}));
        clSetKernelArg(distanceRidgeKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
        clSetKernelArg(distanceRidgeKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{listLabels.length}));
        clSetKernelArg(distanceRidgeKernel, 4, Sizeof.cl_mem, Pointer.to(templateBuffer));
        clSetKernelArg(distanceRidgeKernel, 5, Sizeof.cl_mem, Pointer.to(maskBuffer));
        clSetKernelArg(distanceRidgeKernel, 6, Sizeof.cl_mem, Pointer.to(distancesBuffer));
        clEnqueueNDRangeKernel(commandQueue, distanceRidgeKernel, 1, null, globalSize, localSize, 0, null, null);
        CL.clFinish(commandQueue);
        CL.clReleaseMemObject(maskBuffer);

        // Zero-initialised counts indexed by value 0..max, filled by the histogram kernel with
        // THRESH_SPHERE as its second argument. These counts size the location buffer and give
        // fill_spheres its per-value count.
        int[] histogram = new int[max + 1];
        final cl_mem histogramBuffer = CL.clCreateBuffer(context, CL_MEM_COPY_HOST_PTR | CL_MEM_READ_WRITE,
                Sizeof.cl_int * (max + 1), Pointer.to(histogram), null);
        clSetKernelArg(histogramKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(histogramKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{THRESH_SPHERE}));
        clSetKernelArg(histogramKernel, 2, Sizeof.cl_mem, Pointer.to(histogramBuffer));
        clSetKernelArg(histogramKernel, 3, Sizeof.cl_mem, Pointer.to(distancesBuffer));
        clEnqueueNDRangeKernel(commandQueue, histogramKernel, 1, null, globalSize, localSize, 0, null, null);
        clEnqueueReadBuffer(commandQueue, histogramBuffer, CL_TRUE, 0, Sizeof.cl_int * (max + 1), Pointer.to(histogram), 0, null, null);

        // All fill_sphere arguments except index 4, the squared radius, stay fixed across the loop
        // below.
        clSetKernelArg(fillSphereKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{w}));
        clSetKernelArg(fillSphereKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{h}));
        clSetKernelArg(fillSphereKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
        clSetKernelArg(fillSphereKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(fillSphereKernel, 5, Sizeof.cl_mem, Pointer.to(distancesBuffer));

        // small spheres
        for (int label = 0; label < Math.min(listLabels.length, THRESH_SPHERE); label++) {
            // get label
            int radiusSquared = listLabels[label];
            // The loop walks listLabels indices, not values, and because the list is ascending
            // these are the smallest distinct values. A zero value is skipped.
            if (radiusSquared <= 0) continue;
            clSetKernelArg(fillSphereKernel, 4, Sizeof.cl_int, Pointer.to(new int[]{radiusSquared}));

            // Run kernel
            clEnqueueNDRangeKernel(commandQueue, fillSphereKernel, 1, null, globalSize, localSize, 0, null, null);

            // Monitor progress
            IJ.showStatus("Filling spheres... " + (label + 1) + "/" + listLabels.length);
            IJ.showProgress(label, listLabels.length);
        }

        // listLabels holds distinct non-negative values in ascending order, so the entry at index
        // i is at least i. Every value reached by the large loop is therefore at least
        // THRESH_SPHERE, which is the range scanned for maxHistogram.
        if (max >= THRESH_SPHERE) {

            // find max occurrence of a radius
            int maxHistogram = 0;
            // The largest count over the values from THRESH_SPHERE to max sets how many int4
            // locations one value may need.
            for (int radiusSquared = THRESH_SPHERE; radiusSquared <= max; radiusSquared++) {
                maxHistogram = Math.max(maxHistogram, histogram[radiusSquared]);
            }

            // Create buffers for fill spheres kernel
            final cl_mem locationCountBuffer = CL.clCreateBuffer(context, CL_MEM_READ_WRITE, Sizeof.cl_int, null, null);
            // One int4 per location, sized for the most frequent value, is reused for every large
            // value.
            final cl_mem locationsBuffer = CL.clCreateBuffer(context, CL_MEM_READ_WRITE, Sizeof.cl_int4 * maxHistogram, null, null);

            clSetKernelArg(locateValueKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
            clSetKernelArg(locateValueKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{w}));
            clSetKernelArg(locateValueKernel, 2, Sizeof.cl_int, Pointer.to(new int[]{h}));
            clSetKernelArg(locateValueKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
            clSetKernelArg(locateValueKernel, 5, Sizeof.cl_mem, Pointer.to(locationCountBuffer));
            clSetKernelArg(locateValueKernel, 6, Sizeof.cl_mem, Pointer.to(locationsBuffer));
            clSetKernelArg(locateValueKernel, 7, Sizeof.cl_mem, Pointer.to(distancesBuffer));

            // Arguments 5–9 are fixed, while 0–4 change per value inside the loop.
            clSetKernelArg(fillSpheresKernel, 5, Sizeof.cl_int, Pointer.to(new int[]{w}));
            clSetKernelArg(fillSpheresKernel, 6, Sizeof.cl_int, Pointer.to(new int[]{h}));
            clSetKernelArg(fillSpheresKernel, 7, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
            clSetKernelArg(fillSpheresKernel, 8, Sizeof.cl_mem, Pointer.to(locationsBuffer));
            clSetKernelArg(fillSpheresKernel, 9, Sizeof.cl_mem, Pointer.to(distancesBuffer));

            clSetKernelArg(resetCounterKernel, 0, Sizeof.cl_mem, Pointer.to(locationCountBuffer));

            // Ensures the small-sphere kernels and the argument setup have finished before the
            // large-value loop starts.
            clFinish(commandQueue); // Sync up command queue

            // large spheres
            for (int label = THRESH_SPHERE; label < listLabels.length; label++) {
                // For each value, the counter is reset, locate_value gathers positions holding
                // that value, and fill_spheres then processes them. The in-order queue keeps these
                // three kernels sequenced.
                int radiusSquared = listLabels[label];
                if (radiusSquared < 2) continue;

                // reset
                clEnqueueNDRangeKernel(commandQueue, resetCounterKernel, 1, null, new long[]{1}, new long[]{1}, 0, null, null);

                // Set kernel arguments
                clSetKernelArg(locateValueKernel, 4, Sizeof.cl_int, Pointer.to(new int[]{radiusSquared}));
                clEnqueueNDRangeKernel(commandQueue, locateValueKernel, 1, null, globalSize, localSize, 0, null, null);

                // Fill spheres method
                int sx = (int) Math.ceil((float) Math.sqrt(radiusSquared));
                // sx is the rounded-up root of the squared radius, and sxy is the width of the box
                // it spans. For radiusSquared = 50, sqrt ≈ 7.07, so sx = 8 and sxy = 17.
                int sxy = 2 * sx + 1;
                // The 3-D launch shape comes from WorkGroupSizes.workGroupDimensions, which is
                // also passed as the local size.
                long[] global_fill_dims = OpenClSupport.roundUpToMultiples(WorkGroupSizes.workGroupDimensions, new long[]{});

                // Set up kernel arguments
                clSetKernelArg(fillSpheresKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{histogram[radiusSquared]}));
                // histogram[radiusSquared] is the number of located positions that fill_spheres
                // should consume for this value.
                clSetKernelArg(fillSpheresKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{radiusSquared}));
                clSetKernelArg(fillSpheresKernel, 2, Sizeof.cl_float, Pointer.to(new float[]{(float) Math.sqrt(radiusSquared)}));
                clSetKernelArg(fillSpheresKernel, 3, Sizeof.cl_int, Pointer.to(new int[]{sx}));
                clSetKernelArg(fillSpheresKernel, 4, Sizeof.cl_int, Pointer.to(new int[]{sxy}));

                // Run kernel
                clEnqueueNDRangeKernel(commandQueue, fillSpheresKernel, 3, null, global_fill_dims, WorkGroupSizes.workGroupDimensions, 0, null, null);

                // Monitor progress
                int progress = label - THRESH_SPHERE + 1;
                // progress counts large values from 1, so the host waits and refreshes the status
                // every 32 values (label 67 gives progress 32) and on the last value. This keeps
                // the displayed count close to device progress.
                if (progress % 32 == 0 || label == listLabels.length - 1) {
                    clFinish(commandQueue);
                    IJ.showStatus("Filling spheres... " + (label + 1) + "/" + listLabels.length);
                    IJ.showProgress(label, listLabels.length);
                }
            }

            // Both location buffers exist only inside this branch, so they are released here.
            CL.clReleaseMemObject(locationsBuffer);
            CL.clReleaseMemObject(locationCountBuffer);
        }

        // times_minus_four_sqrt reads the distance buffer and the pixel width and writes the float
        // result that becomes the returned stack.
        final cl_mem resultsBuffer = CL.clCreateBuffer(context, CL_MEM_READ_WRITE, (long) Sizeof.cl_float * vSize, null, null);
        clSetKernelArg(timesMinusFourSqrtKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(timesMinusFourSqrtKernel, 1, Sizeof.cl_float, Pointer.to(new float[]{(float) image.getCalibration().pixelWidth}));
        clSetKernelArg(timesMinusFourSqrtKernel, 2, Sizeof.cl_mem, Pointer.to(distancesBuffer));
        clSetKernelArg(timesMinusFourSqrtKernel, 3, Sizeof.cl_mem, Pointer.to(resultsBuffer));

        clEnqueueNDRangeKernel(commandQueue, timesMinusFourSqrtKernel, 1, null, globalSize, localSize, 0, null, null);
        // The histogram buffer is zeroed on the device and recounted over the final distances with
        // 1 as the second argument. The readback uses the same max + 1 bins as before.
        clEnqueueFillBuffer(commandQueue, histogramBuffer, Pointer.to(new int[]{0}), Sizeof.cl_int, 0, Sizeof.cl_int * (max + 1), 0, null, null);
        clSetKernelArg(histogramKernel, 0, Sizeof.cl_int, Pointer.to(new int[]{vSize}));
        clSetKernelArg(histogramKernel, 1, Sizeof.cl_int, Pointer.to(new int[]{1}));
        clSetKernelArg(histogramKernel, 2, Sizeof.cl_mem, Pointer.to(histogramBuffer));
        clSetKernelArg(histogramKernel, 3, Sizeof.cl_mem, Pointer.to(distancesBuffer));
        clEnqueueNDRangeKernel(commandQueue, histogramKernel, 1, null, globalSize, localSize, 0, null, null);
        clEnqueueReadBuffer(commandQueue, histogramBuffer, CL_TRUE, 0, Sizeof.cl_int * (max + 1), Pointer.to(histogram), 0, null, null);

        CL.clReleaseMemObject(histogramBuffer);

        // Statistics start at bin 1 and weight each bin's count by 2·sqrt(i). Ten voxels at bin 4
        // and ten at bin 9 give values 4 and 6, mean 5, and sum2/count = 26, so stdDev = sqrt(26 −
        // 25) = 1.
        double sum = 0;
        double sum2 = 0;
        long count = 0;
        for (int i = 1; i <= max; i++) {
            if (histogram[i] != 0) {
                double value = 2 * Math.sqrt(i);
                sum += histogram[i] * value;
                sum2 += histogram[i] * value * value;
                count += histogram[i];
            }
        }
        // If every counted bin is zero, count is 0 and both mean and stdDev become NaN through
        // double division.
        double mean = sum / count;
        double stdDev = Math.sqrt(sum2 / count - mean * mean);
        // Results go to static fields, so each call overwrites the previous run's statistics. With
        // max = 25 and pixel width 0.5, maxThickness = 2 × 5 × 0.5 = 5.
        maxThickness = 2 * Math.sqrt(max) * image.getCalibration().pixelWidth;
        meanThickness = mean * image.getCalibration().pixelWidth;
        stdDevThickness = stdDev * image.getCalibration().pixelWidth;

        // read back
        final Pointer distanceImageDest = Pointer.to(new float[vSize]);
        // Blocking read; the copy into distanceImageDest is separate from the stack that
        // readImageStack builds from the same buffer below.
        clEnqueueReadBuffer(commandQueue, resultsBuffer, CL_TRUE, 0, (long) Sizeof.cl_float * vSize, distanceImageDest, 0, null, null);
        clFinish(commandQueue);

        CL.clReleaseMemObject(distancesBuffer);
        CL.clReleaseMemObject(partialBuffer);
        CL.clReleaseMemObject(labelsBuffer);
        CL.clReleaseMemObject(templateBuffer);
        // The results buffer is still needed here, so it is released only after the stack has been
        // read.
        final ImageStack out = OpenClSupport.readImageStack(commandQueue, resultsBuffer, w, h, stackSize);
        CL.clReleaseMemObject(resultsBuffer);

        long end = System.nanoTime();
        System.out.println("Local thickness+ complete in " + (int) ((end - startTime) / 1e6) + "");
        return out;
    }

    /**
     * These getters return the last completed run's values, or 0 if no run has reached the
     * statistics step.
     */
    static double getMaxThickness() {
        return maxThickness;
    }

    static double getMeanThickness() {
        return meanThickness;
    }

    static double getStdDevThickness() {
        return stdDevThickness;
    }

    /**
     * Package-visible and static, so they are shared by all callers and written by localThickness
     * without synchronisation.
     */
    static double maxThickness = 0;
    static double meanThickness = 0;
    static double stdDevThickness = 0;

    /**
     * Frees every OpenCL handle and nulls its field, which makes the next getInstance call
     * construct everything again.
     */
    @Override
    public final void release() {
        // A null instance is taken to mean nothing is held, so a second release call does nothing.
        if (instance == null) return;
        CL.clReleaseKernel(thicknessPassKernel);
        CL.clReleaseKernel(maxReduceKernel);
        CL.clReleaseKernel(byteToIntKernel);
        CL.clReleaseKernel(intOccursKernel);
        CL.clReleaseKernel(histogramKernel);
        CL.clReleaseKernel(createTemplateKernel);
        CL.clReleaseKernel(distanceRidgeKernel);
        CL.clReleaseKernel(fillSphereKernel);
        CL.clReleaseKernel(fillSpheresKernel);
        CL.clReleaseKernel(resetCounterKernel);
        CL.clReleaseKernel(locateValueKernel);
        CL.clReleaseKernel(timesMinusFourSqrtKernel);
        thicknessPassKernel = null;
        maxReduceKernel = null;
        byteToIntKernel = null;
        intOccursKernel = null;
        histogramKernel = null;
        createTemplateKernel = null;
        distanceRidgeKernel = null;
        fillSphereKernel = null;
        fillSpheresKernel = null;
        timesMinusFourSqrtKernel = null;
        resetCounterKernel = null;
        locateValueKernel = null;

        // Kernels go first, then the queue and programs, then the context that owns them, and last
        // the device.
        CL.clReleaseCommandQueue(commandQueue);
        commandQueue = null;

        CL.clReleaseProgram(conversionProgram);
        conversionProgram = null;
        CL.clReleaseProgram(reduceProgram);
        reduceProgram = null;
        CL.clReleaseProgram(thicknessProgram);
        thicknessProgram = null;
        CL.clReleaseContext(context);
        context = null;

        CL.clReleaseDevice(device);
        device = null;

        // Clearing instance and device together means both checks in getInstance trigger a rebuild
        // on the next request.
        instance = null;
    }
}
