/*
 * Holds the OpenCL device choice and the seed-point and iteration settings as a lazily created
 * singleton whose device data lives in static fields. Building the instance reads ImageJ Prefs
 * while the Regulator is locked and fills per-platform arrays of chosen devices and their names.
 * calculateMultiplexSize then reads each chosen device's memory limits to size the GPU buffers.
 * The setters refuse changes while the Regulator is locked, so settings are edited only between
 * runs, and shutdown drops the arrays and the instance so the next getInstance reads Prefs again.
 */
package org.drasalio.plus.ef;

import ij.Prefs;

import java.io.IOException;

import org.drasalio.plus.DrasaLioPlusSingleton;
import org.drasalio.plus.DeviceCheck;
import org.drasalio.plus.Regulator;
import org.drasalio.plus.Utilities;
import org.jocl.CL;
import org.jocl.cl_device_id;

public class EllipsoidFactorSettings implements DrasaLioPlusSingleton {

	/**
	 * Indexed [platform][device], but each row holds only the chosen devices, packed to the front,
	 * so a column index need not match the device's index in DeviceCheck's full list.
	 */
	private static cl_device_id[][] devices;
	/**
	 * Parallel to devices: deviceNames[p][i] names devices[p][i].
	 */
	private static String[][] deviceNames;

	static final int DEFAULT_MULTIPLEX_SIZE = 32;// multiplex 32 seed points
													// per pass

	static final int WORK_GROUP_SIZE = 32;
	static final int INITIALISED_THREADS_PER_DEVICE = 2;
	/**
	 * Number of queues per device; calculateMultiplexSize divides both global memory and the
	 * shared buffer total by it.
	 */
	private static int THREADS_PER_DEVICE = INITIALISED_THREADS_PER_DEVICE;

	static final int STACK_SURFACE_SKIP_RATIO = 1;
	/**
	 * Static and not final, so setMaxIterations changes it for every instance and the value
	 * outlives shutdown.
	 */
	static int MAX_ITERATIONS = 25;

	/**
	 * volatile lets the unlocked null test in getInstance see a fully built instance.
	 */
	private static volatile EllipsoidFactorSettings instance;

	public static EllipsoidFactorSettings getInstance() {
		// A device name mismatch leaves devices null, so that instance is dropped here.
		if (devices == null) {
			instance = null;
		}
		if (instance == null) {
			synchronized (EllipsoidFactorSettings.class) {
				// Tested again under the lock so that two threads passing the first test build
				// only one instance.
				if (instance == null) {
					System.out
							.println("Instantiating a new EllipsoidFactorSettings instance");
					instance = new EllipsoidFactorSettings();
				} else {
					System.out
							.println("Reusing existing EllipsoidFactorSettings instance");
				}
			}
		}

		return instance;
	}

	/**
	 * Never builds an instance, so it returns null before the first getInstance and after
	 * shutdown.
	 */
	public static EllipsoidFactorSettings getActiveInstance() {
		return instance;
	}

	// Seed point search spacing
	private int RIDGE_POINT_SPACING = 64;
	private int GRID_POINT_SPACING = 8;
	private int SKELETON_POINT_SPACING = 8;

	/**
	 * A device name mismatch is printed and clears the device arrays, so the next getInstance()
	 * reads Prefs again.
	 */
	private EllipsoidFactorSettings() {
		try {
			initialize();
		} catch (IOException e) {
			// There was an unresolvable conflict in the device list.
			e.printStackTrace();
			devices = null;
			deviceNames = null;
		}
	}

	/**
	 * Holds the Regulator lock for the whole read, so the setters and a second initialise fail
	 * meanwhile; both the normal end and the name-mismatch throw unlock it.
	 */
	private static void initialize() throws IOException {

		if (Regulator.getInstance().isLocked())
			throw new IllegalStateException(
					"Cannot initialise Ellipsoid Factor Settings while Regulator is locked");

		Regulator.getInstance().lock();

		cl_device_id[][] allDevices = DeviceCheck.getAllDeviceIds();
		String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);

		// On the compliant-devices paths these row-less arrays are replaced outright; only the
		// per-device Prefs path fills them row by row.
		devices = new cl_device_id[allDevices.length][];

		deviceNames = new String[allDeviceNames.length][];

		// Ensure that our platforms, devices and their names match.

		if (Prefs.get("DrasaLio.useDevice[0:0]", null) == null
				&& Prefs.get("DrasaLio.useAllDevices", null) == null) {
			System.out
					.println("No DrasaLio plus settings found in Prefs, using all compliant devices");
			devices = DeviceCheck.getCompliantDevices(allDevices);
			deviceNames = DeviceCheck.getDeviceNames(devices);

		} else {
			System.out.println("Prefs have been set");
			if (Prefs.get("DrasaLio.useAllDevices", false)) {
				System.out.println("Prefs set to use all devices");
				devices = DeviceCheck.getCompliantDevices(allDevices);
				deviceNames = DeviceCheck.getDeviceNames(devices);
			} else {
				// First pass counts the chosen devices on each platform to size its row; e.g.
				// Prefs true for 0:0 and 0:2 out of three devices gives row 0 a length of 2.
				for (int p = 0; p < allDevices.length; p++) {
					int nDevices = 0;
					for (int d = 0; d < allDevices[p].length; d++) {
						if (Prefs.get("DrasaLio.useDevice[" + p + ":" + d + "]",
								false)) {
							nDevices++;
						}
					}
					devices[p] = new cl_device_id[nDevices];
					deviceNames[p] = new String[nDevices];
				}

				// Second pass packs the chosen devices into their rows, with i counting only
				// chosen ones. It also checks that the saved name still matches the name reported
				// now, so a change in GPU order or hardware is caught.
				for (int p = 0; p < allDevices.length; p++) {
					int i = 0;
					for (int d = 0; d < allDevices[p].length; d++) {
						if (Prefs.get("DrasaLio.useDevice[" + p + ":" + d + "]",
								false)) {
							String devName = Prefs.get("DrasaLio.deviceName[" + p
									+ ":" + d + "]", "device name not set");
							System.out.println("Prefs say to use device " + p
									+ ":" + d + " " + devName);
							devices[p][i] = allDevices[p][d];
							if (devName.equals(allDeviceNames[p][d])) {
								deviceNames[p][i] = allDeviceNames[p][d];
							} else {
								// Unlocks before throwing, because the constructor's catch only
								// clears the arrays and does not unlock.
								Regulator.getInstance().unlock();
								throw new IOException(
										"Device list inconsistency detected. Check GPUs.");
							}
							i++;
						}
					}
				}
			}
		}

		Regulator.getInstance().unlock();
	}

	@Override
	public void shutdown() {
		System.out.println("Shutting down EllipsoidFactorSettings instance");

		if (instance == null) {
			return; // not initialised, do nothing
		}

		// Help GC by nullifying device id and name arrays
		if (devices != null) {
			for (cl_device_id[] devs : devices) {
				for (cl_device_id dev : devs) {
					dev = null;
				}
				devs = null;
			}
		}
		devices = null;

		if (deviceNames != null) {
			for (String[] names : deviceNames) {
				for (String name : names) {
					name = null;
				}
				names = null;
			}
		}
		deviceNames = null;

		// Kill singleton instance reference
		instance = null;
	}

	cl_device_id[][] getDevices() {
		// clone copies only the outer array, so its rows are still shared with the static field.
		return devices.clone();
	}

	String[][] getDeviceNames() {
		return deviceNames.clone();
	}

	/**
	 * Starts at 32 and halves until every buffer fits the tightest limit of all devices. It
	 * returns 32, 16, ..., 1, and throws an IOException when not even one channel fits.
	 */
	public int calculateMultiplexSize(int w, int h, int d, int nSeedPoints)
			throws IOException {

		// Starting at the type limits lets the loop keep the smallest value over all devices, and
		// the single-buffer limit never goes above Integer.MAX_VALUE.
		long maxMemAllocSize = Integer.MAX_VALUE;
		long maxGlobalMemSize = Long.MAX_VALUE;

		for (cl_device_id[] devs : devices) {
			for (cl_device_id dev : devs) {
				maxMemAllocSize = Math.min(maxMemAllocSize, Utilities.getLong(
						dev, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE));
				maxGlobalMemSize = Math.min(maxGlobalMemSize, Utilities
						.getLong(dev, CL.CL_DEVICE_GLOBAL_MEM_SIZE));
			}
		}
		// Global memory is shared between the queues running on each device
		maxGlobalMemSize /= THREADS_PER_DEVICE;
		System.out.println("Maximum CL buffer size available is "
				+ maxMemAllocSize
				+ " B and maximum total buffer size available per device queue is "
				+ maxGlobalMemSize + " B");

		// Is the image pixel buffer too big for one GPU?
		long inputPixelSize = (long) w * h * d;
		// The pixel count is compared with a byte limit, because the pixel buffer takes one byte
		// per voxel, as its use in fixedBufferSize below shows; each axis is also capped at
		// 0x7fff.
		if (inputPixelSize > maxMemAllocSize || w > 0x7fff || h > 0x7fff
				|| d > 0x7fff) {
			throw new IOException(
					"Image is too big. Total number of pixels must not exceed "
							+ maxMemAllocSize
							+ " and each dimension cannot be longer than "
							+ 0x7fff + " pixels.");
		}

		// Is the image ID buffer too big for one GPU?
		long ellipsoidIDSize = (long) Utilities.smallestMultipleToFit(
				WORK_GROUP_SIZE, w * h * d) * 4;
		// The ID buffer holds 4 bytes per voxel, with the voxel count first rounded by
		// smallestMultipleToFit against the work group size.
		if (ellipsoidIDSize > maxMemAllocSize) {
			throw new IOException("Ellipsoid ID image size of "
					+ ellipsoidIDSize
					+ " B will exceed this device's maximum buffer size of "
					+ maxMemAllocSize + " B");
		}

		// Counts the voxels on the stack's six faces without counting an edge twice; e.g. w = h =
		// d = 10 gives 200 + 160 + 128 = 488.
		int nStackSurfacePoints = 2 * w * h + 2 * w * (d - 2) + 2 * (h - 2)
				* (d - 2);

		// Derived from the surface count; every hash-table-sized array in the per-channel total
		// below scales with it.
		long hashTableSize = Utilities.smallestPowerTwo(nStackSurfacePoints);

		// Is the hash table too big for one GPU?
		if (hashTableSize * 32 > maxMemAllocSize) {
			throw new IOException(
					"Collision table exceeds maximum device buffer size");
		}

		// Calculate buffer memory requirements for the roughly 'per channel'
		// array data
		long channelBufferSize = 0;
		// cStack_Px_IDs:
		channelBufferSize += hashTableSize * 8;
		// cStack_Px_Xs
		channelBufferSize += hashTableSize * 32;
		// cStack_Px_Ys
		channelBufferSize += hashTableSize * 32;
		// cStack_Px_Zs
		channelBufferSize += hashTableSize * 8;
		// Fixed per-channel amounts that do not depend on the image.
		channelBufferSize += 352;
		channelBufferSize += 352;
		channelBufferSize += 16;
		channelBufferSize += 32;

		// Calculate buffer memory requirements for the shared whole-device
		// arrays
		long fixedBufferSize = 0;
		// imagePixels
		fixedBufferSize += inputPixelSize;
		// Buffers that depend on seeds and surface points are counted once per device and then
		// split across the device's queues, like the pixel and ID buffers.
		fixedBufferSize += (long) nSeedPoints * 32;
		fixedBufferSize += (long) nStackSurfacePoints * 8;
		fixedBufferSize += (long) nSeedPoints * 5 * 32;
		// ellipsoidIDs
		fixedBufferSize += ellipsoidIDSize;

		fixedBufferSize /= THREADS_PER_DEVICE;

		System.out.println("For this job each channel needs " + channelBufferSize
				+ " B and shared buffers of " + fixedBufferSize + " B");

		// Halve the multiplex size until the buffers fit in device memory
		int divisor = 1;
		// Example: with 10 MB per channel, 100 MB shared and a 300 MB limit, 32 channels need 420
		// MB and 16 need 260 MB, so 16 is returned, provided that 16 channels of 32-byte table
		// entries also fit one allocation.
		while (((DEFAULT_MULTIPLEX_SIZE / divisor) * channelBufferSize + fixedBufferSize
				) > maxGlobalMemSize
				|| (DEFAULT_MULTIPLEX_SIZE / divisor) * hashTableSize * 32 > maxMemAllocSize) {
			divisor *= 2;
			// Past a divisor of 32 the size would fall to 0, so the method throws instead.
			if (divisor > DEFAULT_MULTIPLEX_SIZE)
				throw new IOException("Shared buffers of " + fixedBufferSize
						+ " B and one channel of " + channelBufferSize
						+ " B exceed the memory of " + maxGlobalMemSize
						+ " B per device queue");
		}

		return DEFAULT_MULTIPLEX_SIZE / divisor;
	}

	public int getNumberOfThreadsToUse() {
		return THREADS_PER_DEVICE;
	}

	public int getGridPointSpacing() {
		return Math.max(GRID_POINT_SPACING, 0);
	}

	public int getSkeletonPointSpacing() {
		return Math.max(SKELETON_POINT_SPACING, 0);
	}

	public int getDistanceRidgePointSpacing() {
		return Math.max(RIDGE_POINT_SPACING, 0);
	}

	public int getMaxIterations() {
		return Math.max(MAX_ITERATIONS, 1);
	}

	/**
	 * Negative spacing is clamped to 0, which SeedPointMaker takes as "skip this source".
	 */
	public void setGridSpacing(int gridPointSpacing) {

		checkLock();

		gridPointSpacing = Math.max(gridPointSpacing, 0);

		GRID_POINT_SPACING = gridPointSpacing;
	}

	public void setSkeletonPointSpacing(int skeletonPointSpacing) {

		checkLock();

		skeletonPointSpacing = Math.max(skeletonPointSpacing, 0);

		SKELETON_POINT_SPACING = skeletonPointSpacing;
	}

	public void setRidgePointSpacing(int ridgePointSpacing) {

		checkLock();

		ridgePointSpacing = Math.max(ridgePointSpacing, 0);

		RIDGE_POINT_SPACING = ridgePointSpacing;
	}

	public void setMaxIterations(int maxIterations) {
		checkLock();

		// Clamped so at least one iteration is always run.
		maxIterations = Math.max(maxIterations, 1);

		MAX_ITERATIONS = maxIterations;
	}

	private void checkLock() {
		// Only the lock is checked, so any holder of the Regulator lock, including initialize,
		// blocks every setter.
		if (Regulator.getInstance().isLocked())
			throw new IllegalStateException(
					"Can't change settings while a plugin is running");
	}

}
