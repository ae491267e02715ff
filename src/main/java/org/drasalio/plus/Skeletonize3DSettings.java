package org.drasalio.plus;

import ij.Prefs;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class Skeletonize3DSettings implements DrasaLioPlusSingleton {
	private static cl_device_id device;
	private static cl_platform_id platform;
	private static String deviceName;
	private static volatile Skeletonize3DSettings instance;

	/**
	 * This singleton holds info about the user-selected OpenCL Skeletonize3D device.
	 */
	static Skeletonize3DSettings getInstance() {
		if (instance == null || device == null) {

			// synchronized means that only one thread can execute the code within
			// at a time
			synchronized (Skeletonize3DSettings.class) {

				// Note that the instance refernce must evaluated once more, in case it
				// was instantiated from another thread between the initial null check
				// and the lock; settings left without a device are read again
				if (instance == null || device == null) {
					System.out.println("Instantiating a new Skeletonize3DSettings instance");
					instance = new Skeletonize3DSettings();
				}
				else {
					System.out.println("Reusing existing Skeletonize3DSettings instance");
				}
			}
		}

		return instance;
	}

	/**
	 * Return the currently instantiated instance of Skeletonize3DSettings.
	 * This is useful for shutdown hooks, since it will not instantiate a new
	 * instance of the singleton if it does not exist.
	 * @return An instance of Skeletonize3DSettings, or null
	 */
	public static Skeletonize3DSettings getActiveInstance() {
		return instance;
	}

	private Skeletonize3DSettings() {
		try {
			initialize();
		}
		catch (final IOException e) {
			// the device list changed; the settings stay unset until read again
			System.out.println(e.getMessage());
		}
	}

	static cl_device_id getDevice() {
		return device;
	}

	static String getDeviceName() {
		return deviceName;
	}

	static cl_platform_id getPlatform() {
		return platform;
	}

	private static void initialize() throws IOException {
		if (!Regulator.tryLock()) {
			throw new IllegalStateException(
				"Cannot initialise Skeletonize3D Settings while Regulator is locked");
		}
		try {
			final cl_device_id[][] allDeviceIds = DeviceCheck.getAllDeviceIds();
			final String[][] deviceNameArray = DeviceCheck.getDeviceNames(allDeviceIds);
			cl_device_id[][] selectedDeviceIds = new cl_device_id[allDeviceIds.length][];
			String selectedDeviceNames[][] = new String[deviceNameArray.length][];
			String prefsString;

			if (!Utilities.isDeviceSelected() && Prefs.get(
				"DrasaLio.useAllDevices", null) == null)
			{
				// Nothing has been set yet, use all compliant devices
				System.out.println("No DrasaLio plus settings found in Prefs, using all compliant devices");
				selectedDeviceIds = DeviceCheck.getCompliantDevices(allDeviceIds);
				selectedDeviceNames = DeviceCheck.getDeviceNames(selectedDeviceIds);
			}
			else {
				// the Prefs have been set, retrieve the selected devices
				// and set in the device variables
				System.out.println("Prefs have been set");
				if (Prefs.get("DrasaLio.useAllDevices", false)) {
					System.out.println("Prefs set to use all devices");
					selectedDeviceIds = DeviceCheck.getCompliantDevices(allDeviceIds);
					selectedDeviceNames = DeviceCheck.getDeviceNames(selectedDeviceIds);
				}
				else {
					// check which devices have been selected
					int deviceCount;
					for (int p = 0; p < allDeviceIds.length; p++) {
						deviceCount = 0;
						for (int q = 0; q < allDeviceIds[p].length; q++) {
							prefsString = "DrasaLio.useDevice[" + p + ":" + q + "]";
							if (Prefs.get(prefsString, false)) {
								deviceCount += 1;
							}
						}
						selectedDeviceIds[p] = new cl_device_id[deviceCount];
						selectedDeviceNames[p] = new String[deviceCount];
					}

					for (int p = 0; p < allDeviceIds.length; p++) {
						deviceCount = 0;
						for (int q = 0; q < allDeviceIds[p].length; q++) {
							prefsString = "DrasaLio.useDevice[" + p + ":" + q + "]";
							if (Prefs.get(prefsString, false)) {
								final String prefsName = "DrasaLio.deviceName[" + p + ":" + q + "]";
								final String name = Prefs.get(prefsName, "device name not set");
								System.out.println("Prefs say to use device " + p + ":" + q + " " + name);
								selectedDeviceIds[p][deviceCount] = allDeviceIds[p][q];
								// check the saved device name is the same as the current name
								// if it is not, there have been changes to the devices
								if (name.equals(deviceNameArray[p][q])) {
									selectedDeviceNames[p][deviceCount] = deviceNameArray[p][q];
									deviceCount += 1;
								}
								else {
									// throw an exception if they do not match - this
									// makes this singleton fail
									throw new IOException(
										"Device list inconsistency detected. Check GPUs.");
								}
							}
						}
					}
				}
			}

			// loop through the platforms and devices and select the one with the
			// largest maximum memory allocation
			long maxMem = 0;
			long currentMem;
			for (int p = 0; p < selectedDeviceIds.length; p++) {
				for (int q = 0, n = selectedDeviceIds[p].length; q < n; q++) {
					currentMem = getMemSize(selectedDeviceIds[p][q]);
					if (currentMem > maxMem) {
						maxMem = currentMem;
						device = selectedDeviceIds[p][q];
						deviceName = selectedDeviceNames[p][q];
						platform = DeviceCheck.getPlatformIds()[p];
					}
				}
			}
		}
		finally {
			Regulator.unlock();
		}
	}

	private static long getMemSize(final cl_device_id device) {

		// Create a buffer of the appropriate size
		final long[] memSize = new long[1];
		CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE, Sizeof.cl_long,
			Pointer.to(memSize), null);
		return memSize[0];
	}

	@Override
	public void shutdown() {
		final String className = this.getClass().getSimpleName();
		System.out.println("Shutting down " + className + " instance");
		if (instance == null) return;
		device = null;
		deviceName = null;
		platform = null;
		instance = null;
	}
}
