/*
 * Runs a distance-ridge filter on a binary stack on one OpenCL device chosen through
 * RidgePointSettings. getInstance builds the singleton lazily, and its constructor runs
 * initialize, which fills the static context, queue, program and four kernels that filter then
 * uses. filter holds the Regulator lock while it pads the stack, runs three EDT passes (one per
 * axis), a square root, four max/min passes and a subtract, then reads the result back. shutdown
 * releases those CL objects and clears the instance, so the next getInstance rebuilds them. The
 * kernel source is stored encrypted and is decrypted with a key taken from a keystore unlocked
 * through BeanCounter.
 */
package org.drasalio.plus.ef;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.drasalio.plus.BeanCounter;
import org.drasalio.plus.DrasaLioPlusSingleton;
import org.drasalio.plus.Regulator;
import org.drasalio.plus.Utilities;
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
 * Singleton that provides access to the medial image filter.
 */
public class RidgePoint implements DrasaLioPlusSingleton {

    /**
     * Instance of the GPU device used to calculate the medial ridges.
     */
    private static cl_device_id device;

    /**
     * Created in initialize for the single device; every buffer that filter allocates lives in
     * this context.
     */
    private static cl_context context;

    /**
     * Created with empty queue properties, so under OpenCL rules it runs commands in order, and
     * the pass sequence in filter depends on that.
     */
    private static cl_command_queue commandQueue;

    private static cl_program program;

    /**
     * One EDT kernel serves all three axes: argument 3 selects the axis, and arguments 4 to 6 are
     * local scratch sized to that axis length.
     */
    private static cl_kernel edt_kernel;
    private static cl_kernel sqrt_kernel;
    private static cl_kernel minmax_kernel;
    private static cl_kernel subtract_kernel;

    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile RidgePoint instance;

    /**
     * Attempts to initialise the specified device to process the medial ridges
     *
     */
    public RidgePoint() {
        // Any failure, including a CLException once exceptions are enabled, ends in the catch
        // below.
        try{
            initialize();
        } catch (Exception e) {
            System.out.println(
                    "Something went wrong (" + e.getMessage() + ")" +
                            " when intialising RidgePoint.");
            // A null device makes the next getInstance discard the instance and retry, because
            // getInstance still stores the new object after this constructor returns.
            device = null;
            instance = null;
        }
    }

    /**
     * Gets an instance of the Medial Filter for the active GPU device.
     *
     * @return a instance of the Medial Filter
     */
    static RidgePoint getInstance() {
        // device is null after a failed setup or after shutdown, so the old instance is dropped
        // and built again.
        if (device == null) {
            instance = null;
        }
        if (instance == null) {
            synchronized (RidgePoint.class) {
                // The second check inside the lock keeps two threads from both building an
                // instance.
                if (instance == null) {
                    System.out.println("Instantiating a new RidgePoint instance");
                    instance = new RidgePoint();
                } else {
                    System.out.println("Reusing existing RidgePoint instance");
                }

            }
        }

        return instance;
    }

    public static RidgePoint getActiveInstance() {
        return instance;
    }

    /**
     * Computes a distance ridge from an input binary ImagePlus on the OpenCL
     * device. The foreground is padded by two voxels on every side, a
     * separable Euclidean distance transform is run on it, and neighbourhood
     * max/min passes are subtracted from the distance map.
     *
     * @param ip    input stack
     * @return the padded result array, or null if another plugin is running
     */
    static float[] filter(final ImagePlus ip) {
        // Returns null at once instead of waiting, so callers must handle null.
        if (Regulator.getInstance().isLocked()) return null;
        Regulator.getInstance().lock();

        // The lock is released here by hand because the try/finally that normally releases it has
        // not started yet.
        if (device == null) {
            Regulator.getInstance().unlock();
            throw new IllegalStateException("No OpenCL resources available to RidgePoint run() method");
        }

        System.out.println("Distance ridge filter started...");
        long pl_start = System.nanoTime();

        final ImageStack stack = ip.getStack();
        final int w = ip.getWidth();
        final int h = ip.getHeight();
        final int d = ip.getImageStackSize();

        // Two voxels of padding on every side; a 100x100x10 stack becomes 104x104x14, which is
        // 151424 voxels.
        int p_width = w + 4;
        int p_height = h + 4;
        int p_depth = d + 4;

        final int stackSize = p_width * p_height * p_depth;

        final float dist[] = new float[stackSize];

        // set foreground voxels to +infinity, leaving padding and background at zero
        int offset = p_width*p_height*2;

        // Each z writes only inside its own padded slice, so the parallel tasks never write the
        // same element.
        IntStream.range(0, d).parallel().forEach(z -> {
            int x, y;
            // index of the first non-padding voxel of this slice
            int sliceStart = offset + z * p_width * p_height + 2 * p_width + 2;
            int i;

            // The cast assumes an 8-bit stack, and getPixels takes 1-based slice numbers.
            final byte[] pixels = (byte[]) stack.getPixels(z + 1);

            // just set the binary foreground
            for (y = 0; y < h; y++) {
                // i indexes the unpadded source row, and ii is the same row in the padded array,
                // shifted two columns in.
                i = y * w;
                int ii = sliceStart + y * p_width;
                for (x = 0; x < w; x++) {
                    if (pixels[i + x] != 0) {
                        // Background and padding stay at zero, so they are the points that the
                        // transform measures distances to.
                        dist[ii + x] = Float.POSITIVE_INFINITY;
                    }
                }
            }
        });

        //WRAP PIXEL DATA FOR TRANSFER
        Pointer srcD = Pointer.to(dist);

        //CREATE DATA BUFFERS IN GLOBAL MEM AND TRANSFER
        cl_mem distBuf = null;
        cl_mem tempBuf1 = null;
        cl_mem tempBuf2 = null;
        try {
            // COPY_HOST_PTR fills the buffer from dist when it is created.
            distBuf = CL.clCreateBuffer(context,
                    CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                    Sizeof.cl_float*stackSize, srcD, null);
            // The two temporary buffers are device-only and hold the intermediate max/min results.
            tempBuf1 = CL.clCreateBuffer(context,
                    CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                    Sizeof.cl_float*stackSize, null, null);
            tempBuf2 = CL.clCreateBuffer(context,
                    CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_NO_ACCESS,
                    Sizeof.cl_float*stackSize, null, null);

            CL.clEnqueueWriteBuffer(commandQueue, distBuf, true,
                    0, Sizeof.cl_float*stackSize, srcD,
                    0, null, null);

            //SET ALL KERNEL ARGUMENTS

            //SET KERNEL ARGUMENTS in correct order
            CL.clSetKernelArg(edt_kernel, 0, Sizeof.cl_int, Pointer.to(new int[]{p_width}));
            CL.clSetKernelArg(edt_kernel, 1, Sizeof.cl_int, Pointer.to(new int[]{p_height}));
            CL.clSetKernelArg(edt_kernel, 2, Sizeof.cl_int, Pointer.to(new int[]{p_depth}));
            CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{0}));
            // A null value with a size gives the kernel local memory of that size; for the first
            // axis it is sized for rows of p_width, with one extra float in argument 5.
            CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_float*p_width, null);
            CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_float*(p_width+1), null);
            CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int*p_width, null);
            CL.clSetKernelArg(edt_kernel, 7, Sizeof.cl_mem, Pointer.to(distBuf));

            CL.clSetKernelArg(sqrt_kernel, 0, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
            CL.clSetKernelArg(sqrt_kernel, 1, Sizeof.cl_mem, Pointer.to(distBuf));

            CL.clSetKernelArg(subtract_kernel, 0, Sizeof.cl_int, Pointer.to(new int[]{stackSize}));
            CL.clSetKernelArg(subtract_kernel, 1, Sizeof.cl_mem, Pointer.to(distBuf));
            CL.clSetKernelArg(subtract_kernel, 2, Sizeof.cl_mem, Pointer.to(tempBuf2));

            CL.clSetKernelArg(minmax_kernel, 0, Sizeof.cl_int, Pointer.to(new int[]{p_width}));
            CL.clSetKernelArg(minmax_kernel, 1, Sizeof.cl_int, Pointer.to(new int[]{p_height}));
            CL.clSetKernelArg(minmax_kernel, 2, Sizeof.cl_int, Pointer.to(new int[]{p_depth}));

            //DEFINE GLOBAL AND LOCAL SIZES
            long[] globalWorkSize_1D = new long[]{Utilities.smallestMultipleToFit(32, stackSize)};
            // The local size is 32, so the 1D global size is rounded to a multiple of 32; the sqrt
            // and subtract kernels also receive stackSize as argument 0.
            long[] localWorkSize_1D = new long[]{32};
            // One work item per line along the current axis: the first pass spans (height, depth),
            // so each item processes one x row.
            long[] globalWorkSize_2D = new long[]{p_height, p_depth};
            long[] localWorkSize_2D = new long[]{1,1};

            //FIRST DIMENSION OF LINEAR SEPARABLE EDT
            CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null, globalWorkSize_2D, localWorkSize_2D, 0, null, null);
            //SECOND DIMENSION OF LINEAR SEPARABLE EDT
            CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{1}));
            CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_float*p_height, null);
            CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_float*(p_height+1), null);
            CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int*p_height, null);

            globalWorkSize_2D = new long[]{p_width, p_depth};
            CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null, globalWorkSize_2D, localWorkSize_2D, 0, null, null);
            //THIRD DIMENSION OF LINEAR SEPARABLE EDT
            CL.clSetKernelArg(edt_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{2}));
            CL.clSetKernelArg(edt_kernel, 4, Sizeof.cl_float*p_depth, null);
            CL.clSetKernelArg(edt_kernel, 5, Sizeof.cl_float*(p_depth+1), null);
            CL.clSetKernelArg(edt_kernel, 6, Sizeof.cl_int*p_depth, null);

            globalWorkSize_2D = new long[]{p_width, p_height};
            CL.clEnqueueNDRangeKernel(commandQueue, edt_kernel, 2, null, globalWorkSize_2D, localWorkSize_2D, 0, null, null);
            //COMPUTE THE ACTUAL EUCLIDEAN DISTANCE FOR ALL DATA POINTS (ROOT OF VALUE)
            CL.clEnqueueNDRangeKernel(commandQueue, sqrt_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);

            //MINIMUM AND MAXIMUM FROM FINAL GLOBALLY COMPUTED EDT TABLE
            CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{0}));
            CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(distBuf));
            CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(tempBuf1));
            CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);
            CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{1}));
            CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(tempBuf1));
            CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(tempBuf2));
            CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);
            CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{1}));
            CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(distBuf));
            CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(tempBuf1));
            CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);
            CL.clSetKernelArg(minmax_kernel, 3, Sizeof.cl_int, Pointer.to(new int[]{0}));
            CL.clSetKernelArg(minmax_kernel, 4, Sizeof.cl_mem, Pointer.to(tempBuf1));
            CL.clSetKernelArg(minmax_kernel, 5, Sizeof.cl_mem, Pointer.to(distBuf));
            CL.clEnqueueNDRangeKernel(commandQueue, minmax_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);
            //SUBTRACT NEIGHBORHOOD MINIMUM FROM LOCAL DISTANCE - NEG VALS FOR LOCAL MAXIMA
            CL.clEnqueueNDRangeKernel(commandQueue, subtract_kernel, 1, null, globalWorkSize_1D, localWorkSize_1D, 0, null, null);

            // A blocking read fills dist through srcD, so the returned array is complete before
            // finally releases the buffers.
            CL.clEnqueueReadBuffer(commandQueue, distBuf, true, 0, Sizeof.cl_float * stackSize, srcD, 0, null, null);
        } finally {
            //RELEASE CL MEMORY OBJECTS

            if (distBuf != null) CL.clReleaseMemObject(distBuf);
            if (tempBuf1 != null) CL.clReleaseMemObject(tempBuf1);
            if (tempBuf2 != null) CL.clReleaseMemObject(tempBuf2);

            Regulator.getInstance().unlock();
        }

        long pl_end = System.nanoTime();
        // Elapsed time in whole milliseconds.
        System.out.println("Medial ridge complete in " + (int) ((pl_end - pl_start) / 1e6) + "");

        return dist;
    }

    /**
     * Sets up the OpenCL context, command queue and kernels on the device
     * chosen by RidgePointSettings.
     */
    private static void initialize() throws IOException {
        // CL errors now throw CLException, which the constructor catches.
        CL.setExceptionsEnabled(true);

        //------Get device set by RidgePointSettings------
        RidgePointSettings.getInstance();
        // Each getInstance call before a static getter makes sure the settings have been built.
        device = RidgePointSettings.getDevice();
        RidgePointSettings.getInstance();
        String deviceName = RidgePointSettings.getDeviceName();
        // The IOException reaches the constructor, which leaves device null so that setup is
        // retried later.
        if (device == null) {throw new IOException("No CL devices available");}

        context = new cl_context();
        program = new cl_program();
        commandQueue = new cl_command_queue();



        cl_context_properties contextProperties = new cl_context_properties();
        RidgePointSettings.getInstance();
        cl_platform_id platform = RidgePointSettings.getPlatform();
        // The context is bound to the platform that RidgePointSettings reports for the chosen
        // device.
        contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);

        System.out.println("Initialising context, queues and kernels for " + deviceName);
        context = CL.clCreateContext(contextProperties, 1, new cl_device_id[]{device}, null, null, null);
        //------Get kernel source code------
        String source = readFile("");
        //------Create cl_program, build and get kernels------
        program = CL.clCreateProgramWithSource(context, 1, new String[]{ source }, null, null);
        // Builds the program with no options for the context's single device.
        CL.clBuildProgram(program, 0, null, "", null, null);
        cl_queue_properties queueProperties = new cl_queue_properties();
        commandQueue = CL.clCreateCommandQueueWithProperties(context, device, queueProperties, null);
        edt_kernel = CL.clCreateKernel(program, "", null);
        // These names must match kernel function names in the decrypted source, or clCreateKernel
        // throws.
        sqrt_kernel = CL.clCreateKernel(program, "square_root", null);
        minmax_kernel = CL.clCreateKernel(program, "max_min", null);
        subtract_kernel = CL.clCreateKernel(program, "subtract", null);



        // Blocks until the new queue is idle before the instance is used.
        CL.clFinish(commandQueue);
    }

    @Override
    public void shutdown() {
        System.out.println("Shutting down RidgePoint instance");
        if (instance == null) return;
        System.out.println("Clearing kernels...");
        CL.clReleaseKernel(edt_kernel);
        CL.clReleaseKernel(sqrt_kernel);
        CL.clReleaseKernel(minmax_kernel);
        CL.clReleaseKernel(subtract_kernel);
        edt_kernel = null;
        sqrt_kernel = null;
        minmax_kernel = null;
        subtract_kernel = null;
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
        instance = null;
    }
    /**
     * Reads an encrypted kernel source resource and decrypts it.
     *
     * @param filePath the resource path
     * @return the decrypted source, or null on failure
     */
    private static String readFile(final String filePath) {
        // Reads the whole resource in 1 KB chunks, then decrypts it. Any failure along the way
        // returns null instead of throwing.
        try {

            ClassLoader loader = RidgePoint.class.getClassLoader();
            InputStream is = loader.getResourceAsStream(filePath);
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            for (int length; (length = is.read(buffer, 0, buffer.length)) != -1;) {
                result.write(buffer, 0, length);
            }
            byte[] data = result.toByteArray();

            // -------Extract token for keystore password-------
            String enc_token = BeanCounter.getInstance().getToken();
            // The index expression ranges over 0 to 63, so a token shorter than 64 decoded bytes
            // throws and readFile returns null.
            byte[] enc_array = Base64.getDecoder().decode(enc_token);
            byte[] mask_array = new byte[64];
            for (int i = 0; i < mask_array.length; i++)
                mask_array[i] = (byte) ((enc_array[((64 - i) + 10) % 64] ^ (i * 31)) & 0xFF);

            MessageDigest md5 = MessageDigest.getInstance("SHA-256");
            byte[] digest = md5.digest(mask_array);

            // Encode the digest bytes in Base64
            String password = Base64.getEncoder().encodeToString(digest);

            // The JCEKS keystore bytes come from BeanCounter keys, and the same password opens
            // both the store and the clKey entry.
            KeyStore ks = KeyStore.getInstance("JCEKS");
            // load the keystore with the derived password
            char[] kpwd = password.toCharArray();
            enc_token = BeanCounter.getInstance().getKeys();
            enc_array = Base64.getDecoder().decode(enc_token);
            ks.load(new ByteArrayInputStream(enc_array), kpwd);

            KeyStore.PasswordProtection kspp = new KeyStore.PasswordProtection(kpwd);
            KeyStore.SecretKeyEntry ks_entry = (KeyStore.SecretKeyEntry) ks.getEntry("clKey", kspp);
            SecretKey secretKey = ks_entry.getSecretKey();
            byte[] keyBytes = secretKey.getEncoded();

            // Instantiate the SecretKeySpec using the key bytes
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            // The whole resource is decrypted in one doFinal call, using the provider's default
            // mode and padding for AES.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decBytes = cipher.doFinal(data);

            // The decrypted bytes are read as UTF-8 kernel source.
            return new String(decBytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            return null;
        }
    }

}
