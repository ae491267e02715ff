package org.drasalio.plus;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jocl.CL;
import org.jocl.CLException;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;

/**
 * Static helper functions.
 * @TODO They need checking and tidying up.
 */
public final class Utilities {

    static final int CL_DEVICE_BOARD_NAME_AMD = 0x4038;
    static final int AMD_VENDOR_ID = 0x1002;

    /**
     * Get a cl_device_id param value
     * @param device
     * @param paramName
     * @return
     */
    static long getLong(cl_device_id device, int paramName) {
        // Reads 8 bytes. Smaller parameters land in the low bytes, and the upper bytes stay zero.
        return getLongs(device, paramName, 1)[0];
    }

    /**
     * Get cl_device_id param values
     * @param device
     * @param paramName
     * @param numValues
     * @return
     */
    private static long[] getLongs(cl_device_id device, int paramName, int numValues) {
        long values[] = new long[numValues];
        CL.clGetDeviceInfo(device, paramName, Sizeof.cl_long * numValues, Pointer.to(values), null);
        return values;
    }

    /**
     * Get a cl_device_id param value
     * @param device
     * @param paramName
     * @return
     */
    static String getString(cl_device_id device, int paramName) {
        long size[] = new long[1];
        // The first call asks only for the size. The second call fills a buffer of exactly that
        // size.
        CL.clGetDeviceInfo(device, paramName, 0, null, size);
        byte paramValue[] = new byte[(int) size[0]];
        CL.clGetDeviceInfo(device, paramName, paramValue.length, Pointer.to(paramValue), null);
        // OpenCL string values include a trailing NUL in the reported size, so the last byte is
        // dropped.
        return new String(paramValue, 0, paramValue.length - 1);
    }

    /**
     * Get a cl_platform_id param value
     * @param platform
     * @param paramName
     * @return
     */
    static String getString(cl_platform_id platform, int paramName) {
        long size[] = new long[1];
        CL.clGetPlatformInfo(platform, paramName, 0, null, size);
        byte paramValue[] = new byte[(int) size[0]];
        CL.clGetPlatformInfo(platform, paramName, paramValue.length, Pointer.to(paramValue), null);
        return new String(paramValue, 0, paramValue.length - 1);
    }

    /**
     * Get the name of a device. AMD devices are queried for their board name,
     * all others for the standard device name.
     * @param device
     * @return
     */
    static String getDeviceName(cl_device_id device) {
        long vendorId = getLong(device, CL.CL_DEVICE_VENDOR_ID);
        // Only the lower 32 bits of the value read are compared against the vendor ID.
        if ((int)vendorId == AMD_VENDOR_ID) {
            // AMD devices report their marketing name through this extension query rather than
            // CL_DEVICE_NAME.
            return getString(device, CL_DEVICE_BOARD_NAME_AMD);
        } else {
            return getString(device, CL.CL_DEVICE_NAME);
        }
    }

    /**
     * Reads an encrypted resource and decrypts it with the AES key held in the bundled keystore.
     * @param fileName
     * @return the decrypted text, or null if anything fails
     */
    static String readFile(String fileName) {
        try {
            // The token must Base64-decode to at least 64 bytes, since the loop below reads dec at
            // indices 0 to 63. Any failure in this method, including a missing resource or a wrong
            // key, returns null rather than throwing.
            InputStream in = LocalThickness.class.getClassLoader().getResourceAsStream(fileName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byte[] cipherText = byteArrayOutputStream.toByteArray();
            byte[] dec = Base64.getDecoder().decode(BeanCounter.getInstance().getToken());
            byte[] it = new byte[64];
            for (int i = 0; i < it.length; i++) {
                // Each output byte takes a token byte from a rotated position and XORs it with (i
                // * 31) & 0xFF. For example, i = 0 reads dec[10], and i = 60 reads dec[14] XOR
                // 0xD4.
                it[i] = (byte) (dec[((64 - i) + 10) % 64] ^ ((i * 31) & 0xFF));
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(it);
            String enc = Base64.getEncoder().encodeToString(hash);
            // The same password opens both the keystore and its "clKey" entry. It is the Base64
            // text of the SHA-256 digest, so it is always 44 characters long.
            char[] password = enc.toCharArray();
            KeyStore ks = KeyStore.getInstance("JCEKS");
            byte[] jce = Base64.getDecoder().decode(BeanCounter.getInstance().getKeys());
            InputStream jceKs = new ByteArrayInputStream(jce);
            ks.load(jceKs, password);
            KeyStore.SecretKeyEntry sk = (KeyStore.SecretKeyEntry)
                    ks.getEntry("clKey", new KeyStore.PasswordProtection(password));
            byte[] k2 = sk.getSecretKey().getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(k2, "AES");
            // The cipher text is the whole resource read in one piece, so doFinal needs the
            // complete file.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] clearText = cipher.doFinal(cipherText);
            return new String(clearText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts an 8-bit binary image to a device buffer.
     * @param ip           8-bit binary image
     * @param context      cl_context
     * @param commandQueue cl_commandqueue
     * @param flags        cl_mem flags for buffer creation
     * @return cl_mem device buffer containing <code>ip</code> converted to unsigned char values
     */
    static cl_mem imagePlusToDeviceBuffer(ImagePlus ip, cl_context context, cl_command_queue commandQueue, long flags) {
        // A single slice is rejected, so callers always pass a true stack of at least two slices.
        if (ip.getType() != ImagePlus.GRAY8 || ip.getImageStackSize() < 2)
            throw new IllegalArgumentException("Expected an 8-bit 3D image stack");
        final int width = ip.getWidth();
        final int height = ip.getHeight();
        final int depth = ip.getImageStackSize();
        final int sliceSize = width * height;
        final ImageStack stack = ip.getImageStack();
        // The image holds one byte per voxel, so this product is both the voxel count and the
        // buffer size in bytes. For example, 512 × 512 × 100 gives 26,214,400 bytes.
        final long imageBytes = (long) width * height * depth;
        // Slice offsets below are int values, so the whole image must fit in int range.
        if (imageBytes > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Image cannot exceed " + Integer.MAX_VALUE + " pixels");
        // The size limit is checked against the first device in the context only.
        final cl_device_id device = devicesFromContext(context)[0];
        final long maxBufferBytes = getLong(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE);
        if (imageBytes > maxBufferBytes)
            throw new IllegalArgumentException("Input image exceeds device buffer limit. (" +
                    imageBytes + " pixels, max buffer " + maxBufferBytes + " B)");
        cl_mem buffer = null;
        try {
            buffer = CL.clCreateBuffer(context, flags, imageBytes, null, null);
            for (int i = 0; i < depth; i++) {
                // ImageJ stack slices are numbered from 1.
                byte[] slice = (byte[]) stack.getPixels(i + 1);
                // The writes are blocking, so each slice array has been copied before the next
                // iteration.
                CL.clEnqueueWriteBuffer(commandQueue, buffer, true, i * sliceSize, sliceSize,
                        Pointer.to(slice), 0, null, null);
            }
        } catch (CLException e) {
            // Any OpenCL failure during creation or upload surfaces as IllegalArgumentException.
            if (buffer != null) CL.clReleaseMemObject(buffer);
            throw new IllegalArgumentException("Could not create device buffer for input image.");
        }
        return buffer;
    }

    /**
     * Converts a 32-bit device buffer to a 32-bit image stack.
     * @param commandQueue cl_command_queue
     * @param buffer       device cl_mem buffer of 32-bit values
     * @param width        image width
     * @param height       image height
     * @param depth        number of slices
     * @return host-side ImageStack containing the result
     */
    static ImageStack deviceBufferToFloatStack(final cl_command_queue commandQueue, final cl_mem buffer, int width, int height, int depth) {
        final int sliceSize = width * height;
        ImageStack outStack = new ImageStack(width, height, depth);
        IntStream.range(0, depth).parallel().forEach(i -> {
            float[] slice = new float[sliceSize];
            // Byte offset = slice index × pixels per slice × 4. For example, slice 2 of a 100 ×
            // 100 image starts at 80,000.
            CL.clEnqueueReadBuffer(commandQueue, buffer, true, (long) i * sliceSize * Sizeof.cl_float,
                    sliceSize * Sizeof.cl_float, Pointer.to(slice), 0, null, null);
            outStack.setPixels(slice, i + 1);
        });
        return outStack;
    }

    /**
     * Get all devices from a cl_context
     * @param context
     * @return
     */
    static cl_device_id[] devicesFromContext(cl_context context) {
        long size[] = new long[1];
        CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, 0, null, size);
        // The context reports a byte count, which is divided by the handle size to get the device
        // count.
        cl_device_id[] idsFromContext = new cl_device_id[(int) (size[0] / Sizeof.cl_device_id)];
        CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, size[0], Pointer.to(idsFromContext), null);
        return idsFromContext;
    }

    /**
     * If there are devices stored in Prefs, the DrasaLio.UseDevice preferences should be set
     * @return true if there are devices stored
     */
    static boolean isDeviceSelected() {
        // Only the first 10 nodes and 10 devices are checked
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 10; j++)
                if (Prefs.get("DrasaLio.useDevice["+i+":"+j+"]", null) != null)
                    return true;
        return false;
    }

    /**
     * Clean-up for static resources used in singleton instantiation.
     * @param singletons
     */
    static void purge(DrasaLioPlusSingleton...singletons) {
        // Null entries are skipped by catching the NullPointerException from shutdown(). Other
        // entries are still processed.
        for (DrasaLioPlusSingleton singleton : singletons) {
            try {
                singleton.shutdown();
            } catch (NullPointerException ignored) {
                // missing instances are skipped
            }
        }
    }

    /**
     * Release all static singleton components (original kernels, buffers and command queues)
     */
    public static void purgeAll() {
        try {
            // Instances are shut down in the order listed. An exception other than a null instance
            // stops the rest and is only printed.
            purge(EllipsoidFactorSettings.getActiveInstance(),
                    RidgePoint.getActiveInstance(), RidgePointSettings.getActiveInstance(),
                    Skeletonize3D.getActiveInstance(), Skeletonize3DSettings.getActiveInstance(),
                    MeanInterceptLength.getActiveInstance(), MeanInterceptLengthSettings.getActiveInstance(),
                    LocalThicknessSettings.getActiveInstance());
        } catch(Exception e) {
            System.out.println("Something went wrong while shutting down DrasaLio Plus classes ");
        }
    }

    /**
     * Release device memory held by buffers
     * @param mems
     */
    static void clearDeviceBuffers(cl_mem[]... mems) {
        for (cl_mem[] mem : mems)
            for (cl_mem _mem : mem)
                CL.clReleaseMemObject(_mem);
    }

    /**
     * Release kernels
     * @param kerns
     */
    static void clearKernels(cl_kernel[]... kerns) {
        for (cl_kernel[] kern : kerns)
            for (cl_kernel _kern : kern)
                CL.clReleaseKernel(_kern);
    }

    /**
     * Iterates over the given pointers; the arrays themselves are left unchanged.
     * @param pointers
     */
    static void clearPointers(Pointer[]... pointers) {
        for (Pointer[] pointer : pointers) {
            for (Pointer _pointer : pointer) _pointer = null;
        }
    }

    /**
     * Rounds up an integer to be an integer multiple of a base value.
     * @param base  base value for multiple
     * @param value number to round up to the next multiple of base
     * @return closest integer multiple of base that is greater than or equal to value
     */
    public static int smallestMultipleToFit(int base, int value) {
        // For example, base 64 and value 100 gives 128. A value that is already a multiple, such
        // as 128, is returned unchanged.
        return base * (int) Math.ceil((double) value / base);
    }

    /**
     * Rounds up a long to be an integer multiple of a base value.
     * @param base  base value for multiple
     * @param value number to round up to the next multiple of base
     * @return closest long multiple of base that is greater than or equal to value
     */
    static long smallestMultipleToFit(long base, long value) {
        return base * (long) Math.ceil((double) value / base);
    }

    /**
     * Element-wise round-up of arrays of longs.
     * @param bases     array of base values for multiple
     * @param values   array of numbers to round up to next multiple of corresponding member of base
     * @return array of longs
     */
    static long[] smallestMultipleToFit(long[] bases, long[] values) {
        // Both arrays are paired by index, so their lengths must match.
        if (bases.length != values.length) {
            throw new IllegalArgumentException("Arrays must be of equal length");
        }
        long[] result = new long[bases.length];
        for (int i = 0; i < bases.length; i++) {
            result[i] = smallestMultipleToFit(bases[i], values[i]);
        }
        return result;
    }

    /**
     * Round up an integer to the next (positive) integer power of 2
     * @param n
     * @return
     */
    static int smallestPowerTwo(int n) {
        // For example, 5 gives 8 and 8 stays 8.
        return (int) Math.pow(2.0, Math.ceil(Math.log(n) / Math.log(2.0)));
    }

    /**
     * Round up a long to the next (positive) integer power of 2
     * @param n
     * @return
     */
    static long smallestPowerTwo(long n) {
        return (long) Math.pow(2.0, Math.ceil(Math.log(n) / Math.log(2.0)));
    }

    /**
     * Round down a long to the next (positive) integer power of 2
     * @param n
     * @return
     */
    static long largestPowerTwo(long n) {
        // For example, 100 gives 64 and 64 stays 64.
        return (long) Math.pow(2.0, Math.floor(Math.log(n) / Math.log(2.0)));
    }
}
