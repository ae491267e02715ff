/*
 * Holds the process-wide fitting settings and the table of OpenCL devices selected in ImageJ
 * Prefs, and sizes job channels against device memory. getInstance builds the singleton lazily.
 * Construction sets default spacings, then reads the device table through initialize, which holds
 * the Regulator lock while it reads. While the device table is null, getInstance discards the
 * instance and builds a new one, reading Prefs again. The plugin writes spacings and
 * MAX_ITERATIONS directly, guarding each write with assertNotLocked, and shutdown clears the table
 * so the next getInstance rebuilds it.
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
	 * devices[p][k] is the k-th selected device of platform p, and deviceNames has the same shape.
	 */
	private static cl_device_id[][] devices;
	private static String[][] deviceNames;
	
	/**
	 * Divides each device's global memory, and the shared buffer size, between queues in
	 * calculateChannels.
	 */
	private static int THREADS_PER_DEVICE = 2;
	
	/**
	 * Written directly by the plugin; getMaxIterations clamps it to at least 1.
	 */
	static int
			MAX_ITERATIONS = 25;
	private static volatile EllipsoidFactorSettings instance;
	int
			gridSpacing,
			ridgeSpacing,
			skeletonSpacing;
	
	/**
	 * Whenever the device table is null, the instance is dropped and rebuilt, so after a failed
	 * device read each call constructs again.
	 */
	static EllipsoidFactorSettings getInstance() {
		if(instance == null || devices == null) {
			instance = null;
			
			synchronized(EllipsoidFactorSettings.class) {
				if(instance == null) {
					System.out.println("Instantiating a new EllipsoidFactorSettings instance");
					
					instance = new EllipsoidFactorSettings();
				} else {
					System.out.println("Reusing existing EllipsoidFactorSettings instance");
				}
			}
		}
		
		return instance;
	}
	
	public static EllipsoidFactorSettings getActiveInstance() {
		return instance;
	}
	
	private EllipsoidFactorSettings() {
		ridgeSpacing = 64;
		skeletonSpacing = 8;
		gridSpacing = 8;
		
		try {
			// An IOException leaves only the default spacings set and no device table, so the next
			// getInstance builds again.
			EllipsoidFactorSettings.initialize();
		} catch(IOException ex) {
			System.out.println(ex.getMessage());
			devices = null;
			deviceNames = null;
			return;
		}
	}
	
	/**
	 * The lock check throws an unchecked exception that the constructor does not catch, so it
	 * passes out through getInstance.
	 */
	private static void initialize() throws IOException {
		// initialize holds the Regulator while reading devices and releases it in finally, whether it
		// returns or throws.
		if(Regulator.getInstance().isLocked())
			throw new IllegalStateException("Cannot initialise Ellipsoid Factor Settings while Regulator is locked");
		
		Regulator.getInstance().lock();
		
		try {
			cl_device_id[][] allDevices = DeviceCheck.getAllDeviceIds();
			String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);
		
			devices = new cl_device_id[allDevices.length][];
			deviceNames = new String[allDeviceNames.length][];
			boolean usePrefsAreSet = false;
		
			// The useDevice[0:0] key is taken as the sign that a device selection was saved;
			// without it the table stays null.
			if(Prefs.get("DrasaLio.useDevice[0:0]", null) == null) {
				System.out.println("No devices selected for use. Run Check GPUs and try again.");
			
				devices = null;
				deviceNames = null;
			} else {
				usePrefsAreSet = true;
				System.out.println("Prefs have been set");
			}
		
			if(usePrefsAreSet) {
				// Two passes run over the platforms: the first counts selected devices to size
				// each row, and the second fills the rows. A platform whose devices 0 and 2 are
				// selected gets a row of length 2 holding them in that order.
				for(int platformIndex = 0; platformIndex < allDevices.length; platformIndex++) {
					int deviceCount = 0;
				
					for(int deviceIndex = 0; deviceIndex < allDevices[platformIndex].length; deviceIndex++) {
						if(Prefs.get("DrasaLio.useDevice[" + platformIndex + ":" + deviceIndex + "]", false)) {
							deviceCount++;
						}
					}
				
					devices[platformIndex] = new cl_device_id[deviceCount];
					deviceNames[platformIndex] = new String[deviceCount];
				}
			
				for(int platformIndex = 0; platformIndex < allDevices.length; platformIndex++) {
					int selectedDeviceIndex = 0;
				
					for(int deviceIndex = 0; deviceIndex < allDevices[platformIndex].length; deviceIndex++) {
						if(Prefs.get("DrasaLio.useDevice[" + platformIndex + ":" + deviceIndex + "]", false)) {
							String savedName = Prefs.get("DrasaLio.deviceName[" + platformIndex + ":" + deviceIndex + "]", "device name not set");
						
							System.out.println("Prefs say to use device " + platformIndex + ":" + deviceIndex + " " + savedName);
						
							devices[platformIndex][selectedDeviceIndex] = allDevices[platformIndex][deviceIndex];
						
							// A saved name that differs from the current name at the same index
							// throws an IOException, which the constructor catches by clearing
							// both tables.
							if(!savedName.equals(allDeviceNames[platformIndex][deviceIndex])) {
								throw new IOException("Device list inconsistency detected. Check GPUs.");
							}
						
							deviceNames[platformIndex][selectedDeviceIndex] = allDeviceNames[platformIndex][deviceIndex];
							selectedDeviceIndex++;
						}
					}
				}
			}
		} finally {
			Regulator.getInstance().unlock();
		}
	}
	
	/**
	 * Returns early if there is no instance. Otherwise it nulls the devices, the names and the
	 * instance, so the next getInstance reads the devices again.
	 */
	@Override
	public void shutdown() {
		System.out.println("Shutting down EllipsoidFactorSettings instance");
		
		if(instance == null)
			return;
		
		if(devices != null)
			for(cl_device_id[] platformDevices : devices) {
				for(cl_device_id d : platformDevices) {
				}
			}
		
		devices = null;
		
		if(deviceNames != null)
			for(String[] names : deviceNames) {
				for(String s : names) {
				}
			}
		
		deviceNames = null;
		
		instance = null;
	}
	
	
	/**
	 * Array clone is shallow: the outer array is new, but the platform rows are shared with the
	 * table.
	 */
	static cl_device_id[][] getDevices() {
		return devices.clone();
	}
	
	static String[][] getDeviceNames() {
		return deviceNames.clone();
	}
	
	/**
	 * Takes the smallest allocation and global memory limits over all selected devices, so the
	 * weakest device bounds every job. Returns 32, 16, 8, 4, 2 or 1.
	 */
	static int calculateChannels(int xs, int ys, int zs, int nSeedPoints) throws IOException {

		long maxSingleBufferSize = Integer.MAX_VALUE,
				maxTotalBufferSize = Long.MAX_VALUE;
		
		
		for(cl_device_id[] platformDevices : devices) {
			for(cl_device_id d : platformDevices) {
				maxSingleBufferSize = Math.min(maxSingleBufferSize, Utilities.getLong(d, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE));
				maxTotalBufferSize = Math.min(maxTotalBufferSize, Utilities.getLong(d, CL.CL_DEVICE_GLOBAL_MEM_SIZE));
			}
		}
		
		
		// Divide by THREADS_PER_DEVICE
		long perDeviceMax = maxTotalBufferSize/THREADS_PER_DEVICE;
		System.out.println("Maximum CL buffer size available is " + maxSingleBufferSize + " B and maximum total buffer size available per device queue is " + perDeviceMax + " B");
		
		
		// The voxel count is computed in long to avoid int overflow; each dimension is also capped
		// at Short.MAX_VALUE (32767).
		long maxPixels = (long) xs*ys*zs;
		
		
		if(maxPixels > maxSingleBufferSize || xs > Short.MAX_VALUE || ys > Short.MAX_VALUE || zs > Short.MAX_VALUE) {
			throw new IOException("Image is too big. Total number of pixels must not exceed " + maxSingleBufferSize + " and each dimension cannot be longer than " + Short.MAX_VALUE + " pixels.");
		}

		long idImageBufferSize = ((long) Integer.BYTES*Utilities.smallestMultipleToFit(32, xs*ys*zs));
		
		if(idImageBufferSize > maxSingleBufferSize)
			throw new IOException("Ellipsoid ID image size of " + idImageBufferSize + " B will exceed this device's maximum buffer size of " + maxSingleBufferSize + " B");
		
		// Counts voxels on the six faces of the box without counting edges twice. For a 10x10x10
		// image this is 200+160+128 = 488, which equals 1000 minus the 8³ = 512 interior voxels.
		int surfaceArea = (xs*ys*2) + (xs*(zs - 2)*2) + ((ys - 2)*(zs - 2)*2);
		
		long collisionTableLength = Utilities.smallestPowerTwo(surfaceArea);
		
		if(collisionTableLength*32L > maxSingleBufferSize)
			throw new IOException("Collision table exceeds maximum device buffer size");
		
		// Buffers needed by each job channel
		long maxBufferMemoryAllocationPerJob = 0l + collisionTableLength*8L;
		// Together with the line above, a channel needs 80 bytes per collision table entry, plus
		// 90 doubles and 32 bytes, 752 bytes in all.
		maxBufferMemoryAllocationPerJob += collisionTableLength*32L;
		maxBufferMemoryAllocationPerJob += collisionTableLength*32L;
		maxBufferMemoryAllocationPerJob += collisionTableLength*8L;
		maxBufferMemoryAllocationPerJob += Double.BYTES*44;
		maxBufferMemoryAllocationPerJob += Double.BYTES*44;
		maxBufferMemoryAllocationPerJob += Double.BYTES*2;
		maxBufferMemoryAllocationPerJob += 32;
		
		
		// One byte per voxel, 32 and 160 bytes per seed, 8 bytes per surface voxel, plus the ID
		// image buffer.
		final long sharedBufferSize = maxPixels
				+ ((long) nSeedPoints*32)
				+ ((long) surfaceArea*8)
				+ ((long) nSeedPoints*5*32)
				+ idImageBufferSize;
		
		long threadMemoryQuota = sharedBufferSize/THREADS_PER_DEVICE;
		
		System.out.println("For this job each channel needs " + maxBufferMemoryAllocationPerJob + " B and shared buffers of " + threadMemoryQuota + " B");
		
		// For example, with 1 MB per channel, a 10 MB quota and 30 MB per queue, 32 channels need
		// 42 MB, which is too much, while 16 channels need 26 MB, so 16 is returned.
		int maxChannels = 32;
		
		int reductionFactor = 1;
		
		// Halve the channel count until the channels fit into device memory; if not even one channel
		// fits, no channel count does.
		while((maxChannels/reductionFactor) * maxBufferMemoryAllocationPerJob + threadMemoryQuota > perDeviceMax || (maxChannels/reductionFactor) * collisionTableLength * 32L > maxSingleBufferSize) {
			if(reductionFactor == maxChannels)
				throw new IOException("Shared buffers of " + threadMemoryQuota + " B and " + maxBufferMemoryAllocationPerJob + " B per channel exceed the memory of " + perDeviceMax + " B per device queue");
			reductionFactor *= 2;
		}
		
		return maxChannels/reductionFactor;
	}
	
	static int getThreadsPerDevice() {
		return THREADS_PER_DEVICE;
	}
	
	/**
	 * Negative stored spacings read as 0, which the dialog shows as an unchecked seed type.
	 */
	final int getGridSpacing() {
		return Math.max(gridSpacing, 0);
	}
	
	final int getSkeletonSpacing() {
		return Math.max(skeletonSpacing, 0);
	}
	
	final int getRidgeSpacing() {
		return Math.max(ridgeSpacing, 0);
	}
	
	
	static int getMaxIterations() {
		return Math.max(MAX_ITERATIONS, 1);
	}
	
	static void assertNotLocked() {
		if(Regulator.getInstance().isLocked())
			throw new IllegalStateException("Can't change settings while a plugin is running");
	}
}
