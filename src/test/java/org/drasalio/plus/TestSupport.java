package org.drasalio.plus;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.imagej.Main;

import org.scijava.Context;
import org.scijava.command.CommandModule;
import org.scijava.log.LogService;

/**
 * Runs commands the way the runner does and collects what they log.
 */
final class TestSupport {

	final Context context = new Context();
	final List<String> log = new CopyOnWriteArrayList<>();

	TestSupport() {
		context.service(LogService.class).addLogListener(message -> log.add(message.text()));
	}

	CommandModule run(final String... args) throws Exception {
		return Main.run(context, args);
	}

	boolean logged(final String text) {
		return log.stream().anyMatch(line -> line.contains(text));
	}

	/** A cube of foreground (255) in a 20 x 20 x 20 8-bit stack, saved as a TIFF */
	static String binaryImage(final File folder, final int value) throws IOException {
		final ImageStack stack = new ImageStack(20, 20);
		for (int z = 0; z < 20; z++) {
			final ByteProcessor slice = new ByteProcessor(20, 20);
			for (int y = 5; y < 15; y++)
				for (int x = 4; x < 16; x++)
					if (z > 3 && z < 16) slice.set(x, y, value);
			stack.addSlice(slice);
		}
		final String path = new File(folder, "cube" + value + ".tif").getPath();
		IJ.saveAsTiff(new ImagePlus("cube", stack), path);
		return path;
	}

	/** Stores the pocl device 0:0 as chosen, as Check GPUs stores it */
	static void choosePoclDevice() {
		final String name = OpenClSupport.getDeviceName(OpenClDeviceChecker.getDevices()[0][0]);
		Regulator.getPrefService().put(DeviceCheckPlugin.class, "deviceName[0:0]", name);
		Regulator.getPrefService().put(DeviceCheckPlugin.class, "useDevice[0:0]", true);
	}
}
