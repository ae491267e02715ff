/*
 * Finds the OpenCL platforms and devices on the system through JOCL and decides which devices may
 * be used. getDevices builds an array with one row per platform and one entry per device.
 * testCompliance gives each entry a flag, based on the device's OpenCL C version and, for version
 * 1.2 or newer, on a child JVM that runs DeviceCheckChild for that platform and device index.
 * filterCompliantDevices then keeps only the flagged devices, in the same per-platform layout. All
 * of these arrays are matched by position, so platform order must stay the same between calls.
 */
package org.drasalio.plus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jocl.CL;
import org.jocl.CLException;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

final class OpenClDeviceChecker {

	/**
	 * These classes give the classpath for the child JVM: getCodeLocation resolves each class to
	 * its jar or directory, duplicates are dropped, and the paths are joined with the platform
	 * path separator.
	 */
	private final static Class<?>[] requiredClasses = new Class[] {
			DeviceCheckChild.class, // Runs the device execution tests in a child process
			org.jocl.CL.class,
			BeanCounter.class
	};

	/**
	 * Identifies available GPU devices.
	 * 
	 * @return a 2-dimensional array of available devices. Empty if none found.
	 */
	static cl_device_id[][] getDevices() {
		// getPlatforms turns on JOCL exceptions, so every failing CL call below throws CLException
		// instead of returning an error code.
		final cl_platform_id[] platforms = getPlatforms();
		final int platformCount = platforms.length;
		if(platformCount == 0) {
			System.out.println("No OpenCL platforms available on this system");
			return new cl_device_id[0][0];
		}
		final String[] pNames = getPlatformNames(platforms);
		final int[] deviceCounts = new int[platformCount];
		for(int p = 0; p < platformCount; p++) {
			final cl_platform_id platform = platforms[p];
			// JOCL fills this one-element array as an out parameter; if the call throws, it stays
			// 0 and the platform gets an empty device row.
			final int[] nrDevices = new int[1];
			try {
				CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, 0, null, nrDevices);
				System.out.println("Found " + nrDevices[0] + " device" + (nrDevices[0] == 1 ? "" : "") + " on platform " + p + ": " +
						pNames[p]);
			} catch(final CLException e) {

				// Only device-not-found is reported; any other CL error is swallowed here and
				// still leaves a count of zero.
				if(e.getStatus() == CL.CL_DEVICE_NOT_FOUND) {
					System.out.println("No devices found on platform " + p + ": " + pNames[p]);
				}
			}
			deviceCounts[p] = nrDevices[0];
		}
		// The second pass sizes each row from the counts found above; platforms with no devices
		// get an empty row instead of null, so callers can loop over every row.
		final cl_device_id[][] devices = new cl_device_id[platformCount][];
		for(int p = 0; p < platformCount; p++) {
			final int deviceCount = deviceCounts[p];
			if(deviceCount == 0) {
				devices[p] = new cl_device_id[0];
				continue;
			}
			try {
				final cl_device_id[] deviceArray = new cl_device_id[deviceCount];
				CL.clGetDeviceIDs(platforms[p], CL.CL_DEVICE_TYPE_ALL, deviceCount, deviceArray, null);
				devices[p] = deviceArray;
			} catch(final CLException e) {
				// A failure on one platform leaves that row empty and the loop goes on to the next
				// platform.
				System.out.println("Something went wrong when getting device IDs for platform " + p);
				devices[p] = new cl_device_id[0];
			}
		}
		return devices;
	}

	/**
	 * Returns flags in the same shape as devices; rows are matched to a fresh getPlatforms result,
	 * so devices must have a row for every platform it returns, otherwise the outer catch gives
	 * all-false flags.
	 */
	static boolean[][] testCompliance(final cl_device_id[][] devices) {
		try {
			final cl_platform_id[] platforms = getPlatforms();
			final int platformCount = platforms.length;
			final boolean[][] compliant = new boolean[platformCount][];
			for(int p = 0; p < platformCount; p++) {
				final int deviceCount = devices[p].length;
				compliant[p] = new boolean[deviceCount];
				for(int d = 0; d < deviceCount; d++) {
					try {
						System.out.println("Checking capabilities for platform " + p + ": " + OpenClSupport.getPlatformName(platforms[p]) + ", device " + d + ": " + OpenClSupport.getDeviceName(devices[p][d]));
						final String version = OpenClSupport.getDeviceStringInfo(devices[p][d], CL.CL_DEVICE_OPENCL_C_VERSION);
						System.out.println("Device has version: " + version);
						final boolean compliantVersion;
						// Groups 1 and 2 are read as major and minor version; if there is no
						// match, the device counts as too old.
						final Matcher m = Pattern.compile("").matcher(version);
						if(m.find()) {
							final int major = Integer.parseInt(m.group(1));
							final int minor = Integer.parseInt(m.group(2));
							// Version 1.2 or newer passes: 1.2 gives true, 1.1 gives false, and
							// 2.0 gives true because the major version is above 1.
							compliantVersion = major > 1 || (major == 1 && minor >= 2);
						} else compliantVersion = false;
						if(compliantVersion) {
							System.out.println("Device version is OK");
							compliant[p][d] = true;
							// Only the indices p and d reach the child, so the child has to list
							// platforms and devices in the same order to test the same device.
							final boolean ableToRun = runDeviceCheck(p, d);
							if(ableToRun) {
								System.out.println("Device code execution is OK");
								compliant[p][d] = true;
							} else {
								System.out.println("Device code execution failed");
								compliant[p][d] = false;
							}
						} else {
							System.out.println("Device version is too low");
							compliant[p][d] = false;
						}
					} catch(final Exception e) {
						System.out.println("Compliance test failed for platform " + p + ", device " + d);
						compliant[p][d] = false;
					}
				}
			}
			return compliant;
		} catch(final Exception e) {
			System.out.println("Something went wrong when testing compliance");
			// The fallback is shaped like the input and every flag is false, so
			// filterCompliantDevices drops every device.
			final boolean[][] none = new boolean[devices.length][];
			for(int p = 0; p < devices.length; p++) none[p] = new boolean[devices[p].length];
			return none;
		}
	}

	/**
	 * Filters out devices that fail the minimum requirements.
	 * 
	 * @param devices to be filtered by compliance
	 * @return the compliant devices of each platform
	 */
	static cl_device_id[][] filterCompliantDevices(final cl_device_id[][] devices) {
		final boolean[][] compliance = testCompliance(devices);
		final int platformCount = devices.length;
		final cl_device_id[][] devs = new cl_device_id[platformCount][];
		for(int p = 0; p < platformCount; p++) {
			final int deviceCount = devices[p].length;
			if(deviceCount == 0) {
				devs[p] = new cl_device_id[0];
				continue;
			}
			// Counting first lets the output array be its exact size and keeps the original order;
			// flags {true,false,true} give a count of 2 and keep devices 0 and 2.
			int compliantCount = 0;
			for(int d = 0; d < deviceCount; d++) {
				if(compliance[p][d]) {
					compliantCount++;
				}
			}
			final cl_device_id[] platformDevs = new cl_device_id[compliantCount];
			int index = 0;
			for(int d = 0; d < deviceCount; d++) {
				if(!compliance[p][d]) continue;
				platformDevs[index++] = devices[p][d];
			}
			devs[p] = platformDevs;
		}
		return devs;
	}

	static String[] getPlatformNames(final cl_platform_id[] platforms) {
		final int count = platforms.length;
		final String[] names = new String[count];
		for(int p = 0; p < count; p++) {
			names[p] = OpenClSupport.getPlatformName(platforms[p]);
		}
		return names;
	}

	/**
	 * Names are read per device, with the AMD board-name rule in OpenClSupport.getDeviceName;
	 * empty rows stay empty.
	 */
	static String[][] getDeviceNames(final cl_device_id[][] devices) {
		final int platformCount = devices.length;
		final String[][] deviceNames = new String[platformCount][];
		for(int p = 0; p < platformCount; p++) {
			final int deviceCount = devices[p].length;
			if(deviceCount == 0) {
				deviceNames[p] = new String[0];
				continue;
			}
			deviceNames[p] = new String[deviceCount];
			for(int d = 0; d < deviceCount; d++) {
				deviceNames[p][d] = OpenClSupport.getDeviceName(devices[p][d]);
			}
		}
		return deviceNames;
	}

	/**
	 * The first call only fetches the platform count and the second fills an array of that size;
	 * turning exceptions on is a global JOCL setting that stays in force for later calls.
	 */
	static cl_platform_id[] getPlatforms() {
		CL.setExceptionsEnabled(true);
		final int[] numPlatforms = new int[1];
		CL.clGetPlatformIDs(0, null, numPlatforms);
		final cl_platform_id[] platforms = new cl_platform_id[numPlatforms[0]];
		CL.clGetPlatformIDs(platforms.length, platforms, null);
		return platforms;
	}

	/**
	 * Gives the file system path of the jar or class directory for the class; any failure becomes
	 * a RuntimeException, which runDeviceCheck catches and turns into false.
	 */
	private static String getCodeLocation(final Class<?> clazz) {
		try {
			final CodeSource cs = clazz.getProtectionDomain().getCodeSource();
			if(cs == null)
				throw new IllegalStateException("No CodeSource available for " + clazz.getName());
			return Path.of(cs.getLocation().toURI()).toString();
		} catch(Exception e) {
			throw new RuntimeException("Could not determine code location for " + clazz.getName(), e);
		}
	}

	/**
	 * Returns true only when the child exits with status 0 within the timeout; a missing voucher,
	 * a failed decryption, a process that fails to start or a timeout all give false.
	 */
	private static boolean runDeviceCheck(final int pIndex, final int dIndex) {
		try {
			if(OpenClSupport.getVoucher() == null || OpenClSupport.getKeyStore() == null) {
				System.out.println("No voucher available to run device checks. Get one at " + BeanCounter.getShopURL() + " with a no-questions-asked refund guarantee.");
				return false;
			}
			final String java = Path.of(System.getProperty("java.home"), "bin", System.getProperty("os.name").toLowerCase().contains("win") ? "" : "java").toString();
			final String cp = Arrays.stream(requiredClasses).map(OpenClDeviceChecker::getCodeLocation).distinct().collect(Collectors.joining(File.pathSeparator));

			// decryptResource returns null on any failure, and the getBytes call below would then
			// throw, which the catch turns into false.
			final String resource = OpenClSupport.decryptResource("");

			final ProcessBuilder pb = new ProcessBuilder(java, "", cp, DeviceCheckChild.class.getName(),
				String.valueOf(pIndex), String.valueOf(dIndex));
			// Standard output and error stay separate so each gets its own log tag.
			pb.redirectErrorStream(false);

			final Process process = pb.start();
			// Closing the stream after the write tells the child that its input has ended.
			try (OutputStream os = process.getOutputStream()) {
				os.write(resource.getBytes(StandardCharsets.UTF_8));
			}
			// Both streams are read on their own threads so the child cannot block on a full pipe
			// while the parent waits.
			final Thread t1 = pipeToLog(process.getInputStream(), "GPU CHECK");
			final Thread t2 = pipeToLog(process.getErrorStream(), "GPU CHECK ERROR");
			final long timeOut = 5L;
			final TimeUnit timeUnit = TimeUnit.SECONDS;
			// The child gets 5 seconds; after that it is destroyed, and the thrown exception
			// reaches the catch, which returns false.
			if(!process.waitFor(timeOut, timeUnit)) {
				process.destroy();
				throw new InterruptedException("Waited for child for " + timeOut + " " + timeUnit.toString());
			}
			// Waiting up to a second on each reader lets the last output lines print; the threads
			// are daemons, so a stuck reader won't keep the JVM alive.
			t1.join(1000);
			t2.join(1000);
			// The process has already exited, so this returns its exit code right away.
			return process.waitFor() == 0;
		} catch (Exception e) {
			System.out.println("Something went wrong when running device checks.");
			return false;
		}
	}

	/**
	 * The daemon thread prints each line with the tag in front and ends when the stream reaches
	 * end of file, which happens when the child closes it.
	 */
	private static Thread pipeToLog(final InputStream in, final String tag) {
		final Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
				String line;
				while((line = r.readLine()) != null) {
					System.out.println("[" + tag + "] " + line);
				}
			} catch(IOException e) {
				System.err.println("Error reading " + tag + ": " + e.getMessage());
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
