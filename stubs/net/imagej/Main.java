package net.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.scijava.Context;
import org.scijava.command.Command;
import org.scijava.command.CommandInfo;
import org.scijava.command.CommandService;
import org.scijava.command.CommandModule;
import org.scijava.module.ModuleItem;

/**
 * Stands in for the ImageJ2 host that loads the DrasaLio+ commands: creates a SciJava context,
 * opens the image, runs the command through the CommandService with the image as its Dataset
 * input, saves each output Dataset as a TIFF and prints the results table.
 *
 * Usage: Main COMMAND [IMAGE] [name=value ...], where COMMAND is a class name, in the package
 * org.drasalio.plus when it has none. Outputs go to the folder in -Ddrasalio.output (default ".").
 */
public final class Main {

	private Main() {}

	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: Main COMMAND [IMAGE] [name=value ...]");
			System.exit(2);
		}
		final Context context = new Context();
		int status = 0;
		try {
			final CommandModule module = run(context, args);
			status = report(module) ? 0 : 1;
			// Commands such as the voucher dialog may have been started on other threads.
			Thread.sleep(1000);
			while (!java.awt.GraphicsEnvironment.isHeadless() && anyWindowShowing()) Thread.sleep(200);
		}
		finally {
			context.dispose();
		}
		System.exit(status);
	}

	/** Runs the command on the image and the name=value inputs, and waits for it to end */
	public static CommandModule run(final Context context, final String... args) throws Exception {
		final String name = args[0].contains(".") ? args[0] : "org.drasalio.plus." + args[0];
		@SuppressWarnings("unchecked")
		final Class<? extends Command> commandClass = (Class<? extends Command>) Class.forName(name);
		final CommandService commandService = context.service(CommandService.class);
		final CommandInfo info = commandService.getCommand(commandClass);
		final Map<String, Object> inputs = new HashMap<>();
		int next = 1;
		if (args.length > 1 && !args[1].contains("=")) {
			final ImagePlus image = IJ.openImage(args[1]);
			if (image == null) throw new IllegalArgumentException("Cannot open " + args[1]);
			for (final ModuleItem<?> item : info.inputs()) {
				if (item.getType() == Dataset.class) inputs.put(item.getName(), new Dataset(image));
			}
			next = 2;
		}
		for (int i = next; i < args.length; i++) {
			final String[] pair = args[i].split("=", 2);
			inputs.put(pair[0], pair[1]);
		}
		return commandService.run(info, true, inputs).get();
	}

	/** Saves the output images, prints the results table; false if the command was cancelled */
	private static boolean report(final CommandModule module) {
		if (module.isCanceled()) {
			System.out.println("Cancelled: " + module.getCancelReason());
			return false;
		}
		final String folder = System.getProperty("drasalio.output", ".");
		for (final Map.Entry<String, Object> output : module.getOutputs().entrySet()) {
			final Object value = output.getValue();
			if (value instanceof Dataset) {
				final String path = new File(folder, ((Dataset) value).getName() + ".tif").getPath();
				IJ.saveAsTiff(((Dataset) value).getImagePlus(), path);
				System.out.println("Saved " + output.getKey() + " to " + path);
			}
			else if (value instanceof ResultsTable) {
				final ResultsTable table = (ResultsTable) value;
				System.out.println(table.getColumnHeadings());
				for (int row = 0; row < table.size(); row++) {
					System.out.println(table.getRowAsString(row));
				}
			}
		}
		return true;
	}

	private static boolean anyWindowShowing() {
		for (final Window window : Window.getWindows()) {
			if (window.isShowing()) return true;
		}
		return false;
	}
}
