package org.drasalio.plus;

import ij.Prefs;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class RidgePointSettings implements DrasaLioPlusSingleton {
	// For singleton design pattern - only one instance of this class should
	// ever exist. Retrieve the active instance using static getter method
	private static volatile RidgePointSettings instance = null;

	// Store the selected device, its platform and its name
	private static cl_device_id device;
	private static cl_platform_id platform;
	private static String deviceName;

	//GETTERS
	static RidgePointSettings getInstance() {
		// if unchanged or no device is stored
		if (instance == null || device == null) {
			// if getInstance() is called from another thread, the new thread must wait while someone else
			// (presumably this thread) is using the synchronized stuff.
			synchronized (RidgePointSettings.class) {
				// if still unchanged after a thread got the lock
				if (instance == null || device == null) {
					System.out.println("Instantiating a " +
							"new RidgePointSettings instance");
					instance = new RidgePointSettings();
				}
				else {
					System.out.println("Reusing existing " +
							"RidgePointSettings instance");
				}
			}
		}
		return instance;
	}

	// In case someone else needs to retrieve/copy information about the instance
	public static RidgePointSettings getActiveInstance() {
		return instance;
	}

	// Get the stored device
	static cl_device_id getDevice() {
		return device;
	}

	// Get the stored device name
	static String getDeviceName() { return deviceName; }

	// Get the stored platform
	static cl_platform_id getPlatform() {
		return platform;
	}

	private RidgePointSettings() {
		try {
			initialize();
		} catch (IOException e) {
			// The device list changed; the device stays unset and getInstance reads it again
			System.out.println(e.getMessage());
		}
	}

	private static void initialize() throws IOException {

/*
 * Check all devices available and save them to cl_device_id [][] devices if selected
 */
		// Don't allow initialization if contents are being shut down or initialised
		if (!Regulator.tryLock()) {
			throw new IllegalStateException(
					"Cannot initialise RidgePoint Settings while Regulator is locked");
		}
		try {
			// Determine how many and which compute devices are available
			cl_device_id[][] allDevices = DeviceCheck.getAllDeviceIds();
			String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);

			// Initialise lists to store information for devices selected for use
			// Set the buffer array sizes based on number of available devices
			cl_device_id[][] devices = new cl_device_id[allDevices.length][];
			String[][] deviceNames = new String[allDeviceNames.length][];

			// If preferences for DrasaLio.useDevice[ a : b ] have been set (true or false),
			// keep that information
			if (Utilities.isDeviceSelected()) {
				System.out.println("Prefs have been set");

				// Set the number of devices selected for each platform, and the
				// buffer array sizes accordingly
				for (int i = 0; i < allDevices.length; i++) { // for each platform
					int nSelected = 0; // init the number of devices on platform i
					// For counting the devices on platform i that are selected based on prefs
					for (int j = 0; j < allDevices[i].length; j++) { // for each device
						boolean selected = Prefs.get("DrasaLio.useDevice[" + i + ":" + j + "]", false);// true if selected
						if (selected) nSelected++; // incr. device count if selected
					}
					devices[i] = new cl_device_id[nSelected]; // array of all devices on platform
					deviceNames[i] = new String[nSelected];
				}

				// Use the buffer arrays to store the relevant information about the devices
				// that were selected to be used for calculations based on preferences
				for (int i = 0; i < allDevices.length; i++) { // for each platform
					int k = 0;	// counter for selected device index on platform i
					for (int j = 0; j < allDevices[i].length; j++) { // for each device
						boolean selected = Prefs.get("DrasaLio.useDevice[" + i + ":" + j + "]", false);
						if (selected) {
							String deviceName = Prefs.get("DrasaLio.deviceName[" + i
									+ ":" + j + "]", "device name not set");
							System.out.println("Prefs say to use device " + i + ":" + j + " " + deviceName);
							devices[i][k] = allDevices[i][j];
							// Verify that list of all devices matches device names saved by preferences
							if (!deviceName.equals(allDeviceNames[i][j])) {
								throw new IOException("Device list inconsistency detected. Check GPUs.");
							}
							else {
								deviceNames[i][k] = allDeviceNames[i][j];
							}
							k++; // incr. the device count for current platform
						}
					}
				}
				// Loop through the selected devices to find the device with the
				// largest maximum memory allocation size
				// Also save the corresponding platform
				long maxMemSize = 0l;
				for (int i = 0; i < devices.length; i++) {
					for (int j = 0, length = devices[i].length; j < length; j ++) {
						long memSize = getMemSize(devices[i][j]);
						if (memSize > maxMemSize) {
							maxMemSize = memSize;
							device = devices[i][j];
							deviceName = deviceNames[i][j];
							platform = DeviceCheck.getPlatformIds()[i];
						}
					}
				}
				return;
			}

			// If there is no preference string saved, alert the user
			else {
				System.out.println("No devices selected for use. Run Check GPUs and try again.");
				device = null;
				deviceName = null;
			}
		} finally {
			Regulator.unlock();
		}
	}

	// Maximum size of a single memory allocation on the device
	private static long getMemSize(cl_device_id device) {
		long[] memSize = new long[1];
		CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE,
		                   Sizeof.cl_long, Pointer.to(memSize), null);
		return memSize[0];
	}
	
	@Override
	public void shutdown() {

		System.out.println("Shutting down " +
				this.getClass().getSimpleName() + " instance");

		if (instance == null) {
			// Must be already cleared
			return;
		}

		// "Release" the resources by de-referencing
		device = null;
		deviceName = null;
		platform = null;
		instance = null; // now clear minty fresh on the next call to getInstance
	}
}
