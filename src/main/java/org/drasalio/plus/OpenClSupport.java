/*
 * Helpers for the OpenCL code. They read device and platform info with the two-call pattern (size
 * first, then data). They decrypt a bundled resource with the voucher and keystore that
 * BeanCounter supplies. They copy an 8-bit ImageJ stack into a device buffer and read a float
 * buffer back into a stack. They also release OpenCL objects, reset shared instances and round
 * work sizes.
 */
package org.drasalio.plus;

import ij.ImagePlus;
import ij.ImageStack;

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

final class OpenClSupport {

	/**
	 * Reads an 8-byte value, which fits info parameters of type cl_ulong or smaller.
	 */
	static long getDeviceLongInfo(final cl_device_id deviceId, final int paramName) {
		final long[] info = new long[1];
		CL.clGetDeviceInfo(deviceId, paramName, 8, Pointer.to(info), null);
		return info[0];
	}

	/**
	 * The size returned by the first call includes the trailing NUL, which the String constructor
	 * leaves out; a length of 6 gives 5 characters, decoded with the default charset.
	 */
	static String getDeviceStringInfo(final cl_device_id deviceId, final int paramName) {
		final long[] length = new long[1];
		CL.clGetDeviceInfo(deviceId, paramName, 0, null, length);
		final byte[] info = new byte[(int) length[0]];
		CL.clGetDeviceInfo(deviceId, paramName, info.length, Pointer.to(info), null);
		return new String(info, 0, info.length - 1);
	}

	static String getPlatformName(final cl_platform_id platformId) {
		final long[] length = new long[1];
		CL.clGetPlatformInfo(platformId, CL.CL_PLATFORM_NAME, 0, null, length);
		final byte[] info = new byte[(int) length[0]];
		CL.clGetPlatformInfo(platformId, CL.CL_PLATFORM_NAME, info.length, Pointer.to(info), null);
		return new String(info, 0, info.length - 1);
	}

	static String getDeviceName(final cl_device_id deviceId) {
		final int vendorId = (int) getDeviceLongInfo(deviceId, CL.CL_DEVICE_VENDOR_ID);
		// 0x1002 is AMD's vendor ID; 0x4038 queries the AMD board name
		if (vendorId == 0x1002) {
			return getDeviceStringInfo(deviceId, 0x4038);
		}
		return getDeviceStringInfo(deviceId, CL.CL_DEVICE_NAME);
	}

	static String getVoucher() {
		return BeanCounter.getInstance().getToken();
	}

	static String getKeyStore() {
		return BeanCounter.getInstance().getKeys();
	}

	static String decryptResource(final String resource) {
		return decryptResourceContent(resource, getVoucher(), getKeyStore());
	}

	/**
	 * Reads the resource fully, derives a passphrase from the voucher, opens a JCEKS keystore with
	 * it, takes the "clKey" entry as an AES key and decrypts the resource; any exception returns
	 * null.
	 */
	private static String decryptResourceContent(final String resource, final String voucher, final String keyStoreBase64) {
		try {
			final InputStream is = OpenClSupport.class.getClassLoader().getResourceAsStream(resource);
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] data = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, bytesRead);
			}
			final byte[] encrypted = buffer.toByteArray();

			final byte[] encoded = Base64.getDecoder().decode(voucher);
			// The decoded voucher must have at least 64 bytes, or indexing fails and null is
			// returned. Output byte i comes from encoded[(74 - i) % 64]: i=0 reads index 10, i=10
			// reads index 0 and i=11 reads index 63. Each byte is XORed with (i*31)&0xFF, so i=9
			// uses 279&0xFF = 23.
			final byte[] permutedEncoded = new byte[64];
			for (int i = 0; i < permutedEncoded.length; i++) {
				permutedEncoded[i] = (byte) (encoded[(64 - i + 10) % 64] ^ ((i * 31) & 0xFF));
			}
			final byte[] permutedHash = MessageDigest.getInstance("SHA-256").digest(permutedEncoded);
			// The 32-byte SHA-256 digest becomes a 44-character Base64 passphrase, used for both
			// the keystore and the entry.
			final char[] passPhrase = Base64.getEncoder().encodeToString(permutedHash).toCharArray();
			final KeyStore keyStore = KeyStore.getInstance("JCEKS");
			final byte[] binaryKeyStore = Base64.getDecoder().decode(keyStoreBase64);
			keyStore.load(new ByteArrayInputStream(binaryKeyStore), passPhrase);
			final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("clKey",
					new KeyStore.PasswordProtection(passPhrase));
			final byte[] rawKey = entry.getSecretKey().getEncoded();
			final SecretKeySpec key = new SecretKeySpec(rawKey, "AES");

			// The bare name "AES" uses the provider's default mode and padding, so the resource
			// has to be encrypted the same way.
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			final byte[] decrypted = cipher.doFinal(encrypted);

			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static cl_mem createInputBuffer(final ImagePlus imp, final cl_context context, final cl_command_queue commandQueue,
			final long memFlags) {
		// GRAY8 has one byte per pixel, so the pixel count below is also the buffer size in bytes;
		// at least 2 slices are required.
		if(imp.getType() != ImagePlus.GRAY8 || imp.getImageStackSize() < 2)
			throw new IllegalArgumentException("Expected an 8-bit 3D image stack");
		final int width = imp.getWidth();
		final int height = imp.getHeight();
		final int depth = imp.getImageStackSize();
		final int sliceSize = width * height;
		final ImageStack stack = imp.getImageStack();
		
		// Multiplying in long avoids int overflow: 2048×2048×1024 gives 4,294,967,296, which is
		// above Integer.MAX_VALUE and is rejected.
		final long imageSizeInPixels = (long) width * height * depth;

		if(imageSizeInPixels > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Image cannot exceed " + Integer.MAX_VALUE + " pixels");
		final long[] deviceCountSize = new long[1];
		// The size query returns bytes; dividing by Sizeof.cl_device_id gives the device count,
		// and the allocation limit comes from the first device only.
		CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, 0, null, deviceCountSize);
		final cl_device_id[] devices = new cl_device_id[(int) (deviceCountSize[0] / Sizeof.cl_device_id)];
		CL.clGetContextInfo(context, CL.CL_CONTEXT_DEVICES, deviceCountSize[0], Pointer.to(devices), null);
		final long maxBufferInPixels = getDeviceLongInfo(devices[0], CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE);
		if(imageSizeInPixels > maxBufferInPixels) {
			throw new IllegalArgumentException("Input image exceeds device buffer limit. (" +
				imageSizeInPixels + " pixels, max buffer " + maxBufferInPixels + "");
		}

		final cl_mem inputBuffer;
		try {
			// The buffer is created empty and then filled with one blocking write per slice at
			// byte offset z*sliceSize; ImageJ slices are 1-based, hence z+1.
			inputBuffer = CL.clCreateBuffer(context, memFlags, imageSizeInPixels, null, null);
			for (int z = 0; z < depth; z++) {
				final Pointer slicePtr = Pointer.to((byte[]) stack.getPixels(z + 1));
				CL.clEnqueueWriteBuffer(commandQueue, inputBuffer, CL.CL_TRUE, z * sliceSize, sliceSize, slicePtr, 0, null, null);
			}
		} catch (CLException e) {
			throw new IllegalArgumentException("Could not create device buffer for input image.");
		}

		return inputBuffer;
	}

	static ImageStack readImageStack(final cl_command_queue commandQueue, final cl_mem buffer, final int width, final int height,
			final int depth) {

		// The buffer must hold depth slices of 4-byte floats; each slice is read with a blocking
		// call into its own array, and the streams run in parallel across slices.
		final int sliceSize = width * height;
		final ImageStack result = new ImageStack(width, height, depth);
		IntStream.range(0, depth).parallel().forEach(z -> {
			final float[] slice = new float[sliceSize];
			CL.clEnqueueReadBuffer(commandQueue, buffer, CL.CL_TRUE, (4L * z * sliceSize), (4 * sliceSize),
					Pointer.to(slice), 0, null, null);
			result.setPixels(slice, z + 1);
		});
		return result;
	}

	/**
	 * Checks DeviceCheckPlugin preferences for keys useDevice[p:d] with p and d from 0 to 9, and
	 * returns true at the first key found.
	 */
	static boolean isDeviceUseConfigured() {
		for (int platformId = 0; platformId < 10; platformId++) {
			for(int deviceId = 0; deviceId < 10; deviceId++) {
				final String key = "useDevice[" + platformId + ":" + deviceId + "]";
				if(Regulator.getPrefService().get(DeviceCheckPlugin.class, key, null) != null) return true;
			}
		}
		return false;
	}

	static void clearAllResources() {
		System.out.println("Clearing all DrasaLio+ resources...");
		try {
			// Gathers existing instances without creating new ones; nulls are skipped, and a
			// NullPointerException from one release does not stop the others.
			final Releasable[] instances = {
				EllipsoidFactorGpu.peekInstance(),
				GpuDevices.peekInstance(),
				MedialRidgeFilter.getExistingInstance(),
				GpuDeviceSelector.getExistingInstance(),
				OpenClSkeletonizer.getExistingInstance(),
				GpuDeviceFinder.getExistingInstance(),
				GpuAnisotropyCalculator.currentInstance(),
				DeviceRegistry.getExistingInstance(),
				LocalThickness.peekInstance(),
				FastestGpu.peekInstance()
			};
			for(int i = 0; i < instances.length; i++) {
				final Releasable instance = instances[i];
				if(instance == null) continue;
				try {
					instance.release();
				} catch(final NullPointerException ignored) {
				}
			}
		} catch(final Exception ignored) {
		}
	}

	/**
	 * Varargs lets several arrays be released in one call; each element is passed to
	 * clReleaseMemObject.
	 */
	static void releaseMemObjects(final cl_mem[]...toRelease) {
		for(cl_mem[] arr : toRelease) {
			for(cl_mem mem : arr) {
				CL.clReleaseMemObject(mem);
			}
		}
	}

	static void releaseKernels(final cl_kernel[]...toRelease) {
		for(cl_kernel[] arr : toRelease) {
			for(cl_kernel kernel : arr) {
				CL.clReleaseKernel(kernel);
			}
		}
	}

	/**
	 * The loop goes over the pointers but releases nothing.
	 */
	static void releasePointers(final Pointer[]...toRelease) {
		for(Pointer[] arr : toRelease) {
			for(Pointer pointer : arr) {
				// No release is performed for pointers
			}
		}
	}

	/**
	 * For example, 33 gives ceil(1.03125) = 2 and so 64; 64 stays 64; 0 gives 0.
	 */
	static int roundUpToMultipleOf32(final int value) {
		return (32 * (int) Math.ceil(value / 32.0));
	}
	
	static long[] roundUpToMultiples(final long[] multiples, final long[] values) {
		if(multiples.length != values.length)
			throw new IllegalArgumentException("Arrays must be of equal length");
		final long[] r = new long[multiples.length];
		for(int i = 0; i < multiples.length; i++) {
			final long multiple = multiples[i];
			// Rounds each value up to its own multiple, for example a multiple of 4 and a value of
			// 10 give 12.
			r[i] = multiple * (long) Math.ceil(values[i] / ((double) multiple));
		}
		return r;
	}

	static int nextPowerOfTwo(final int i) {
		// For example, 5 gives log2 ≈ 2.32, rounded up to 3, so 8; 1 gives 1.
		return (int) Math.pow(2.0, Math.ceil(Math.log(i) / Math.log(2.0)));
	}

	static long previousPowerOfTwo(final long i) {
		// For example, 100 gives log2 ≈ 6.64, rounded down to 6, so 64.
		return (long) Math.pow(2.0, Math.floor(Math.log(i) / Math.log(2.0)));
	}
}
