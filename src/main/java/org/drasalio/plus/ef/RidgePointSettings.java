/*
 * Chooses one OpenCL device and its platform for the RidgePoint code and keeps them in static
 * fields, which the package-level getters expose. getInstance builds the single instance lazily,
 * and its constructor runs initialize. initialize holds the Regulator lock while it checks the
 * device selection saved in ImageJ Prefs against the devices DeviceCheck reports. Of the selected
 * devices, it keeps the one with the largest maximum allocation size. shutdown clears the stored
 * selection, so the next getInstance call selects again.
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

public class RidgePointSettings implements DrasaLioPlusSingleton {
    private static cl_device_id device;
    private static cl_platform_id platform;
    private static String deviceName;

    private static volatile RidgePointSettings instance;

    private RidgePointSettings(){
        try{
            initialize();
        } catch (IOException e){
            // An IOException from a device name mismatch is swallowed and leaves device null; the
            // IllegalStateException for a locked Regulator is not caught here and reaches the
            // caller.
            return;
        }
    }

    static RidgePointSettings getInstance() {
        // A null device means the last selection failed or was cleared, so the instance is dropped
        // and rebuilt, retrying the selection on each call until one succeeds.
        if (device == null) instance = null;

        if (instance == null) {
            synchronized (RidgePointSettings.class) {
                if (instance == null) {
                    System.out.println("Instantiating a new RidgePointSettings instance");
                    instance = new RidgePointSettings();
                } else {
                    System.out.println("Reusing existing RidgePointSettings instance");
                }

            }
        }

        return instance;
    }

    /**
     * Returns the current instance without creating one, so the result can be null.
     */
    public static RidgePointSettings getActiveInstance() {
        return instance;
    }

    static cl_device_id getDevice(){
        return device;
    }

    static String getDeviceName(){
        return deviceName;
    }

    static cl_platform_id getPlatform(){
        return platform;
    }

    private static void initialize() throws IOException {
        if(Regulator.getInstance().isLocked()) {
            throw new IllegalStateException("Cannot initialise RidgePoint Settings while Regulator is locked");
        }
        // The lock is released before the normal return of either branch and before the mismatch
        // IOException.
        Regulator.getInstance().lock();
        cl_device_id [][] deviceids = DeviceCheck.getAllDeviceIds();
        String [][] devicenames = DeviceCheck.getDeviceNames(deviceids);

        cl_device_id [][] useids = new cl_device_id [deviceids.length][];
        String [][] usenames = new String [devicenames.length][];

        // Only the key for platform 0, device 0 is checked to tell whether a selection was ever
        // saved; if it is absent, control goes to the else branch.
        if(Prefs.get("DrasaLio.useDevice[0:0]", null) != null){
            System.out.println("Prefs have been set");
            //-------Find out how many devices were selected-------
            for(int i = 0; i < deviceids.length; i++){
                // First pass: counts the selected devices per platform so each row of useids and
                // usenames can be sized exactly.
                int count = 0;
                for(int j = 0; j < deviceids[i].length; j++){
                    if(Prefs.get("DrasaLio.useDevice["+i+":"+j+"]", false)) count++;
                }
                useids[i] = new cl_device_id[count];
                usenames[i] = new String [count];
            }

            //-------Get selected devices-------
            for(int i = 0; i < deviceids.length; i++){
                // Second pass: fills the rows in the same order, with count as the next free slot
                // in row i.
                int count = 0;
                for(int j = 0; j < deviceids[i].length; j++){
                    if(Prefs.get("DrasaLio.useDevice["+i+":"+j+"]", false)){
                        String name = Prefs.get("DrasaLio.deviceName["+i+":"+j+"]", "device name not set");
                        System.out.println("Prefs say to use device " + i + ":" + j + " " + name);
                        useids[i][count] = deviceids[i][j];
                        // A stored name that differs from the name DeviceCheck reports at the same
                        // index aborts the whole selection.
                        if(name.equals(devicenames[i][j])){ //this should always be true unless hardware changed since prefs were set
                            usenames[i][count] = devicenames[i][j];
                            count++;
                        } else {
                            Regulator.getInstance().unlock();
                            throw new IOException("Device list inconsistency detected. Check GPUs.");
                        }
                    }
                }
            }

            //------Find device with the largest maximum allocation size------
            long max_memsize = 0;
            long size = 0;
            // Keeps the selected device with the largest max allocation size, and the strict
            // comparison keeps the first one found on a tie; for example, 0:1 at 4 GiB and 1:0 at
            // 2 GiB gives device 0:1 on platform 0.
            for(int i = 0; i < useids.length; i++){
                int l = useids[i].length;
                for(int j = 0; j < l; j++){
                    size = getMemSize(useids[i][j]);
                    if(size > max_memsize){
                        max_memsize = size;
                        device = useids[i][j];
                        deviceName = usenames[i][j];
                        // platform is the DeviceCheck platform at the same row index i as the
                        // chosen device.
                        platform = DeviceCheck.getPlatformIds()[i];
                    }
                }
            }
            Regulator.getInstance().unlock();

        } else {
            System.out.println("No devices selected for use. Run Check GPUs and try again.");
            // platform keeps its previous value here; only device and deviceName are cleared.
            device = null;
            deviceName = null;
            Regulator.getInstance().unlock();
        }
    }

    private static long getMemSize(cl_device_id device){
        long bytes [] = new long [1];
        // The size is written into the one-element array, whose first slot is returned.
        CL.clGetDeviceInfo(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE, Sizeof.cl_long, Pointer.to(bytes), null);
        return bytes[0];
    }

    @Override
    public void shutdown() {
        System.out.println("Shutting down RidgePointSettings instance");
        // Clearing the static device also makes the next getInstance call select again.
        if (instance == null) return;
        device = null;
        deviceName = null;
        platform = null;

        instance = null;
    }
}
