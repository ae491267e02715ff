/*
 * Picks one OpenCL device for local thickness work and holds it, with its platform and name, in
 * static fields, next to three static switches for thickness, separation and maps. getInstance
 * builds the singleton, whose constructor runs initialize. initialize reads per-device selection
 * flags from ImageJ Prefs, checks each stored name against the current device list, and keeps the
 * selected device reporting the largest maximum allocation size. shutdown clears the device fields
 * and the instance, so the next getInstance starts over. Initialization needs the Regulator lock,
 * which it always releases in a finally block.
 */
package org.drasalio.plus;

import ij.Prefs;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class LocalThicknessSettings implements DrasaLioPlusSingleton
{

    private static cl_device_id device;
    private static cl_platform_id platform;
    private static String deviceName;
    private static boolean doThickness = true;
    private static boolean doSeparation = false;
    private static boolean doMaps = true;
    private static volatile LocalThicknessSettings instance;

    static LocalThicknessSettings getInstance()
    {
        // Double-checked locking on the volatile instance; a null device also forces a new
        // instance, so an empty or failed selection is retried on every call.
        if (instance == null || device == null) {
            synchronized (LocalThicknessSettings.class) {
                if (instance == null || device == null) {
                    System.out.println("Instantiating a new LocalThicknessSettings instance");
                    instance = new LocalThicknessSettings();
                } else {
                    System.out.println("Reusing existing LocalThicknessSettings instance");
                }
            }
        }
        return instance;
    }

    public static LocalThicknessSettings getActiveInstance()
    {
        return instance;
    }

    private LocalThicknessSettings()
    {
        try {
            initialize();
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
    }

    static cl_device_id getDevice()
    {
        return device;
    }

    static String getDeviceName()
    {
        return deviceName;
    }

    static cl_platform_id getPlatform()
    {
        return platform;
    }

    private static void initialize() throws IOException
    {
        // This exception is not an IOException, so the constructor does not catch it and it
        // propagates out of getInstance.
        if (!Regulator.tryLock()) {
            throw new IllegalStateException("Cannot initialise LocalThicknessSettings while Regulator is locked");
        }
        try {
            cl_device_id[][] allDevices;
            allDevices = DeviceCheck.getAllDeviceIds();
            String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);
            cl_device_id[][] devices;
            String[][] deviceNames;
            devices = new cl_device_id[allDevices.length][];
            deviceNames = new String[allDeviceNames.length][];
            if (Utilities.isDeviceSelected()) {
                System.out.println("Prefs have been set");
                // A first pass counts the selected devices per platform so each row is sized
                // exactly; flags true, false, true on platform 0 give a row of length 2.
                for (int plat = 0; plat < allDevices.length; plat++) {
                    int deviceCount = 0;
                    for (int dev = 0; dev < allDevices[plat].length; dev++) {
                        boolean isDeviceSelected = Prefs.get("DrasaLio.useDevice[" + plat + ":" + dev + "]", false);
                        if (isDeviceSelected) {
                            deviceCount++;
                        }
                    }
                    devices[plat] = new cl_device_id[deviceCount];
                    deviceNames[plat] = new String[deviceCount];
                }
                for (int plat = 0; plat < allDevices.length; plat++) {
                    int deviceCount = 0;
                    for (int dev = 0; dev < allDevices[plat].length; dev++) {
                        boolean isDeviceSelected = Prefs.get("DrasaLio.useDevice[" + plat + ":" + dev + "]", false);
                        if (isDeviceSelected) {
                            String storedName = Prefs.get("DrasaLio.deviceName[" + plat + ":" + dev + "]", "device name not set");
                            System.out.println("Prefs say to use device " + plat + ":" + dev + " " + storedName);
                            devices[plat][deviceCount] = allDevices[plat][dev];
                            // The stored name is compared with the current name at the same
                            // plat:dev position, so a changed or reordered device list throws
                            // instead of silently using another device.
                            if (!storedName.equals(allDeviceNames[plat][dev])) {
                                throw new IOException("Device list inconsistency detected. Check GPUs.");
                            }
                            deviceNames[plat][deviceCount] = allDeviceNames[plat][dev];
                            deviceCount++;
                        }

                    }

                }


                // Keeps the selected device with the greatest CL_DEVICE_MAX_MEM_ALLOC_SIZE; the
                // strict comparison keeps the earliest device on ties, and if every size is zero
                // no device is set.
                long allocSize, maxAllocSize = 0;
                for (int plat = 0; plat < devices.length; plat++) {
                    for (int dev = 0; dev < devices[plat].length; dev++) {
                        allocSize = getMemSize(devices[plat][dev]);
                        if (allocSize > maxAllocSize) {
                            maxAllocSize = allocSize;
                            device = devices[plat][dev];
                            deviceName = deviceNames[plat][dev];
                            // The platform is looked up by the same row index, which relies on
                            // DeviceCheck returning platforms in the same order as the device
                            // rows.
                            platform = DeviceCheck.getPlatformIds()[plat];
                        }

                    }
                }
            } else {
                System.out.println("No devices selected for use. Run Check GPUs and try again.");
                device = null;
                deviceName = null;

            }
        } finally {
            Regulator.unlock();
        }
    }

    static boolean isDoThickness()
    {
        return doThickness;
    }

    static boolean isDoSeparation()
    {
        return doSeparation;
    }

    static boolean isDoMaps()
    {
        return doMaps;
    }

    /**
     * These flags are plain static fields shared by every caller, with no synchronization.
     */
    static void setDoThickness(boolean doThickness)
    {
        LocalThicknessSettings.doThickness = doThickness;
    }

    static void setDoSeparation(boolean doSeparation)
    {
        LocalThicknessSettings.doSeparation = doSeparation;
    }

    static void setDoMaps(boolean doMaps)
    {
        LocalThicknessSettings.doMaps = doMaps;
    }

    private static long getMemSize(cl_device_id device)
    {
        long[] allocSize = new long[1];
        // Reads one cl_long into a one-element array through a JOCL Pointer; the value is a size
        // in bytes.
        CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE, Sizeof.cl_long, Pointer.to(allocSize), null);
        return allocSize[0];
    }

    @Override
    public void shutdown()
    {
        System.out.println("Shutting down " + getClass().getSimpleName() + " instance");
        // Clearing device below makes the next getInstance build and initialize a fresh instance.
        if (instance == null) {
            return;
        }
        device = null;
        deviceName = null;
        platform = null;
        instance = null;
    }
}
