package org.drasalio.plus;

import ij.Prefs;

import java.io.IOException;

import org.jocl.cl_device_id;

/* 	Stores the OpenCL devices selected in preferences and the values of
 * 	the static fields shared among the mean intercept length classes
 */

public class MeanInterceptLengthSettings implements DrasaLioPlusSingleton {
	// For singleton design pattern - only one instance of this class should
	// ever exist. Retrieve the active instance using static getter method
	private static volatile MeanInterceptLengthSettings instance = null;

	// Stores arrays of devices and their names as controlled by the preferences
	private static cl_device_id[][] devices;
	private static String[][] deviceNames;

	// Sets the number of threads created to interact with each device
	private static int THREADS_PER_DEVICE = 2;

	// Iteration and line probe settings
	static int STABLE_ITERATIONS = 100;
	static int MIN_ITERATIONS = 512;
	private static int N_LINE_PROBES = 512;
	static double STEP_SIZE = Math.sqrt(3);
	static double STABILITY = 0.001;

		//GETTERS
	static MeanInterceptLengthSettings getInstance() {
		// if unchanged or no devices are stored
		if (instance == null || devices == null) {
			synchronized (MeanInterceptLengthSettings.class) {
				// if still unchanged or no devices are stored
				if (instance == null || devices == null) {
					System.out.println("Instantiating a " +
							"new MeanInterceptLengthSettings instance");
					instance = new MeanInterceptLengthSettings();
				}
				else {
					System.out.println("Reusing existing " +
							"MeanInterceptLengthSettings instance");
				}
			}
		}
		return instance;
	}

	// In case someone else needs to retrieve/copy information about the instance
	public static MeanInterceptLengthSettings getActiveInstance() {
		return instance;
	}

	// Get a copy the devices that were selected in preferences
   //TODO maybe change method name to something like getSelectedDevices() or something?
	static cl_device_id[][] getDevices() {
		return devices.clone();
	}

	// Get a copy the device names that were selected in preferences
	// TODO maybe change method name to something like getSelectedDeviceNames()
	static String[][] getDeviceNames() {
		return deviceNames.clone();
	}

	static int getStableIterations() {
		return Math.max(STABLE_ITERATIONS, 1);
	}

	static int getMinIterations() {
		return Math.max(MIN_ITERATIONS, 10);
	}

	static int getNLineProbes() {
		return Math.max(N_LINE_PROBES, 1);
	}

	static double getStepSize() {
		return Math.max(STEP_SIZE, 0.1);
	}

	static double getStability() {
		return Math.max(STABILITY, 0.0001);
	}

	// SETTERS
	static void setNLineProbes(int i) {
		checkNotLocked();
		N_LINE_PROBES = Math.max(i, 1);
	}

	//Misc other methods
   static void checkNotLocked() {
		if (Regulator.isLocked()) throw new IllegalStateException(
				"Can't change settings while a plugin is running");
	}

   private MeanInterceptLengthSettings() {
	   try {
		   initialize();
	   } catch (IOException e) {
		   // The device lists changed; drop the half-filled lists so that getInstance reads them again
		   System.out.println(e.getMessage());
		   devices = null;
		   deviceNames = null;
	   }
   }

	private static void initialize() throws IOException {

/*
 * Check all devices available and save them to cl_device_id [][] devices if selected
 */
		// Don't allow initialization if contents are being shut down or initialised
		if (!Regulator.tryLock()) {
			throw new IllegalStateException(
					"Cannot initialise MeanInterceptLengthSettings while Regulator is locked");
		}
		try {
			// Determine how many and which compute devices are available
			cl_device_id[][] allDevices = DeviceCheck.getAllDeviceIds();
			String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);

			// Initialise lists to store information for devices selected for use
			// Set the buffer array sizes based on number of available devices
			devices = new cl_device_id[allDevices.length][];
			deviceNames = new String[allDeviceNames.length][];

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
			}

			// If there is no preference string saved, alert the user
			else {
				System.out.println("No devices selected for use. Run Check GPUs and try again.");
				devices = null;
				deviceNames = null;
			}
		} finally {
			// Finished clearing out the old contents and ready to rock
			Regulator.unlock();
		}
	}
	
	@Override
	public void shutdown() {
		System.out.println("Shutting down " + this.getClass().getSimpleName() + " instance");
		if (instance == null) {
			// Must be already cleared
			return;
		}

		// Clear out device lists and names with setting them to null
		// so resources aren't left trying to access garbage
		if (devices != null) {
			for (cl_device_id[] buffer : devices) {
				for (cl_device_id device : buffer) {
					device = null;
				}
			}
		}
		devices = null;

		if (deviceNames != null) {
			for (String[] buffer : deviceNames) {
				for (String name : buffer) {
					name = null;
				}
			}
		}
		deviceNames = null;

      instance = null; // now clear minty fresh on the next call to getInstance
	}
}
