/*
 * Holds the set of OpenCL devices the user selected per platform, read from ImageJ preferences and
 * matched against the live device list, plus the spacing and iteration settings used by the
 * ellipsoid search. getInstance creates the object under a class lock. Its constructor runs
 * initialize, which holds the Regulator lock while it reads the device lists.
 * calculateChannelCount then works out how many parallel channels fit the smallest device's
 * memory, so it needs initialize to have left devices non-null. shutdown clears the static state
 * so that the next getInstance builds a fresh instance.
 */
package org.drasalio.plus;

import ij.Prefs;

import java.io.IOException;

import org.jocl.CL;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;

public class EllipsoidFactorSettings implements DrasaLioPlusSingleton
{

    /**
     * Indexed as [platform][selected device], with deviceNames parallel to it; both are null after
     * a failed or empty selection.
     */
    private static cl_device_id[][] devices;
    private static String[][] deviceNames;
    /**
     * Divides each device's global memory and the shared buffers between this many queues.
     */
    private static int THREADS_PER_DEVICE = 2;
    static int MAX_ITERATIONS = 25;
    private static volatile EllipsoidFactorSettings instance;
    int ridgeSpacing = 8*8;
    int gridSpacing = 8;
    int skeletonSpacing = 8;

    /**
     * Double-checked creation on the volatile instance; because a null devices also forces a
     * rebuild, each call after a failed setup retries initialize.
     */
    static EllipsoidFactorSettings getInstance()
    {
        if (instance == null || devices == null) {
            synchronized (EllipsoidFactorSettings.class) {
                if (instance == null || devices == null) {
                    System.out.println("Instantiating a new EllipsoidFactorSettings instance");
                    instance = new EllipsoidFactorSettings();
                } else {
                    System.out.println("Reusing existing EllipsoidFactorSettings instance");
                }
            }
        }
        return instance;
    }

    public static EllipsoidFactorSettings getActiveInstance()
    {
        return instance;
    }

    /**
     * Only IOException is caught and turned into null device arrays; the IllegalStateException
     * from a held Regulator propagates to the caller.
     */
    private EllipsoidFactorSettings()
    {
        try {
            initialize();
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            devices = null;
            deviceNames = null;
        }
    }

    /**
     * Throws if the Regulator is already held. Otherwise it makes two passes over the same
     * preference keys: the first counts the selected devices per platform to size each row, and
     * the second fills the rows in order.
     */
    private static void initialize() throws IOException
    {
        if (!Regulator.tryLock()) {
            throw new IllegalStateException("Cannot initialise Ellipsoid Factor Settings while Regulator is locked");
        }
        try {
            cl_device_id[][] allDevices;
            allDevices = DeviceCheck.getAllDeviceIds();
            String[][] allDeviceNames = DeviceCheck.getDeviceNames(allDevices);
            devices = new cl_device_id[allDevices.length][];
            deviceNames = new String[allDeviceNames.length][];
            if (Utilities.isDeviceSelected()) {
                System.out.println("Prefs have been set");
                for (int plat = 0; plat < allDevices.length; plat++) {
                    int deviceCount = 0;
                    for (int dev = 0; dev < allDevices[plat].length; dev++) {
                        boolean isDeviceSelected = Prefs.get("DrasaLio.useDevice[" + plat + ":" + dev + "]", false);
                        if (isDeviceSelected) {
                            deviceCount++;
                        }
                    }
                    // A platform with no selected devices gets an empty row, not null, so later
                    // loops over devices still work.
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
                            // The stored name must equal the live name at the same index; a
                            // mismatch means the device order changed since selection, and the
                            // constructor turns the IOException into null arrays.
                            if (!storedName.equals(allDeviceNames[plat][dev])) {
                                throw new IOException("Device list inconsistency detected. Check GPUs.");
                            }
                            deviceNames[plat][deviceCount] = allDeviceNames[plat][dev];
                            deviceCount++;
                        }

                    }

                }
            } else {
                System.out.println("No devices selected for use. Run Check GPUs and try again.");
                devices = null;
                deviceNames = null;
            }
        } finally {
            // Runs on every exit path, including the IOException above, so the lock is never left
            // held.
            Regulator.unlock();
        }
    }

    @Override
    public void shutdown()
    {
        System.out.println("Shutting down " + getClass().getSimpleName() + " instance");
        if (instance == null) {
            return;
        }
        if (devices != null) {
            for (cl_device_id[] platform : devices) {
                for (cl_device_id device : platform) {
                }
            }
        }
        devices = null;
        if (deviceNames != null) {
            for (String[] platform : deviceNames) {
                for (String device : platform) {
                }

            }
        }
        deviceNames = null;
        instance = null;
    }

    /**
     * clone copies only the outer array, so the inner per-platform arrays are shared with this
     * class; it throws NullPointerException when no devices are set.
     */
    static cl_device_id[][] getDevices()
    {
        return devices.clone();
    }

    static String[][] getDeviceNames()
    {
        return deviceNames.clone();
    }

    /**
     * Uses the smallest allocation limit and smallest global memory across all selected devices,
     * then returns 32, 16, 8, 4, 2 or 1: the largest count whose buffers fit. Throws IOException
     * when even one channel does not fit.
     */
    static int calculateChannelCount(int width, int height, int depth, int ellipsoidCount) throws IOException
    {
        long maxBufferSize = Integer.MAX_VALUE;
        long maxTotalBuffer = Long.MAX_VALUE;
        for (cl_device_id[] platform : devices) {
            for (cl_device_id device : platform) {
                maxBufferSize = Math.min(maxBufferSize, Utilities.getLong(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE));
                maxTotalBuffer = Math.min(maxTotalBuffer, Utilities.getLong(device, CL.CL_DEVICE_GLOBAL_MEM_SIZE));
            }
        }
        // Example: a device with 8 GiB of global memory gives 4 GiB per queue with 2 threads per
        // device.
        long totalSharedBuffer = maxTotalBuffer / THREADS_PER_DEVICE;

        System.out.println("Maximum CL buffer size available is " + maxBufferSize +
                " B and maximum total buffer size available per device queue is " + totalSharedBuffer + "");

        // Each dimension is also capped at Short.MAX_VALUE (32767).
        if ((long) width * height * depth > maxBufferSize || width > Short.MAX_VALUE || height > Short.MAX_VALUE || depth > Short.MAX_VALUE) {
            throw new IOException("Image is too big. Total number of pixels must not exceed " + maxBufferSize + " and each dimension cannot be longer than " + Short.MAX_VALUE + " pixels.");
        }

        // Sizeof.cl_uchar4 is 4 bytes per element of the padded voxel count.
        long ellipsoidIdImageSize = (long) Utilities.smallestMultipleToFit(4 * 8, width * height * depth) * Sizeof.cl_uchar4;
        if (ellipsoidIdImageSize > maxBufferSize) {
            throw new IOException("Ellipsoid ID image size of " + ellipsoidIdImageSize + " B will exceed this device's maximum buffer size of " + maxBufferSize + "");
        }

        long collisionTableSize, sharedBuffer, channelBuffer;

        // Counts the surface voxels face by face without double counting. For example, 10x10x10
        // gives 200 + 160 + 128 = 488, which equals 1000 minus the 8x8x8 interior.
        int numberOfBorderPoints = width * height * 2 + width * (depth - 2) * 2 + (height - 2) * (depth - 2) * 2;
        collisionTableSize = Utilities.smallestPowerTwo(numberOfBorderPoints);

        if (collisionTableSize * 4 * 8 > maxBufferSize) {
            throw new IOException("Collision table exceeds maximum device buffer size");
        }

        /* bytes needed by each channel */
        channelBuffer = 0;
        // Per channel, the memory is two 8-byte tables and two 32-byte tables, each with
        // collisionTableSize slots, plus a few fixed small buffers.
        channelBuffer += collisionTableSize * Sizeof.cl_long;
        channelBuffer += collisionTableSize * 32;
        channelBuffer += collisionTableSize * 32;
        channelBuffer += collisionTableSize * Sizeof.cl_long;
        channelBuffer += 11 * 32;
        channelBuffer += 11 * 32;
        channelBuffer += Sizeof.cl_int4;
        channelBuffer += 32;

        /* bytes of the buffers shared between channels */
        sharedBuffer = 0;
        sharedBuffer += width * height * depth * Sizeof.cl_uchar;
        sharedBuffer += (long) ellipsoidCount * 32;
        sharedBuffer += (long) numberOfBorderPoints * 8;
        sharedBuffer += (long) ellipsoidCount * 5 * 32;
        sharedBuffer += ellipsoidIdImageSize;

        /* scale the shared buffers to fit this many threads per device */
        sharedBuffer /= THREADS_PER_DEVICE;

        System.out.println("For this job each channel needs " + channelBuffer + " B and shared buffers of " + sharedBuffer + "");
        int divisor = 1;
        // divisor stays a power of two, so 32 / divisor is exact. For example, with 100 MB per
        // channel, 200 MB shared and 2 GB per queue, 32 channels need 3.4 GB and fail, while 16
        // channels need 1.8 GB and fit, so the method returns 16.
        while (32 / divisor * channelBuffer + sharedBuffer > totalSharedBuffer ||
                32 / divisor * collisionTableSize * 4 * 8 > maxBufferSize) {
            divisor *= 2;
            // Reaching 64 means a single channel still does not fit.
            if (divisor > 32) {
                throw new IOException("Shared buffers of " + sharedBuffer + " B exceed the memory of " + totalSharedBuffer + " B per device queue");
            }
        }
        return 32 / divisor;

    }

    static int getThreadsPerDevice()
    {
        return THREADS_PER_DEVICE;
    }

    /**
     * Negative spacings are clamped to 0.
     */
    final int getGridSpacing()
    {
        return Math.max(gridSpacing, 0);
    }

    final int getSkeletonSpacing()
    {
        return Math.max(skeletonSpacing, 0);
    }

    final int getRidgeSpacing()
    {
        return Math.max(ridgeSpacing, 0);
    }

    /**
     * Always at least one iteration, even when MAX_ITERATIONS is set to 0 or below.
     */
    static int getMaxIterations()
    {
        return Math.max(MAX_ITERATIONS, 1);
    }

    /**
     * Throws IllegalStateException while the Regulator reports locked, which includes the time
     * initialize holds it.
     */
    static void checkNotLocked()
    {
        if (Regulator.isLocked()) {
            throw new IllegalStateException("Can't change settings while a plugin is running");
        }
    }
}
