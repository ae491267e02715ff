/*
 * Lazily builds a singleton that holds, per OpenCL platform, the devices the user enabled in
 * preferences and their names, exposed through static getters; it also keeps tuning parameters
 * that are clamped to lower bounds. The constructor asks OpenClDeviceChecker for every device and
 * name. It keeps each entry whose useDevice[platform:entry] preference is true and checks that
 * entry's saved deviceName preference against the detected name. If preferences are not configured
 * or a name differs, the device and name arrays are set to null, and getInstance then rebuilds on
 * its next call. release clears the arrays and the instance.
 */
package org.drasalio.plus;

import java.io.IOException;

import org.jocl.cl_device_id;

class DeviceRegistry implements Releasable{

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile DeviceRegistry instance;
    private static cl_device_id[][] devices;
    private static String[][] deviceNames;
    private static int unusedCount = 2;
    private static int stableIterations = 100;
    private static int minIterations = 512;
    private static int seedCount = 512;
    private static double sampleScale = Math.sqrt(3);
    private static double stabilityTolerance = 0.001;

    static DeviceRegistry getInstance() {

        // A failed construction leaves instance set but devices null; clearing instance here
        // forces a new construction attempt.
        if (instance == null || devices == null) {
            // initialise
            instance = null;
        }
        if (instance == null) {
            synchronized (DeviceRegistry.class) {
                if (instance == null) {
                    instance = new DeviceRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the current instance, possibly null, without triggering construction.
     */
    static DeviceRegistry getExistingInstance() {
        return instance;
    }

    private DeviceRegistry() {

        try {
            cl_device_id[][] allDevices = OpenClDeviceChecker.getDevices();
            String[][] allDeviceNames = OpenClDeviceChecker.getDeviceNames(allDevices);

            // loop through `all` devices to build registry
            // first find out how many need including
            // TODO Array not elegant

            devices = new cl_device_id[allDevices.length][];
            deviceNames = new String[allDeviceNames.length][];

            // Two passes are needed because Java arrays are fixed size: the first counts enabled
            // devices per platform, the second fills them in.
            if (OpenClSupport.isDeviceUseConfigured()) {

                System.out.println("Prefs have been set");

                // set size of device/name array
                for (int platform = 0; platform < allDevices.length; platform++) {
                    int deviceCount = 0;
                    for (int entry = 0; entry < allDevices[platform].length; entry++) {
                        boolean useDevice = Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
                                "useDevice[" + platform + ":" + entry + "]", false);
                        if (useDevice) {
                            deviceCount++;
                        }
                    }

                    // Example: a platform with 3 devices where only entries 0 and 2 are enabled
                    // gets arrays of length 2.
                    devices[platform] = new cl_device_id[deviceCount];
                    deviceNames[platform] = new String[deviceCount];
                }

                // set actual entries to include
                for (int platform = 0; platform < allDevices.length; platform++) {
                    // Packs enabled devices densely, so registry index and detected entry index
                    // can differ.
                    int destinationIndex = 0;
                    for (int entry = 0; entry < allDevices[platform].length; entry++) {

                        boolean useDevice = Regulator.getPrefService().getBoolean(DeviceCheckPlugin.class,
                                "useDevice[" + platform + ":" + entry + "]", false);

                        if (useDevice) {

                            String savedName = Regulator.getPrefService().get(DeviceCheckPlugin.class,
                                    "deviceName[" + platform + ":" + entry + "]", "device name not set");

                            // Only continue adding if name matches
                            System.out.println("Using device " + platform + ":" + entry + " " + savedName);
                            // Stored before the name check; on a mismatch the IOException below
                            // discards both arrays anyway.
                            devices[platform][destinationIndex] = allDevices[platform][entry];
                            if (savedName.equals(allDeviceNames[platform][entry])) {
                                deviceNames[platform][destinationIndex] = allDeviceNames[platform][entry];
                                destinationIndex++;
                            } else {
                                // Caught below, where both arrays are set to null.
                                throw new IOException("Device list inconsistency detected. Check GPUs.");
                            }
                        }
                    }
                }
            } else {
                System.out.println("No devices selected for use. Run Check GPUs and try again.");
                devices = null;
                deviceNames = null;
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            devices = null;
            deviceNames = null;
        }
    }

    @Override
    public final void release() {

        if (instance == null) {
            return;
        }

        if (devices != null) {
            for (cl_device_id[] deviceList: devices) {
                for (cl_device_id ignored : deviceList) {
                    // do nothing
                }
            }
        }
        // With devices and instance null, the next getInstance call constructs a new registry.
        devices = null;
        if (deviceNames != null) {
            for (String[] deviceNameList: deviceNames) {
                for (String ignored : deviceNameList) {
                    // do nothing
                }
            }
        }
        deviceNames = null;
        instance = null;
    }

    /**
     * clone copies only the outer array, so the per-platform inner arrays are shared with the
     * registry. If construction failed, devices is null and this throws NullPointerException.
     */
    static cl_device_id[][] getDevices() {
        return devices.clone();
    }

    static String[][] getDeviceNames() {
        return deviceNames.clone();
    }

    /**
     * Getters and setters both clamp, so values stay at or above the floor. Example:
     * setMinIterations(3) stores 10, and getStableIterations never returns less than 1.
     */
    static int getStableIterations() {
        return Math.max(stableIterations, 1);
    }

    static int getMinIterations(){
            return Math.max(minIterations,10);
    }

    static int getSeedCount(){
            return Math.max(seedCount,1);
    }

    /**
     * The sample scale has a floor of 0.1 and the stability tolerance a floor of 1e-12.
     */
    static double getSampleScale(){
            return Math.max(sampleScale,1e-01);
    }

    static double getStabilityTolerance(){
            return Math.max(stabilityTolerance,1e-12);
    }

    static void setStableIterations(int i){
            stableIterations = Math.max(i,1);
    }

    static void setMinIterations(int i){
            minIterations = Math.max(i,10);
    }

    static void setSeedCount(int i){
            seedCount = Math.max(i,1);
    }

    static void setSampleScale(double d){
            sampleScale = Math.max(d,1e-01);
    }

    static void setStabilityTolerance(double d){
            stabilityTolerance = Math.max(d,1e-12);
    }
}
