/*
 * Fits ellipsoids to a binary 3D image on the GPU and turns the per-voxel result into optional EF,
 * ID and Flinn-plot images plus performance figures. run() checks cancellation, takes the shared
 * Regulator lock, requires at least one bean, sets seed spacings on GpuDevices and calls
 * EllipsoidFactorGpu.computeEllipsoidFactor. The make and calculate methods then read that
 * singleton's labels array (one int per voxel, slice after slice, 0 for unlabelled) and its
 * ellipsoids array (indexed by label), so they only make sense after the fit. validateImage
 * screens the input before run(), and Escape in the shown window aborts the fit.
 */
package org.drasalio.plus;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import net.imagej.Dataset;
import net.imagej.display.ColorTables;
import net.imagej.units.UnitService;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.drasalio.utilities.AxisUtils;
import org.drasalio.utilities.ElementUtil;
import org.drasalio.wrapperPlugins.DrasaLioCommand;
import org.drasalio.wrapperPlugins.wrapperUtils.Common;
import org.scijava.ItemIO;
import org.scijava.app.StatusService;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.convert.ConvertService;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.ui.UIService;

@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Ellipsoid Factor+")
public class EllipsoidFactorPlugin extends DrasaLioCommand implements KeyListener,
	Command
{

	@Parameter(label = "Grid seeds",
		description = "Seed ellipsoids on a regular grid",
		persist = true,
		required = false)
	private boolean seedOnGrid = true;
	@Parameter(label = "Skeleton seeds",
		description = "Seed ellipoids on medial axis skeleton points",
		persist = true,
		required = false)
	private boolean seedOnSkeleton = true;
	@Parameter(label = "Ridge seeds",
		description = "Seed ellipsoids on medial ridge points",
		persist = true,
		required = false)
	private boolean seedOnRidge = true;
	@Parameter(label = "Grid point spacing",
		description = "Distance between grid points in pixels",
		persist = true,
		required = false)
	private int gridPointSpacing = 8;
	@Parameter(label = "Skeleton point spacing",
		description = "Fraction of skeleton points to use for seeding ellipsoids",
		persist = true,
		required = false)
	private int skeletonPointSpacing = 8;
	@Parameter(label = "Ridge point spacing",
		description = "Fraction of ridge points to use for seeding ellipsoids",
		persist = true,
		required = false)
	private int ridgePointSpacing = 64;
	@Parameter(label = "Max iterations",
		description = "Maximum number of ellipsoid fitting iterations " +
			"allowed without improvement",
		persist = true,
		required = false)
	private int maxIterations = 25;

	@Parameter(label = "EF image",
		description = "Plot ellipsoid factor values in 3D",
		persist = true,
		required = false)
	private boolean doEF = true;
	@Parameter(label = "Flinn plot",
		description = "Plot the count of pixels with each a/b and b/c axis raio.",
		persist = true,
		required = false)
	private boolean doFlinn = true;
	@Parameter(label = "ID image",
		description = "Plot the IDs of maximal ellipsoids",
		persist = true,
		required = false)
	private boolean doEFID = false;
	@Parameter(label = "Performance data",
		description = "Log performance data",
		persist = true,
		required = false)
	private boolean doPerformance = false;

	/**
	 * Set after the first full validation pass, so the anisotropy warning appears at most once per
	 * command instance.
	 */
	private boolean imageValidated = false;

	@Parameter(type = ItemIO.INPUT, label = "Input Image",
		validater = "validateImage")
	private Dataset inputDataset;

	@Parameter(type = ItemIO.OUTPUT, label = "Ellipsoid ID Image")
	private Dataset idDataset;

	@Parameter(type = ItemIO.OUTPUT, label = "Ellipsoid Factor Image")
	private Dataset efDataset;

	@Parameter(type = ItemIO.OUTPUT, label = "Flinn Plot Image")
	private Dataset flinnDataset;
	
	@Parameter
	private LogService logService;

	@Parameter
	private CommandService commandService;

	@Parameter
	private StatusService statusService;

	@Parameter
	private ConvertService convertService;

	@Parameter
	private UIService uiService;

	@Parameter
	private UnitService unitService;

	/**
	 * Runs the fit, writes the chosen outputs, then redeems beans for the ellipsoids fitted. It
	 * returns early if validation cancelled or another DrasaLio+ plugin holds the regulator.
	 */
	@Override
	public void run() {

		// Checked before tryLock, so a cancelled run never takes the regulator and needs no
		// release.
		if (isCanceled()) return;

		// Only one Regulator holder may run at a time; the try starts after the lock is taken, so
		// its finally releases only a lock this call holds.
		if (!Regulator.tryLock()) {
			logService.info("A DrasaLio+ plugin is already running");
			return;
		}

		ImagePlus inputImage = null;
		try {

			// Returning here still passes through finally, which unlocks the regulator.
			if (!BeanCounter.canRedeem(1)) {
				logService.info("You have no beans remaining. Running 'Check Usage Voucher'...");
				commandService.run(BeanCounterPlugin.class, true);
				return;
			}

			inputImage = convertService.convert(inputDataset,
				ImagePlus.class);

			// Listeners are attached only when a window is shown, so Escape reaches keyPressed and
			// can abort the fit; headless runs have no canvas.
			if (!uiService.isHeadless() && uiService.isVisible()) {
				inputImage.show();
				inputImage.getCanvas().addKeyListener(this);
				inputImage.getWindow().addKeyListener(this);
			}

			// A disabled seed type is passed on as spacing 0, and Math.max below also turns any
			// negative spacing into 0.
			if (!seedOnGrid) gridPointSpacing = 0;
			if (!seedOnSkeleton) skeletonPointSpacing = 0;
			if (!seedOnRidge) ridgePointSpacing = 0;

			GpuDevices.getInstance().gridSpacing = Math.max(gridPointSpacing, 0);
			GpuDevices.getInstance().skeletonSpacing = Math.max(skeletonPointSpacing, 0);
			GpuDevices.getInstance().ridgeSpacing = Math.max(ridgePointSpacing, 0);
			GpuDevices.getInstance();
			GpuDevices.setMaxIterations(maxIterations);

			statusService.showStatus("Fitting ellipsoids...");

			// Fills the singleton's labels and ellipsoids arrays that every make and calculate
			// method below reads.
			EllipsoidFactorGpu.getInstance().computeEllipsoidFactor(inputImage);

			if (doEFID) {

				final ImagePlus idImage = makeIDimage(inputImage);

				idDataset = convertService.convert(idImage, Dataset.class);

				idImage.close();

				idDataset.getImgPlus().setChannelMinimum(0, 0.0);
				idDataset.getImgPlus().setChannelMaximum(0,
					EllipsoidFactorGpu.getInstance().ellipsoids.length);
				idDataset.getImgPlus().setColorTable(ColorTables.FIRE, 0);

				if (!uiService.isHeadless() && uiService.isVisible()) {
					uiService.show(idDataset);
				}
			}

			if (doEF) {

				ImagePlus efImage = makeEFimage(inputImage);

				efDataset = convertService.convert(efImage, Dataset.class);

				efImage.close();

				// When each radius ratio lies in 0 to 1, EF = r0/r1 − r1/r2 lies in −1 to 1, hence
				// the fixed range.
				efDataset.getImgPlus().setChannelMinimum(0, -1.0);
				efDataset.getImgPlus().setChannelMaximum(0, 1.0);
				efDataset.getImgPlus().setColorTable(ColorTables.FIRE, 0);

				if (!uiService.isHeadless() && uiService.isVisible()) {
					uiService.show(efDataset);
				}
			}

			if (doFlinn) {

				ImagePlus flinnImage = makeFlinnImage(inputImage);

				flinnDataset = convertService.convert(flinnImage, Dataset.class);

				// The busiest bin count becomes the channel maximum, so that bin shows as white in
				// the grays table.
				final double flinnMax = ImageStatistics.getStatistics(flinnImage
					.getProcessor()).max;

				flinnImage.close();

				flinnDataset.getImgPlus().setChannelMinimum(0, 0.0);
				flinnDataset.getImgPlus().setChannelMaximum(0, flinnMax);
				flinnDataset.getImgPlus().setColorTable(ColorTables.GRAYS, 0);

				if (!uiService.isHeadless() && uiService.isVisible()) {
					uiService.show(flinnDataset);
				}
			}

			if (doPerformance) {

				final double fillingFraction = calculateFillingFraction(inputImage);

				logService.info("Filling fraction: " + String.format("%.4g",
					fillingFraction));

				final double avVolume = calculateAverageVolume(inputImage);

				logService.info("Average volume: " + String.format("%.4g", avVolume));
			}

			// Labels index ellipsoids from 1 with 0 meaning unlabelled, so slot 0 is not counted:
			// an array of length 301 redeems 300 beans. Redeeming is the last step, so a run that
			// throws redeems nothing.
			final int nEllipsoidsFitted = EllipsoidFactorGpu.getInstance().ellipsoids.length - 1;
			BeanCounter.redeem(this.getClass().getName(), nEllipsoidsFitted);
		}
		catch (final RuntimeException e) {
			logService.error(
				"Couldn't run Ellipsoid Factor. Run Check GPUs, restart ImageJ, and try again.", e);
			return;
		}
		finally {
			Regulator.unlock();
			if (inputImage != null && inputImage.getWindow() != null) {
				inputImage.getCanvas().removeKeyListener(this);
				inputImage.getWindow().removeKeyListener(this);
			}
		}
	}

	/**
	 * Builds a float stack in which each labelled voxel holds its ellipsoid's EF = r0/r1 − r1/r2
	 * from the sorted radii. Sorted radii 1, 1, 4 give 1 − 0.25 = 0.75; radii 1, 4, 4 give 0.25 −
	 * 1 = −0.75; radii 1, 2, 4 give 0.5 − 0.5 = 0.
	 */
	private ImagePlus makeEFimage(final ImagePlus inputImage) {

		final int width = inputImage.getWidth();
		final int height = inputImage.getHeight();
		final int depth = inputImage.getImageStackSize();
		final int sliceSize = width * height;

		final QuickEllipsoid[] ellipsoids = EllipsoidFactorGpu.getInstance().ellipsoids;
		final int[] labels = EllipsoidFactorGpu.getInstance().labels;

		final ImageStack efStack = new ImageStack(width, height);

		for (int z = 0; z < depth; z++) {

			final FloatProcessor fp = new FloatProcessor(width, height);
			// NaN marks voxels with no ellipsoid, so they are not confused with an EF of 0.
			fp.set(Double.NaN);

			// labels is flat in slice order: with width 100 and height 50, voxel 7 of slice 2 is
			// labels[2 * 5000 + 7] = labels[10007].
			final int offset = z * sliceSize;
			for (int i = 0; i < sliceSize; i++) {

				final int label = labels[offset + i];

				if (label > 0) {

					final double[] sortedRadii = ellipsoids[label].getSortedRadii();
					final double value = sortedRadii[0] / sortedRadii[1] - sortedRadii[1] / sortedRadii[2];
					fp.setf(i, (float) value);
				}
			}

			efStack.addSlice(fp);
		}

		final ImagePlus efImage = new ImagePlus(inputImage.getTitle() + " EF",
			efStack);

		efImage.setLut(Common.makeFire());
		efImage.setDisplayRange(-1, 1);

		return efImage;
	}

	/**
	 * Builds a 512 × 512 histogram of labelled voxels by their ellipsoid's axis ratios, with b/c =
	 * r1/r2 along x and rows set by 1 − a/b, where a/b = r0/r1. For sorted radii 1, 2, 4, both
	 * ratios are 0.5, so x = round(0.5 × 511) = 256 and y = 256. Bin 256 × 512 + 256 = 131328 then
	 * gains one count per voxel of that ellipsoid.
	 */
	private ImagePlus makeFlinnImage(final ImagePlus inputImage) {

		final QuickEllipsoid[] ellipsoids = EllipsoidFactorGpu.getInstance().ellipsoids;
		final int[] labels = EllipsoidFactorGpu.getInstance().labels;

		final int flinnSize = 512;
		final float[] flinnData = new float[flinnSize * flinnSize];

		for (int i = 0; i < labels.length; i++) {

			final int label = labels[i];

			if (label > 0) {

				final double[] sortedRadii = ellipsoids[label].getSortedRadii();
				final double iab = sortedRadii[0] / sortedRadii[1];
				final double ibc = sortedRadii[1] / sortedRadii[2];
				// Both ratios are expected in 0 to 1, so indices stay within 0 to 511.
				final int xbc = (int) Math.round(ibc * (flinnSize - 1));
				final int yab = (int) Math.round((1 - iab) * (flinnSize - 1));
				final int flinnIndex = yab * flinnSize + xbc;

				flinnData[flinnIndex]++;
			}
		}

		final FloatProcessor flinn = new FloatProcessor(flinnSize, flinnSize,
			flinnData);

		final Calibration calib = new Calibration();

		calib.setXUnit("b/c");
		calib.setYUnit("a/b");

		// Pixel size 1/512 makes calibrated coordinates read as ratios. With y inverted, a row's
		// calibrated y equals its a/b, undoing the 1 − a/b row mapping.
		calib.pixelHeight = 1. / flinnSize;
		calib.pixelWidth = calib.pixelHeight;

		calib.setInvertY(true);

		final ImagePlus flinnImage = new ImagePlus(inputImage.getTitle() + " Flinn",
			flinn);

		flinnImage.setCalibration(calib);
		flinnImage.setDisplayRange(0, flinn.getMax());

		return flinnImage;
	}

	/**
	 * Copies each slice of labels into a float slice, writing NaN for label 0 so background is
	 * blank, and keeping each other label as its ellipsoid index.
	 */
	private ImagePlus makeIDimage(final ImagePlus inputImage) {

		final int width = inputImage.getWidth();
		final int height = inputImage.getHeight();
		final int depth = inputImage.getImageStackSize();
		final int sliceSize = width * height;

		final int[] labels = EllipsoidFactorGpu.getInstance().labels;
		final ImageStack idStack = new ImageStack(width, height, depth);

		for (int slice = 0; slice < depth; slice++) {

			final int[] labels_slice = new int[sliceSize];
			final float[] labels_float = new float[sliceSize];

			System.arraycopy(labels, slice * sliceSize, labels_slice, 0, sliceSize);

			for (int i = 0; i < sliceSize; i++) {

				final int label = labels_slice[i];

				if (label == 0) {
					labels_float[i] = Float.NaN;
				}
				else {
					labels_float[i] = label;
				}
			}

			// Stack slices are numbered from 1, and the stack was created with depth slices, so
			// this fills a slice that already exists.
			idStack.setPixels(labels_float, slice + 1);
		}

		final ImagePlus idImage = new ImagePlus(inputImage.getTitle() + " Ellipsoid ID",
			idStack);

		idImage.setLut(Common.makeFire());
		idImage.setDisplayRange(1, EllipsoidFactorGpu.getInstance().ellipsoids.length);

		return idImage;
	}

	/**
	 * Divides labelled voxels by foreground voxels of the input mask, counting both over the same
	 * flat index. Each slice is cast to byte[], so an 8-bit stack is required. With no foreground
	 * voxels, the division yields NaN or Infinity.
	 */
	private double calculateFillingFraction(final ImagePlus inputImage) {

		final int width = inputImage.getWidth();
		final int height = inputImage.getHeight();
		final int depth = inputImage.getImageStackSize();
		final int sliceSize = width * height;

		final int[] labels = EllipsoidFactorGpu.getInstance().labels;

		int nForegroundVoxels = 0;
		int nLabelledVoxels = 0;

		for (int z = 0; z < depth; z++) {

			final byte[] mask = (byte[]) inputImage.getStack().getPixels(z + 1);

			final int offset = z * sliceSize;
			for (int i = 0; i < sliceSize; i++) {

				if (mask[i] != 0) nForegroundVoxels++;

				if (labels[offset + i] != 0) nLabelledVoxels++;
			}
		}

		return (double) nLabelledVoxels / nForegroundVoxels;
	}

	/**
	 * Averages ellipsoid volume per labelled voxel, so each ellipsoid counts once per voxel it
	 * covers. Volume 10 over 3 voxels and volume 2 over 1 voxel give (30 + 2) / 4 = 8. With no
	 * labelled voxels, the result is NaN.
	 */
	private double calculateAverageVolume(final ImagePlus inputImage) {

		final int[] labels = EllipsoidFactorGpu.getInstance().labels;
		final QuickEllipsoid[] ellipsoids = EllipsoidFactorGpu.getInstance().ellipsoids;

		int nLabelledVoxels = 0;
		double totalVolume = 0;

		for (int i = 0; i < labels.length; i++) {

			final int label = labels[i];

			if (label > 0) {

				nLabelledVoxels++;
				totalVolume += ellipsoids[label].getVolume();
			}
		}

		return totalVolume / nLabelledVoxels;
	}

	/**
	 * Runs as the input's validater before run(). The first failing check cancels with its
	 * message, so later checks assume a 3D binary image with no channel or time axis. On the first
	 * pass only, a calibration that is not isotropic within 0.01 cancels the command unless
	 * warnAnisotropy returns true. imageValidated is set either way.
	 */
	private void validateImage() {
		if (inputDataset == null) {
			Common.cancelMacroSafe(this, "No image open");
		}
		else if (!AxisUtils.has3SpatialDimensions(inputDataset)) {
			Common.cancelMacroSafe(this, "Need a 3D (X, Y, Z) image");
		}
		else if (AxisUtils.hasChannelDimensions(inputDataset)) {
			Common.cancelMacroSafe(this,
				"Image cannot be composite. Please split the channels.");
		}
		else if (AxisUtils.hasTimeDimensions(inputDataset)) {
			Common.cancelMacroSafe(this,
				"Image cannot have time axis. Please split the hyperstack.");
		}
		else if (!ElementUtil.isIJ1Binary(inputDataset, 1_000_000)) {
			Common.cancelMacroSafe(this, "Need a binary image");
		}
		else if (!imageValidated) {
			if (!(AxisUtils.isSpatialCalibrationsIsotropic(inputDataset, 0.01, unitService) || (Common.warnAnisotropy(AxisUtils
				.getAnisotropy(inputDataset, unitService), uiService, logService)))) {
				cancel(null);
			}
			imageValidated = true;
		}
	}

	/**
	 * Manage keyboard input
	 *
	 * @param e KeyEvent
	 */
	@Override
	public void keyTyped(final KeyEvent e) {}

	@Override
	public void keyPressed(final KeyEvent e) {
		// Escape calls EllipsoidFactorGpu.abort() to stop a running fit; keyTyped, keyReleased and
		// all other keys do nothing.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {

			System.out.println("Esc key pressed, terminating...");
			EllipsoidFactorGpu.getInstance();
			EllipsoidFactorGpu.abort();
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {}
}
