/*
 * Picks one OpenCL device and its platform for skeletonization and keeps them in static fields
 * behind a lazily created singleton. getInstance builds the instance once, and its constructor
 * runs initialize. initialize holds the Regulator lock while it reads the ImageJ preferences to
 * get a set of candidate devices, then keeps the candidate with the largest maximum allocation
 * size. The static getters read that choice, and shutdown clears it so that the next getInstance
 * chooses again.
 */
package org.drasalio.plus.ef;

import ij.Prefs;

import java.io.IOException;

import org.drasalio.plus.DrasaLioPlusSingleton;
import org.drasalio.plus.DeviceCheck;
import org.drasalio.plus.Regulator;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class Skeletonize3DSettings implements DrasaLioPlusSingleton {
    /**
     * Set only by initialize and cleared by shutdown. It keeps its earlier value, null at first,
     * when initialize finds no candidate or throws.
     */
    private static cl_device_id device;
    private static cl_platform_id platform;
    private static String deviceName;

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile Skeletonize3DSettings instance;

    static Skeletonize3DSettings getInstance() {
        if (instance == null) {
            synchronized (Skeletonize3DSettings.class) {
                // The second check lets only the first of several racing threads construct. A
                // thread that waited on the lock and then finds an instance prints the reuse
                // message.
                if (instance == null) {
                    System.out.println("Instantiating a new Skeletonize3DSettings instance");
                    // An IllegalStateException from initialize escapes the constructor and leaves
                    // instance null. An IOException from a stale device name is swallowed, so the
                    // instance is stored without a new device.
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
     * Never creates an instance, so it returns null before the first getInstance and after
     * shutdown.
     */
    public static Skeletonize3DSettings getActiveInstance() {
        return instance;
    }

    private Skeletonize3DSettings() {
        try {
            initialize();
        }
        catch (IOException exception) {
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
        // Both exits below release the lock taken next: the stale-name throw and the normal end.
        if (Regulator.getInstance().isLocked()) {
            throw new IllegalStateException("Cannot initialise Skeletonize3D Settings while Regulator is locked");
        }

        Regulator.getInstance().lock();

        cl_device_id[][] allDevices = DeviceCheck.getAllDeviceIds();
        String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);
        // These empty rows are filled only in the explicit-selection branch; the other branches
        // replace both arrays.
        cl_device_id[][] compliantDevices = new cl_device_id[allDevices.length][];
        String[][] compliantDeviceNames = new String[allDeviceNames.length][];

        // Check for no preferences set
        Object useDeviceObj = Prefs.get("DrasaLio.useDevice[0:0]", null);
        // Only these two keys decide whether any preference counts as set. With neither stored,
        // flags for other indices are not consulted.
        Object allDevicesObj = Prefs.get("DrasaLio.useAllDevices", null);

        if (useDeviceObj == null && allDevicesObj == null) {
            System.out.println("No DrasaLio plus settings found in Prefs, using all compliant devices");

            compliantDevices = DeviceCheck.getCompliantDevices(allDevices);
            compliantDeviceNames = DeviceCheck.getDeviceNames(compliantDevices);
        }
        else {
            System.out.println("Prefs have been set");

            // Check for all devices set
            boolean all = Prefs.get("DrasaLio.useAllDevices", false);

            if (all) {
                System.out.println("Prefs set to use all devices");

                compliantDevices = DeviceCheck.getCompliantDevices(allDevices);
                compliantDeviceNames = DeviceCheck.getDeviceNames(compliantDevices);
            }
            else { // Add specified devices if device list has not changed. If change found, need to reselect devices
                // Count number of enabled devices for each platform
                for (int p = 0; p < allDevices.length; p++) {
                    // First pass sizes each row exactly. For example, flags true, false, true on
                    // one platform give a row of length 2.
                    int platform_device_count = 0;

                    for (int i = 0; i < allDevices[p].length; i++) {
                        String pref_id = "DrasaLio.useDevice[" + p + ":" + i + "]";
                        boolean setting = Prefs.get(pref_id, false);

                        if (setting) {
                            platform_device_count++;
                        }
                    }

                    compliantDevices[p] = new cl_device_id[platform_device_count];
                    compliantDeviceNames[p] = new String[platform_device_count];
                }

                // Second pass repeats the same scan, using platform_device_count as the write
                // index. Devices come from the preferences alone, with no compliance check as in
                // the other branches.
                for (int p = 0; p < allDevices.length; p++) {
                    int platform_device_count = 0;

                    for (int i = 0; i < allDevices[p].length; i++) {
                        String pref_id = "DrasaLio.useDevice[" + p + ":" + i + "]";
                        boolean setting = Prefs.get(pref_id, false);

                        if (setting) {
                            String pref_str = "DrasaLio.deviceName[" + p + ":" + i + "]";
                            String device_str = Prefs.get(pref_str, "device name not set");
                            System.out.println("Prefs say to use device " + p + ":" + i + " " + device_str);

                            compliantDevices[p][platform_device_count] = allDevices[p][i];

                            // The stored name must equal the current name at the same
                            // platform:device indices. Any mismatch abandons the whole choice.
                            if (device_str.equals(allDeviceNames[p][i])) {
                                compliantDeviceNames[p][platform_device_count] = allDeviceNames[p][i];
                                platform_device_count++;
                            }
                            else {
                                // Released here because the throw skips the unlock at the end;
                                // device, deviceName and platform keep their earlier values.
                                Regulator.getInstance().unlock();

                                throw new IOException("Device list inconsistency detected. Check GPUs.");
                            }
                        }
                    }
                }
            }
        }

        // Starting at 0 means a device reporting 0 bytes is never picked, and with no candidates
        // the fields stay unchanged.
        long mem_best = 0;

        // Pick the device with the largest maximum allocation size
        for (int p = 0; p < compliantDevices.length; p++) {
            for (int i = 0, length = compliantDevices[p].length; i < length; i++) {
                long mem_new = getMemSize(compliantDevices[p][i]);

                // The strict comparison keeps the first of equal sizes in platform-then-device
                // order. For example, sizes 2, 4, 4 GiB select the second device.
                if (mem_new > mem_best) {
                    mem_best = mem_new;
                    device = compliantDevices[p][i];
                    deviceName = compliantDeviceNames[p][i];
                    // Takes the platform by row index p, so rows of compliantDevices must follow
                    // the order of DeviceCheck.getPlatformIds().
                    platform = DeviceCheck.getPlatformIds()[p];
                }
            }
        }

        Regulator.getInstance().unlock();
    }

    private static long getMemSize(cl_device_id id) {
        long[] mem = new long[1];
        // Reads the largest single allocation the device allows, not its total memory, as one
        // cl_long into mem[0]. The null skips the returned size.
        CL.clGetDeviceInfo(id, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE, Sizeof.cl_long, Pointer.to(mem), null);
        return mem[0];
    }

    @Override
    public void shutdown() {
        System.out.println("Shutting down Skeletonize3DSettings instance");

        // With no instance, the method returns before clearing the static fields; the message
        // prints either way.
        if (instance == null) return;

        device = null;
        deviceName = null;
        platform = null;

        // With instance null, the next getInstance runs initialize again.
        instance = null;
    }
}
