/*
 * Holds, in static arrays grouped by platform, the OpenCL devices that the stored preferences mark
 * for use, and sizes GPU batches from their memory limits. A lazily built singleton fills the
 * arrays; an unconfigured or failed build leaves them null, and getInstance then builds again.
 * computeBatchSize checks image and buffer sizes against the smallest limits among all held
 * devices and returns how many channels fit per queue, a power of two from 1 to 32.
 */
package org.drasalio.plus;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;

class GpuDevices implements Releasable {

	private static cl_device_id[][] devices;
	private static String[][] deviceNames;

	private static volatile GpuDevices instance;
	int ridgeSpacing = 64;
	int gridSpacing = 8;
	int skeletonSpacing = 8;
	/**
	 * Divides each device's global memory and the shared buffer space in computeBatchSize.
	 */
	private static int queuesPerDevice = 2;
	static int maxIterations = 25;

	/**
	 * Null device arrays force a rebuild even when an instance exists.
	 */
	static GpuDevices getInstance() {
		if (instance == null || devices == null) {
			instance = null;
		}
		if (instance == null) {
			synchronized (GpuDevices.class) {
				if (instance == null) {
					instance = new GpuDevices();
				}
			}
		}
		return instance;
	}
	
	static GpuDevices peekInstance() {
		return instance;
	}

	private GpuDevices() {
		try {
			cl_device_id[][] d = OpenClDeviceChecker.getDevices();
			String[][] n = OpenClDeviceChecker.getDeviceNames(d);
			devices = new cl_device_id[d.length][];
			deviceNames = new String[n.length][];
			// The arrays are sized per platform in a first pass, then filled in a second.
			if (OpenClSupport.isDeviceUseConfigured()) {// device choice has been stored
				// in the preferences
				System.out.println("Prefs have been set");
				for (int i = 0; i < d.length; i++) {
					int countUse = 0;
					for (int j = 0; j < d[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
								"useDevice[" + i + ":" + j + "]", false)) {
							countUse++;
						}
					}
					devices[i] = new cl_device_id[countUse];
					deviceNames[i] = new String[countUse];
				}
				for (int i = 0; i < d.length; i++) {
					int k = 0;
					for (int j = 0; j < d[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
								"useDevice[" + i + ":" + j + "]", false)) {
							String name = Regulator.getPrefService().get(
									DeviceCheckPlugin.class,
									"deviceName[" + i + ":" + j + "]",
									"device name not set");
							System.out.println("Using device " + i + ":" + j
									+ " " + name);
							devices[i][k] = d[i][j];
							// A stale stored name throws; the catch sets both arrays to null,
							// discarding any partial fill.
							if (!name.equals(n[i][j])) {
								throw new IOException(
										"Device list inconsistency detected. Check GPUs.");
							}
							deviceNames[i][k] = n[i][j];
							k++;
						}
					}
				}
			} else {
				System.out.println("No devices selected for use. Run Check GPUs and try again.");
				devices = null;
				deviceNames = null;
			}
		} catch (final IOException exc) {
			System.out.println(exc.getMessage());
			devices = null;
			deviceNames = null;
		}
	}

	/**
	 * Clears the static arrays and instance so getInstance rebuilds from the preferences.
	 */
	@Override
	public final void release() {
		if (instance == null) {
			return;
		}
		if (devices != null) {
			for (final cl_device_id[] d : devices) {
				for (final cl_device_id d2 : d) {
				}
			}
		}
		devices = null;
		if (deviceNames != null) {
			for (final String[] n : deviceNames) {
				for (final String n2 : n) {
				}
			}
		}
		deviceNames = null;
		instance = null;
	}

	/**
	 * Requires a successful build: on null arrays clone throws NullPointerException. The clone is
	 * shallow, so the inner arrays are shared.
	 */
	static cl_device_id[][] getDevices() {
		return devices.clone();
	}

	static String[][] getDeviceNames() {
		return deviceNames.clone();
	}

	static int computeBatchSize(int width, int height, int depth,
			int pointCount) throws IOException {
		// Starting at Integer.MAX_VALUE caps a single buffer below 2 GiB even on devices that
		// allow more; the minimum over all devices sizes the job for the weakest one.
		long maxBuffer = Integer.MAX_VALUE;
		long maxQueue = Long.MAX_VALUE;
		for (final cl_device_id[] pd : devices) {
			for (final cl_device_id dev : pd) {
				maxBuffer = Math.min(maxBuffer, OpenClSupport
						.getDeviceLongInfo(dev, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE));
				maxQueue = Math.min(maxQueue, OpenClSupport
						.getDeviceLongInfo(dev, CL.CL_DEVICE_GLOBAL_MEM_SIZE));
			}
		}
		
		// With 8 GiB of global memory and 2 queues, each queue may use 4 GiB.
		maxQueue /= queuesPerDevice;
		
		System.out.println("Maximum CL buffer size available is " + maxBuffer	
				+ " B and maximum total buffer size available per device queue is " + maxQueue + " B");
		
		long numPixels = (long) width * height * depth;
		// Each dimension must fit in a short, at most 32767.
		if (numPixels > maxBuffer || width > Short.MAX_VALUE
				|| height > Short.MAX_VALUE || depth > Short.MAX_VALUE) {
			throw new IOException(
					"Image is too big. Total number of pixels must not exceed "
							+ maxBuffer + " and each dimension cannot be longer"
							+ " than " + Short.MAX_VALUE + " pixels.");
		}
		final long bytesPerFloat = 4;
		
		// Four bytes per voxel, rounded up to a multiple of 32 voxels.
		long idBufferRequirement = bytesPerFloat * OpenClSupport.roundUpToMultipleOf32(width * height * depth);
		if (idBufferRequirement > maxBuffer) {
			throw new IOException("Ellipsoid ID image size of " + idBufferRequirement + 
					" B will exceed this device's maximum buffer size of " + maxBuffer + " B");
		}
		
		// number of voxels on the surface of the image volume
		int collisionBlocks = width * height * 2 +
				width * (depth - 2) * 2 +
				(height - 2) * (depth - 2) * 2;
		// For a 10 by 10 by 10 image the surface count is 200 + 160 + 128 = 488, the same as 1000
		// minus the 8 by 8 by 8 interior.
		long collisionEntries = OpenClSupport.nextPowerOfTwo(collisionBlocks);
		
		// Sixteen bytes per collision entry must fit in one allocation.
		if (collisionEntries * 4 * bytesPerFloat > maxBuffer) {
			throw new IOException("Collision table exceeds maximum device buffer size");
		}
		
		// Channels need 44 bytes per collision entry plus 384 fixed bytes; the two 176-byte terms
		// match the 11 float4 per channel of the ellipsoid and result buffers. For 512 entries
		// that is 22912 bytes.
		final long pointSize = Sizeof.cl_float4 * pointCount;
		// bytes needed by each channel
		final long channelSpace = collisionEntries * 8 + collisionEntries * 16 +
				collisionEntries * 16 + collisionEntries * 4 + 176 + 176 + 16 + 16;
		// bytes of the buffers shared by all channels, per queue
		final long sharedSpace = (numPixels + pointSize + collisionBlocks * 8 +
				pointCount * 5 * 16 + idBufferRequirement) / queuesPerDevice;
		System.out.println("For this job each channel needs " + channelSpace
				+ " B and shared buffers of " + sharedSpace + " B");
		int divisor = 1;
		// Halves the channel count from 32 until both the per-queue total and one allocation of 16
		// bytes per entry per channel fit; if 32 channels fail but 16 fit, divisor ends at 2 and
		// the result is 16.
		while (32 / divisor * channelSpace + sharedSpace > maxQueue
				|| 32 / divisor * collisionEntries * 16 > maxBuffer) {
			// Even a single channel does not fit.
			if (divisor == 32) {
				throw new IOException("Shared buffers of " + sharedSpace + " B and one channel of "
						+ channelSpace + " B exceed the memory of " + maxQueue + " B per device queue");
			}
			divisor *= 2;
		}
		return 32 / divisor;

	}

	static int getQueuesPerDevice() {
		return queuesPerDevice;
	}

	/**
	 * The field can be set directly without the setter, so the getter clamps to at least 1 as
	 * well.
	 */
	static int getMaxIterations() {
		return Math.max(maxIterations, 1);
	}

	static void setMaxIterations(int iterations) {
		maxIterations = Math.max(iterations, 1);
	}
}
