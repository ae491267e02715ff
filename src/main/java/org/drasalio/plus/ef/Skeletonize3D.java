/*
 * Skeletonizes a binary 8-bit image stack on one OpenCL device by repeated thinning. getInstance
 * lazily builds the single instance, whose constructor runs initialize. initialize takes the
 * device and platform from Skeletonize3DSettings, creates a context and an in-order command queue,
 * and builds three kernels from the program source that readFile decrypts. skeletonize holds the
 * Regulator lock while it copies the stack into one device buffer and runs thinning rounds until
 * the kernels report no changes, then returns the result. shutdown releases the OpenCL objects and
 * clears instance so the next getInstance call rebuilds them.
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

import javax.crypto.Cipher;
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

public class Skeletonize3D implements DrasaLioPlusSingleton {
    /**
     * OpenCL state shared by every call: initialize sets it, shutdown releases it, and a null
     * device marks it unusable.
     */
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
        } catch (Exception exception) {
            // Any failure, including a CLException now that CL exceptions are enabled, leaves
            // device null, so skeletonize refuses to run and the next getInstance call rebuilds.
            System.out.println("Something went wrong (" + exception.getMessage() + ") when intialising Skeletonize3D.");
            device = null;
            instance = null;
        }
    }

    static Skeletonize3D getInstance() {
        // Same retry rule as the settings class: a null device forces a fresh instance and a fresh
        // initialize.
        if (device == null) {
            instance = null;
        }
        if (instance == null) {
            synchronized (Skeletonize3D.class) {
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

    public static Skeletonize3D getActiveInstance() {
        return instance;
    }

    static byte[] skeletonize(ImagePlus imp) {
        // Returns null without doing any work when another run holds the Regulator lock; otherwise
        // the lock is held until the finally block below releases it.
        if (Regulator.getInstance().isLocked()) return null;
        Regulator.getInstance().lock();

        if (device == null) {
            Regulator.getInstance().unlock();

            throw new IllegalStateException("No OpenCL resources available to Skeletonize3D run() method");
        }

        long startTime = System.nanoTime();

        // Create the input and output arrays in device memory for the calculation
        ImageStack stack = imp.getStack();

        int iW = imp.getWidth();
        int iH = imp.getHeight();
        // iL is the slice count; byte1D holds the slices one after another, each W*H bytes in
        // ImageJ row order.
        int iL = imp.getImageStackSize();

        int totalPixels = iW * iH * iL;

        // The volume is split into 3x3x3 blocks, rounding up; for example, 100x100x10 gives
        // 34x34x4 = 4624 blocks, which sets the second pass's work size.
        int blocks_x = (int) Math.ceil(((double) iW) / 3);
        int blocks_y = (int) Math.ceil(((double) iH) / 3);
        int blocks_z = (int) Math.ceil(((double) iL) / 3);

        int totalBlocks = blocks_x * blocks_y * blocks_z;

        byte[] byte1D = new byte[totalPixels];

        int pixelsPerSlice = iW * iH;

        for (int i = 0; i < iL; ++i) {
            // The cast assumes 8-bit slices, which the plugin checks; ImageJ stack indices start
            // at 1.
            final byte[] pixels = (byte[]) stack.getPixels(i + 1);
            System.arraycopy(pixels, 0, byte1D, i * pixelsPerSlice, pixelsPerSlice);
        }

        Pointer srcPointer = Pointer.to(byte1D);
        cl_mem imageBuffer = null;
        cl_mem counterBuffer = null;
        try {
            // The buffer starts as a copy of byte1D and is also written with a blocking call, so
            // the device holds the input before any kernel runs.
            imageBuffer = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR, Sizeof.cl_uchar * totalPixels, srcPointer, null);
            CL.clEnqueueWriteBuffer(commandQueue, imageBuffer, CL.CL_TRUE, 0, Sizeof.cl_uchar * totalPixels, srcPointer, 0, null, null);
            // A single int counting the changes in the current round; reset_counter_kernel zeroes
            // it and the host reads it back.
            counterBuffer = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE | CL.CL_MEM_HOST_READ_ONLY, Sizeof.cl_int, null, null);

            // Set the kernel arguments; direction and block offsets are set again in the loop
            CL.clSetKernelArg(first_pass_kernel, 0, Sizeof.cl_int, Pointer.to(new int[] { iW }));
            CL.clSetKernelArg(first_pass_kernel, 1, Sizeof.cl_int, Pointer.to(new int[] { iH }));
            CL.clSetKernelArg(first_pass_kernel, 2, Sizeof.cl_int, Pointer.to(new int[] { iL }));
            CL.clSetKernelArg(first_pass_kernel, 3, Sizeof.cl_int, Pointer.to(new int[] { 1 })); // direction - will be redefined later

            CL.clSetKernelArg(first_pass_kernel, 4, Sizeof.cl_mem, Pointer.to(imageBuffer));

            CL.clSetKernelArg(second_pass_kernel, 0, Sizeof.cl_int, Pointer.to(new int[] { iW }));
            CL.clSetKernelArg(second_pass_kernel, 1, Sizeof.cl_int, Pointer.to(new int[] { iH }));
            CL.clSetKernelArg(second_pass_kernel, 2, Sizeof.cl_int, Pointer.to(new int[] { iL }));
            CL.clSetKernelArg(second_pass_kernel, 3, Sizeof.cl_int, Pointer.to(new int[] { blocks_x }));
            CL.clSetKernelArg(second_pass_kernel, 4, Sizeof.cl_int, Pointer.to(new int[] { blocks_y }));
            CL.clSetKernelArg(second_pass_kernel, 5, Sizeof.cl_int, Pointer.to(new int[] { blocks_z }));

            // Arguments 6 to 8 of the second pass take the block offsets set in the loop below.
            CL.clSetKernelArg(second_pass_kernel, 9, Sizeof.cl_mem, Pointer.to(counterBuffer));
            CL.clSetKernelArg(second_pass_kernel, 10, Sizeof.cl_mem, Pointer.to(imageBuffer));

            // Set the work-item dimensions
            long[] global_work_size = new long[]{ Utilities.smallestMultipleToFit(32, totalPixels)  };
            long[] global_work_size2 = new long[]{ Utilities.smallestMultipleToFit(32, totalBlocks)  };
            long[] local_work_size = new long[]{ 32 };

            // Starting at 1 guarantees at least one round.
            long sum = 1;

            while (sum > 0) {
                long before = System.nanoTime();
                CL.clSetKernelArg(reset_counter_kernel, 0, Sizeof.cl_mem, Pointer.to(counterBuffer));
                // One work item zeroes the counter at the start of each round.
                CL.clEnqueueNDRangeKernel(commandQueue, reset_counter_kernel, 1, null, new long[]{1}, new long[]{1}, 0, null, null);

                // Each round visits six directions: for each, the first pass runs over all pixels
                // and then the second pass runs 27 times, once per offset (bx, by, bz) in 0..2,
                // giving 168 launches per round; the in-order queue makes each launch see the
                // writes of the one before.
                for (int direction = 1; direction <= 6; direction++) {
                    CL.clSetKernelArg(first_pass_kernel, 3, Sizeof.cl_int, Pointer.to(new int[] { direction }));
                    CL.clEnqueueNDRangeKernel(commandQueue, first_pass_kernel, 1, null, global_work_size, local_work_size, 0, null, null);

                    for (int bz = 0; bz < 3; bz++) {
                        CL.clSetKernelArg(second_pass_kernel, 8, Sizeof.cl_int, Pointer.to(new int[] { bz }));

                        for (int by = 0; by < 3; by++) {
                            CL.clSetKernelArg(second_pass_kernel, 7, Sizeof.cl_int, Pointer.to(new int[] { by }));

                            for (int bx = 0; bx < 3; bx++) {
                                CL.clSetKernelArg(second_pass_kernel, 6, Sizeof.cl_int, Pointer.to(new int[] { bx }));
                                CL.clEnqueueNDRangeKernel(commandQueue, second_pass_kernel, 1, null, global_work_size2, local_work_size, 0, null, null);
                            }
                        }
                    }
                }
                long[] sumArr = new long[1];
                // The blocking read waits for all queued kernels to finish before the count is
                // used.
                CL.clEnqueueReadBuffer(commandQueue, counterBuffer, CL.CL_TRUE, 0, Sizeof.cl_int, Pointer.to(sumArr), 0, null, null);

                // A round that changes nothing ends the loop.
                sum = sumArr[0];

                long after = System.nanoTime();
                System.out.println(sumArr[0] + " pixels changed in " + (after - before) / 1000000 + "");
            }

            // This blocking read writes the thinned volume back into byte1D through srcPointer, so
            // the returned array holds the result, not the input.
            CL.clEnqueueReadBuffer(commandQueue, imageBuffer, CL.CL_TRUE, 0, Sizeof.cl_uchar * totalPixels, srcPointer, 0, null, null);
        } finally {
            // Runs on success or failure, freeing both buffers and releasing the lock taken at the
            // top.
            if (imageBuffer != null) CL.clReleaseMemObject(imageBuffer);
            if (counterBuffer != null) CL.clReleaseMemObject(counterBuffer);

            Regulator.getInstance().unlock();
        }

        long endTime = System.nanoTime();

        System.out.println(imp.getTitle() + " skeletonized in " + (endTime - startTime) / 1000000 + "");

        return byte1D;
    }

    private static void initialize() throws IOException {
        // Failing CL calls then throw CLException instead of returning error codes, and the
        // constructor catches it.
        CL.setExceptionsEnabled(true);

        // Called so that a device is selected before the getters below are read.
        Skeletonize3DSettings.getInstance();
        device = Skeletonize3DSettings.getDevice();
        String deviceString = Skeletonize3DSettings.getDeviceName();

        if (device == null) throw new IOException("No CL devices available");

        context = new cl_context();

        skeletonize_program = new cl_program();
        commandQueue = new cl_command_queue();

        cl_context_properties contextProperties = new cl_context_properties();
        cl_platform_id platform = Skeletonize3DSettings.getPlatform();
        contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);

        System.out.println("Initialising context, queues and kernels for " + deviceString);

        context = CL.clCreateContext(contextProperties, 1, new cl_device_id[]{ device }, null, null, null);

        String source = Skeletonize3D.readFile("");
        skeletonize_program = CL.clCreateProgramWithSource(context, 1, new String[]{ source }, null, null);

        String options = "";

        // Disable optimisation for Intel devices
        if (deviceString.contains("Intel") || Utilities.getString(platform, CL.CL_PLATFORM_NAME).contains("Intel")) {
            options += " -cl-opt-disable";
            System.out.println("Disabling compiler optimsations for Intel");
        }

        CL.clBuildProgram(skeletonize_program, 0, null, options, null, null);

        cl_queue_properties queueProperties = new cl_queue_properties();
        // Empty properties give an in-order queue, which the launch sequence in skeletonize relies
        // on.
        commandQueue = CL.clCreateCommandQueueWithProperties(context, device, queueProperties, null);

        // Each name must match a kernel function in the built program.
        first_pass_kernel = CL.clCreateKernel(skeletonize_program, "first_pass_kernel", null);
        second_pass_kernel = CL.clCreateKernel(skeletonize_program, "second_pass_kernel", null);
        reset_counter_kernel = CL.clCreateKernel(skeletonize_program, "reset_counter_kernel", null);

        CL.clFinish(commandQueue);
    }

    @Override
    public void shutdown() {
        System.out.println("Shutting down Skeletonize3D instance");

        if (instance == null) return;
        System.out.println("Clearing kernels...");

        // The kernels are released before the program, and the queue before the context, in the
        // reverse order of creation.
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

    private static String readFile(String path) {
        try {
            ClassLoader loader = Skeletonize3D.class.getClassLoader();
            // The resource is found through this class's loader, and the whole stream is buffered
            // in 1 KiB chunks.
            InputStream input = loader.getResourceAsStream(path);

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;

            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, len);
            }

            byte[] encryptedBytes = outStream.toByteArray();
            // The token must decode to at least 64 bytes. Byte i of twisted is the token byte at
            // (74 - i) % 64, XORed with (i * 31) & 0xFF; for example, i = 0 reads index 10, i = 10
            // reads index 0 and i = 11 reads index 63.
            byte[] hash = Base64.getDecoder().decode(BeanCounter.getInstance().getToken());
            byte[] twisted = new byte[64];
            for (int i = 0; i < twisted.length; i++) {
                twisted[i] = (byte) (hash[(64 - i + 10) % 64] ^ ((i * 31) & 0xFF));
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The SHA-256 digest of that array, Base64 encoded, is the password for both the JCEKS
            // key store and its clKey entry.
            byte[] obfuscatedBytes = digest.digest(twisted);
            char[] obfuscatedPW = Base64.getEncoder().encodeToString(obfuscatedBytes).toCharArray();

            KeyStore keyStore = KeyStore.getInstance("JCEKS");

            byte[] keyStoreBytes = Base64.getDecoder().decode(BeanCounter.getInstance().getKeys());
            ByteArrayInputStream keyStoreStream = new ByteArrayInputStream(keyStoreBytes);
            keyStore.load(keyStoreStream, obfuscatedPW);
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("clKey", new KeyStore.PasswordProtection(obfuscatedPW));

            byte[] encoded = entry.getSecretKey().getEncoded();
            // The stored key is used as an AES key to decrypt the resource bytes, which are then
            // read as UTF-8.
            SecretKeySpec secretKeySpec = new SecretKeySpec(encoded, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            // Any failure in reading, key recovery or decryption yields null rather than an
            // exception.
            return null;
        }
    }
}
