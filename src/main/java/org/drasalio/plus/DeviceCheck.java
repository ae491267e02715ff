/*
 * Enumerates OpenCL platforms and devices through JOCL and reports which devices qualify, using
 * jagged arrays indexed [platform][device] throughout. getAllDeviceIds builds the device table.
 * getCompliance marks each device by first requiring OpenCL C 1.2 or newer, then launching a
 * separate JVM running DeviceCheckChild for that platform and device index. getCompliantDevices
 * filters the table with those flags, and getDeviceNames labels the result. getCompliance holds
 * the Regulator lock while it runs and throws if the lock is taken.
 */
package org.drasalio.plus;

import static org.jocl.CL.CL_DEVICE_NOT_FOUND;
import static org.jocl.CL.CL_DEVICE_OPENCL_C_VERSION;
import static org.jocl.CL.CL_DEVICE_TYPE_ALL;
import static org.jocl.CL.CL_PLATFORM_NAME;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jocl.CL;
import org.jocl.CLException;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class DeviceCheck {


    /**
     * Get device IDs along with number of devices per platform
     */
    public static cl_device_id[][] getAllDeviceIds() {
        // getPlatformIds turns on JOCL exceptions, so every later CL failure here arrives as a
        // CLException.
        cl_platform_id[] platformIds = getPlatformIds();
        int nPlatforms = platformIds.length;
        if (nPlatforms == 0) {
            System.out.println("No OpenCL platforms available on this system");
            return new cl_device_id[0][0];
        }
        String[] platformNames = DeviceCheck.getPlatformNames(platformIds);
        int[] nDevicesPerPlatform = new int[nPlatforms];
        // Number of devices
        for (int i = 0; i < nPlatforms; i++) {
            cl_platform_id platformId = platformIds[i];
            int[] numDevices = new int[1];
            try {
                // Passing zero and a null array only queries the count. If the call throws,
                // numDevices stays 0 and the platform gets an empty row. This happens for
                // CL_DEVICE_NOT_FOUND and, silently, for any other status.
                CL.clGetDeviceIDs(platformId, CL_DEVICE_TYPE_ALL, 0, null, numDevices);
                System.out.println("Found " + numDevices[0] + " device" +
                        (numDevices[0] == 1 ? "" : "s") +
                        " on platform " + i + ": " + platformNames[i]);
            } catch (CLException exception) {
                if (exception.getStatus() == CL_DEVICE_NOT_FOUND) {
                    System.out.println("No devices found on platform " + i + ": " + platformNames[i]);
                }
            }
            nDevicesPerPlatform[i] = numDevices[0];
        }
        // Every row ends up non-null: empty when no devices were counted or when fetching them
        // failed.
        cl_device_id[][] deviceIds = new cl_device_id[nPlatforms][];
        for (int i = 0; i < nPlatforms; i++) {
            int numDevices = nDevicesPerPlatform[i];
            if (numDevices == 0) {
                deviceIds[i] = new cl_device_id[0];
            } else {
                try {
                    cl_device_id[] devices = new cl_device_id[numDevices];
                    CL.clGetDeviceIDs(platformIds[i], CL_DEVICE_TYPE_ALL,
                            numDevices, devices, null);
                    deviceIds[i] = devices;
                } catch (CLException e) {
                    System.out.println("Something went wrong when getting device IDs for platform " +
                            i);
                    deviceIds[i] = new cl_device_id[0];
                }
            }
        }
        return deviceIds;
    }

    /**
     * Checks if devices are compliant with DrasaLio+ requirements
     */
    public static boolean[][] getCompliance(cl_device_id[][] deviceIds) {
        // The lock is taken outside the try, so the finally block only unlocks a lock this call
        // actually acquired.
        if (!Regulator.tryLock()) {
            throw new IllegalStateException("Cannot get device compliance while the Regulator is locked");
        }
        try {
            // Platforms are queried again, so deviceIds must have at least as many rows as there
            // are platforms now, in the same order. Rows for platforms without devices stay null
            // here, and getCompliantDevices never reads them.
            cl_platform_id[] platformIds = getPlatformIds();
            int nPlatforms = platformIds.length;
            boolean[][] compliantDevices = new boolean[nPlatforms][];
            for (int i = 0; i < nPlatforms; i++) {
                int numDevices = deviceIds[i].length;
                if (numDevices == 0) {
                    continue;
                }
                try {
                    compliantDevices[i] = new boolean[numDevices];
                    for (int j = 0; j < numDevices; j++) {
                        System.out.println("Checking capabilities for platform " + i + ": " +
                                Utilities.getString(platformIds[i], CL_PLATFORM_NAME) +
                                ", device " + j + ": " + Utilities.getDeviceName(deviceIds[i][j]));
                        // The version check runs first, so a child process is only started for
                        // devices reporting OpenCL C 1.2 or newer.
                        if (checkCLVersionCompliance(deviceIds[i][j])) {
                            System.out.println("Device version is OK");
                            compliantDevices[i][j] = true;
                            // The child gets indices rather than the device handle, because a
                            // native handle cannot cross into another process.
                            if (runAllChecks(i, j)) {
                                System.out.println("Device code execution is OK");
                                compliantDevices[i][j] = true;
                            } else {
                                System.out.println("Device code execution failed");
                                compliantDevices[i][j] = false;
                            }
                        } else {
                            System.out.println("Device version is too low");
                            compliantDevices[i][j] = false;
                        }
                    }
                } catch (CLException exception) {
                    // After a CLException, the rest of that platform's row stays false, the
                    // default for a new boolean array.
                    System.out.println("Something went wrong when testing compliance");
                }
            }
            return compliantDevices;
        } finally {
            Regulator.unlock();
        }
    }

    /**
     * Returns compliant devices along with number of devices per platform
     */
    public static cl_device_id[][] getCompliantDevices() {
        return getCompliantDevices(getAllDeviceIds());
    }

    /**
     * Counts the compliant devices first, then copies them in their original order, so compliance
     * {true, false, true} gives a two-element row holding devices 0 and 2.
     */
    public static cl_device_id[][] getCompliantDevices(cl_device_id[][] deviceIds) {
        boolean[][] compliance = DeviceCheck.getCompliance(deviceIds);
        int nPlatforms = deviceIds.length;
        cl_device_id[][] compliantDevices = new cl_device_id[nPlatforms][];
        for (int i = 0; i < nPlatforms; i++) {
            int numDevices = deviceIds[i].length;
            if (numDevices == 0) {
                compliantDevices[i] = new cl_device_id[0];
            } else {
                int numCompliantDevices = 0;
                for (int j = 0; j < numDevices; j++) {
                    if (compliance[i][j]) {
                        numCompliantDevices++;
                    }
                }
                cl_device_id[] platformCompliantDevices = new cl_device_id[numCompliantDevices];
                int nextIndex = 0;
                for (int j = 0; j < numDevices; j++) {
                    if (compliance[i][j]) {
                        platformCompliantDevices[nextIndex++] = deviceIds[i][j];
                    }
                }
                compliantDevices[i] = platformCompliantDevices;
            }
        }
        return compliantDevices;
    }

    public static String[] getPlatformNames(cl_platform_id[] platformIds) {
        String[] platformNames = new String[platformIds.length];
        for (int i = 0; i < platformIds.length; i++) {
            platformNames[i] = Utilities.getString(platformIds[i], CL_PLATFORM_NAME);
        }
        return platformNames;
    }

    /**
     * Row shapes match the input, so an empty platform row yields an empty name row.
     */
    public static String[][] getDeviceNames(cl_device_id[][] compliantDevices) {
        int nPlatforms = compliantDevices.length;
        String[][] platformDeviceNames = new String[nPlatforms][];
        for (int i = 0; i < nPlatforms; i++) {
            int nDevices = compliantDevices[i].length;
            if (nDevices == 0) {
                platformDeviceNames[i] = new String[0];
            } else {
                platformDeviceNames[i] = new String[nDevices];
                for (int j = 0; j < nDevices; j++) {
                    platformDeviceNames[i][j] = Utilities.getDeviceName(compliantDevices[i][j]);
                }
            }
        }
        return platformDeviceNames;
    }

    /**
     * Returns platform IDs
     */
    public static cl_platform_id[] getPlatformIds() {
        CL.setExceptionsEnabled(true);
        // Obtain the number of platforms
        int[] numPlatforms = new int[1];
        // Two-call pattern: the first call returns only the count, and the second fills an array
        // of exactly that size.
        CL.clGetPlatformIDs(0, null, numPlatforms);
        // Initialize OpenCL platform array
        cl_platform_id[] platformIds = new cl_platform_id[numPlatforms[0]];
        CL.clGetPlatformIDs(platformIds.length, platformIds, null);
        return platformIds;
    }

    /**
     * Parses device version and returns true if OK
     */
    public static boolean checkCLVersionCompliance(cl_device_id device) {
        String version = Utilities.getString(device, CL_DEVICE_OPENCL_C_VERSION);
        System.out.println("Device has version: " + version);
        // find() matches anywhere in the string. "OpenCL C 1.1" fails, "OpenCL C 1.2" and "OpenCL
        // C 2.0" pass, and text without the pattern is rejected.
        Pattern pattern = Pattern.compile("OpenCL C (\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            if (major < 1 || (major == 1 && minor < 2)) {
                // OpenCL C 1.2 or higher is required
                return false;
            }
        } else {
            return false;
        }
        return true;
    }


    private static boolean runAllChecks(int platform, int device) {
        try {
            // Find the location of the running classes
            File classLocation =
                    new File(DeviceCheckChild.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String path = classLocation.getPath();
            String tst_ticket = BeanCounter.getInstance().getToken();
            String keys = BeanCounter.getInstance().getKeys();
            // Without a stored token or key store, no child is started and the device is marked
            // failed.
            if (tst_ticket == null || keys == null) {
                System.out.println("No token available to run device checks. " +
                        "Get one at https://license-server.example/shop with a no-questions-asked refund guarantee.");
                return false;
            }
            // Launches whatever "java" resolves to through the environment, passing the token and
            // key store as command-line arguments.
            ProcessBuilder processBuilder = new ProcessBuilder("java",
                    "-cp", path, "org.drasalio.plus.DeviceCheckChild", String.valueOf(platform),
                    String.valueOf(device), tst_ticket, keys);

            // The child shares this process's console, so its output appears alongside these
            // messages.
            processBuilder.inheritIO();
            Map<String, String> environment = processBuilder.environment();
            environment.putAll(System.getenv());
            Process child = processBuilder.start();

            // Give the child process 5 seconds to finish
            boolean finished = child.waitFor(5L, TimeUnit.SECONDS);
            if (finished) {
                // The process has already exited, so this returns its exit code at once, and only
                // 0 counts as a pass.
                if (child.waitFor() == 0) {
                    return true;
                }
            } else {
                child.destroy();
                throw new InterruptedException("Waited for child for 5 " + TimeUnit.SECONDS.toString());
            }
        } catch (Exception ex) {
            System.out.println("Something went wrong when running device checks.");
        }
        return false;
    }
}
