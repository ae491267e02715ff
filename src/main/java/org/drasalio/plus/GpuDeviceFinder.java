/*
 * Picks one OpenCL device and its platform and keeps them in static fields that the static getters
 * read. getInstance runs the private constructor, which takes the devices ticked in preferences
 * or, with no preferences, all compliant devices. It keeps the one with the largest maximum
 * allocation. While the chosen device is null, getInstance drops the instance and builds it again,
 * so a failed pick is retried on the next call; release clears the fields to force that rebuild.
 */
package org.drasalio.plus;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/**
 * A singleton instance that provides a reference of a cl_device_id of the most
 * suitable device for payload.
 */

class GpuDeviceFinder implements Releasable
{
	private static cl_device_id device;
	private static cl_platform_id platform;

	private static String deviceName;

	//Singleton design pattern, lazy initialisation
	private static volatile GpuDeviceFinder instance;
	static GpuDeviceFinder getInstance()
	{
		if (device == null) instance = null;
		if (instance == null) {
			synchronized (GpuDeviceFinder.class) {
				if (instance == null) instance = new GpuDeviceFinder();
			}
		}
		return instance;
	}

	static GpuDeviceFinder getExistingInstance(){
		return instance;
	}

	private GpuDeviceFinder()
	{
		try {
			cl_device_id[][] availableDevices = OpenClDeviceChecker.getDevices();
			String[][] deviceNames = OpenClDeviceChecker.getDeviceNames(availableDevices);
			cl_device_id[][] selectedDevices = new cl_device_id[availableDevices.length][];
			String[][] selectedDevNames = new String[deviceNames.length][];
			if (OpenClSupport.isDeviceUseConfigured()) {
				System.out.println("Prefs have been set");
				// The first pass only counts the ticked entries per platform, so each row of
				// selectedDevices can be sized exactly. The second pass fills the rows in the same
				// order.
				for (int i = 0; i < availableDevices.length; i++) {
					int counter = 0;
					for (int j = 0; j < availableDevices[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class, "useDevice["+i+":"+j+"]", false)) {
							counter = counter + 1;
						}
					}
					selectedDevices[i] = new cl_device_id[counter];
					selectedDevNames[i] = new String[counter];
				}
				for (int i = 0; i < availableDevices.length; i++) {
					int counter = 0;
					for (int j = 0; j < availableDevices[i].length; j++) {
						if (Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class, "useDevice["+i+":"+j+"]", false)) {
							String savedName = Regulator.getPrefService().get(DeviceCheckPlugin.class, "deviceName["+i+":"+j+"]", "device name not set");
							System.out.println("Using device " + i + ":" + j + " " + savedName);
							selectedDevices[i][counter] = availableDevices[i][j];
							// A stored name that differs from the current name at the same index
							// means the device list changed after preferences were saved. The
							// IOException is caught below before any device is assigned, so the
							// device stays null.
							if (!savedName.equals(deviceNames[i][j])) throw new IOException("Device list inconsistency detected. Check GPUs.");
							selectedDevNames[i][counter] = deviceNames[i][j];
							counter = counter + 1;
						}
					}
				}
			} else {
				System.out.println("No DrasaLio plus settings found in Prefs, using all compliant devices");
				availableDevices = OpenClDeviceChecker.filterCompliantDevices(availableDevices);
				// Names are read again from the filtered array so that index j still matches
				// between devices and names.
				deviceNames = OpenClDeviceChecker.getDeviceNames(availableDevices);
				selectedDevices = availableDevices;
				selectedDevNames = deviceNames;
			}

			//Select the device with the largest maximum memory allocation
			long maximumAlloc = 0;
			for (int i = 0; i < selectedDevices.length; i++) {
				for (int j = 0; j < selectedDevices[i].length; j++) {
					cl_device_id id = selectedDevices[i][j];
					long[] allocSize = new long[1];
					CL.clGetDeviceInfo(id, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE, Sizeof.cl_ulong, Pointer.to(allocSize), null);
					// The comparison is strict, so on a tie the earlier device wins: 2 GiB, 4 GiB,
					// 4 GiB keeps the first 4 GiB device. A device reporting zero is never chosen.
					// Row i is taken as platform i of getPlatforms().
					if (allocSize[0] > maximumAlloc) {
						maximumAlloc = allocSize[0];
						device = selectedDevices[i][j];
						deviceName = selectedDevNames[i][j];
						platform = OpenClDeviceChecker.getPlatforms()[i];
					}
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	static cl_device_id getDevice()
	{
		return GpuDeviceFinder.device;
	}

	static String getDeviceName(){
		return GpuDeviceFinder.deviceName;
	}

	static cl_platform_id getPlatform()
	{
		return GpuDeviceFinder.platform;
	}

	@Override
	public final void release() {
		// Only the static references are cleared; no OpenCL release call is made here.
		if(instance == null) return;
		device = null;
		deviceName = null;
		platform = null;
		instance = null;

	}
}
