/*
 * Chooses, from the OpenCL devices enabled in the stored preferences, the one with the largest
 * maximum allocation size, and keeps it, its name and its platform in static fields. A lazily
 * built singleton does the selection in its constructor; getInstance builds again whenever no
 * device is held, and release clears everything so the next call repeats the selection.
 */
package org.drasalio.plus;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

class FastestGpu implements Releasable {

	private static cl_device_id fastestDevice;
	private static cl_platform_id platform;

	private static String fastestDeviceName;
	
	private static boolean checkPlatform = true;
	
	private static boolean logDevices = false;
	
	private static boolean fallbackAllowed = true;
	
	private static volatile FastestGpu instance;

	/**
	 * A null device discards the old instance first, so the selection is retried; the volatile
	 * field and the lock make sure only one thread builds.
	 */
	static FastestGpu getInstance() {
		if (fastestDevice == null) {
			instance = null;
		}
		if (instance == null) {
			synchronized (FastestGpu.class) {
				if (instance == null) {
					instance = new FastestGpu();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns the current instance, possibly null, without triggering a selection.
	 */
	static FastestGpu peekInstance() {
		return instance;
	}

	private FastestGpu() {
		try {
			cl_device_id[][] allDevices = OpenClDeviceChecker.getDevices();
			String[][] allDeviceNames = OpenClDeviceChecker.getDeviceNames(allDevices);
			cl_device_id[][] devices = new cl_device_id[allDevices.length][];
			String[][] deviceNames = new String[allDeviceNames.length][];
			// Two passes: the first counts enabled devices per platform to size the arrays, the
			// second fills them.
			if (OpenClSupport.isDeviceUseConfigured()) {// device choice has been stored
				// in the preferences
				System.out.println("Prefs have been set");
				for (int i = 0; i < allDevices.length; i++) {
					int countUse = 0;
					for (int j = 0; j < allDevices[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
								"useDevice[" + i + ":" + j + "]", false)) {
							countUse++;
						}
					}
					devices[i] = new cl_device_id[countUse];
					deviceNames[i] = new String[countUse];
				}
				for (int i = 0; i < allDevices.length; i++) {
					int k = 0;
					for (int j = 0; j < allDevices[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
								"useDevice[" + i + ":" + j + "]", false)) {
							String name = Regulator.getPrefService().get(
									DeviceCheckPlugin.class,
									"deviceName[" + i + ":" + j + "]",
									"device name not set");
							System.out.println("Using device " + i + ":" + j
									+ " " + name);
							devices[i][k] = allDevices[i][j];
							// A name that no longer matches the device at that position throws;
							// the catch below prints the message and the selection is skipped,
							// leaving the fields unchanged.
							if (!name.equals(allDeviceNames[i][j])) {
								throw new IOException(
										"Device list inconsistency detected. Check GPUs.");
							}
							deviceNames[i][k] = allDeviceNames[i][j];
							k++;
						}
					}
				}
				// pick the device with the largest maximum allocation size
				long maximumAlloc = 0;
				for (int l = 0; l < devices.length; l++) {
					for (int m = 0; m < devices[l].length; m++) {
						cl_device_id device = devices[l][m];
						final long[] allocSize = new long[1];
						CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE,
								Sizeof.cl_ulong, Pointer.to(allocSize), null);
						// A strict comparison keeps the first device found on ties, in platform
						// then device order.
						if (allocSize[0] > maximumAlloc) {
							maximumAlloc = allocSize[0];
							fastestDevice = devices[l][m];
							fastestDeviceName = deviceNames[l][m];
							// Relies on getPlatforms listing platforms in the same order as
							// getDevices.
							platform = OpenClDeviceChecker.getPlatforms()[l];
						}
					}
				}
			} else {
				System.out.println("No devices selected for use. Run Check GPUs and try again.");
				fastestDevice = null;
				fastestDeviceName = null;
			}
		} catch (final IOException exc) {
			System.out.println(exc.getMessage());
		}
	}

	static cl_device_id getFastestDevice() {
		return fastestDevice;
	}

	static String getFastestDeviceName() {
		return fastestDeviceName;
	}

	static cl_platform_id getPlatform() {
		return platform;
	}
	
	static void setCheckPlatform(boolean choice) {
		checkPlatform = choice;
	}
	
	static void setLogDevices(boolean choice) {
		logDevices = choice;
	}
	
	static void setFallbackAllowed(boolean choice) {
		fallbackAllowed = choice;
	}

	/**
	 * Clears the static selection; a later getInstance repeats it.
	 */
	@Override
	public final void release() {
		if (instance == null) {
			return;
		}
		fastestDevice = null;
		fastestDeviceName = null;
		platform = null;
		instance = null;
	}

}
