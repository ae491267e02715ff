package org.drasalio.plus;

import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.util.List;

import org.jocl.cl_device_id;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.command.ContextCommand;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.ui.UIService;

/**
 * Lists OpenCL platforms and devices and stores the choice per device in preferences under
 * "deviceName[p:d]" and "useDevice[p:d]", where p is the platform index and d is the device index.
 */
@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Check GPUs")
public class DeviceCheckPlugin extends ContextCommand {

    @Parameter
    private LogService logService;
    @Parameter
    private CommandService commandService;
    @Parameter
    private UIService uiService;

    @Override
    public void run() {
        // Only one DrasaLio+ plugin may run at a time. This return comes before the try, so a lock
        // this call never acquired is not released.
        if (!Regulator.tryLock()) {
            logService.info("A DrasaLio+ plugin is already running.");
            return;
        }

        try {
            //---------------------------
            // Check that a voucher bean is available before running
            //---------------------------
            if (!BeanCounter.canRedeem(1)) {
                logService.info("You have no beans remaining. Running 'Check Usage Voucher'...");
                // Returning inside the try still releases the run lock in the finally block.
                commandService.run(BeanCounterPlugin.class, true);
                return;
            }

            // Get all platform ids, names, devices ids, names, and compliance checks
            String[] platformNames = OpenClDeviceChecker.getPlatformNames(OpenClDeviceChecker.getPlatforms());
            for (int i = 0; i < platformNames.length; i++) {
                System.out.println("Found platform: " + platformNames[i]);
            }
            // devices, deviceNames and compliance are indexed [platform][device], and their first
            // index lines up with platformNames.
            cl_device_id[][] devices = OpenClDeviceChecker.getDevices();
            String[][] deviceNames = OpenClDeviceChecker.getDeviceNames(devices);
            boolean[][] compliance = OpenClDeviceChecker.testCompliance(devices);

            // Clear stale preferences from previous runs
            Regulator.getPrefService().clear(DeviceCheckPlugin.class);

            // Figure out what devices we are going to use
            if (uiService.isHeadless()) {

                // Set on the command line, e.g. -Ddrasalio.plus.devices=0-0,1-2. A device not named
                // in the spec gets no useDevice entry at all.
                String devicesSpec = System.getProperty("drasalio.plus.devices", "");
                if (devicesSpec == null || devicesSpec.trim().isEmpty()) {
                    // Any devices which have passed all the device checks will be used for testing
                    logService.info("No device specification provided; auto-selecting all compliant GPUs.");
                    for (int i = 0; i < platformNames.length; i++) {
                        for (int j = 0; j < devices[i].length; j++) { // devices[i].length == 0 if no devices support OpenCL on platforms[i]
                            if (compliance[i][j]) {
                                Regulator.getPrefService().put(DeviceCheckPlugin.class, "deviceName[" + i + ":" + j + "]", deviceNames[i][j]);
                                Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[" + i + ":" + j + "]", true);
                                logService.info("Auto-enabled: Platform " + i + ", Device " + j + " (" + deviceNames[i][j] + ")");
                            } else {
                                Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[" + i + ":" + j + "]", false);
                            }
                        }
                    }
                } else {
                    // Parses a spec like "0-0,0-1,1-2" in "P-D" (platform-device) format
                    logService.info("Parsing device specification: " + devicesSpec);
                    String[] tokens = devicesSpec.split(",");
                    int enabledCount = 0;
                    for (String token : tokens) {
                        token = token.trim();
                        if (token.isEmpty()) continue;
                        // A negative index such as "0--1" splits into three parts, so it is
                        // skipped as malformed.
                        String[] parts = token.split("-");
                        if (parts.length != 2) {
                            logService.warn("Skipping malformed device spec '" + token + "' (expected format: P-D)");
                            continue;
                        }
                        try {
                            int p = Integer.parseInt(parts[0].trim());
                            int d = Integer.parseInt(parts[1].trim());

                            if (p >= 0 && p < platformNames.length) {
                                if (d >= 0 && d < devices[p].length) {
                                    if (!compliance[p][d]) {
                                        logService.warn("Skipping non-compliant device: Platform " + p + ", Device " + d + " (" + deviceNames[p][d] + ")");
                                        // Inside the try, continue still moves on to the next
                                        // token.
                                        continue;
                                    }
                                    Regulator.getPrefService().put(DeviceCheckPlugin.class, "deviceName[" + p + ":" + d + "]", deviceNames[p][d]);
                                    Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[" + p + ":" + d + "]", true);
                                    logService.info("Enabled via spec: Platform " + p + ", Device " + d + " (" + deviceNames[p][d] + ")");
                                    enabledCount++;
                                } else {
                                    logService.warn("Skipping invalid device index: " + d + " on platform " + p);
                                }
                            } else {
                                logService.warn("Skipping invalid platform index: " + p);
                            }
                        } catch (NumberFormatException e) {
                            logService.warn("Skipping malformed numeric spec '" + token + "': " + e.getMessage());
                        }
                    }
                    if (enabledCount == 0) {
                        logService.warn("No valid devices were enabled from the specification.");
                    } else {
                        logService.info("Successfully enabled " + enabledCount + " device(s) from specification.");
                    }
                }
            } else {
                GenericDialog deviceSelectionDialog = new GenericDialog("Select GPUs");
                for (int i = 0; i < platformNames.length; i++) {
                    deviceSelectionDialog.addMessage("Platform " + i + ": " + platformNames[i]);
                    if (devices[i].length == 0) {
                        deviceSelectionDialog.addMessage("No devices on this platform");
                    } else {
                        for (int j = 0; j < devices[i].length; j++) {
                            Regulator.getPrefService().put(DeviceCheckPlugin.class, "deviceName[" + i + ":" + j + "]", deviceNames[i][j]);
                            deviceSelectionDialog.addCheckbox("Device_" + i + "-" + j + ": " + deviceNames[i][j], compliance[i][j]);
                        }
                    }
                }

                // Make GUI fields non-enabled if they fail compliance check
                List<?> checkboxList = deviceSelectionDialog.getCheckboxes();
                // Checkboxes were added in the same platform-then-device order, so a running index
                // matches them. Platforms without devices add no checkbox.
                int index = 0;
                for (int i = 0; i < platformNames.length; i++) {
                    for (int j = 0; j < devices[i].length; j++) {
                        Checkbox checkbox = (Checkbox) checkboxList.get(index++);
                        checkbox.setEnabled(compliance[i][j]);
                        if (!compliance[i][j]) checkbox.setState(false);
                    }
                }

                // Show dialog and add preferences chosen by the user
                deviceSelectionDialog.showDialog();
                // getNextBoolean returns the checkboxes in the order they were added, so this loop
                // must keep the same nesting order as the one that built the dialog.
                // A cancelled dialog stores no choice, so no device is in use until Check GPUs runs again.
                if (!deviceSelectionDialog.wasCanceled()) {
                    for (int i = 0; i < platformNames.length; i++) {
                        for (int j = 0; j < devices[i].length; j++) {
                            boolean useDevice= deviceSelectionDialog.getNextBoolean();
                            Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[" + i + ":" + j + "]" , useDevice);
                        }
                    }
                }

            }

            OpenClSupport.clearAllResources();

        } catch (Exception e) {
            // Only a generic message is logged, and the run lock is still released in the finally
            // block.
            logService.error("Something went wrong when checking devices");
        } finally {
            Regulator.unlock();
        }
    }

}
