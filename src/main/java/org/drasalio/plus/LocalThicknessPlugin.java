/*
 * Computes local thickness of the foreground (Tb.Th) and/or the background (Tb.Sp) of a binary 3D
 * image. It records max, mean and SD in the shared results table and can return the 3D maps as
 * outputs. run() checks cancellation, takes the Regulator lock, prices the job in beans from the
 * voxel count, sets FastestGpu's static flags, then calls LocalThickness once per selected
 * measure. The statistics getters take no argument and are read right after each localThickness
 * call, before the next call. validateImage screens the input before run().
 */
package org.drasalio.plus;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import net.imagej.Dataset;
import net.imagej.display.ColorTables;
import net.imagej.units.UnitService;

import org.drasalio.utilities.AxisUtils;
import org.drasalio.utilities.ElementUtil;
import org.drasalio.utilities.SharedTable;
import org.drasalio.wrapperPlugins.DrasaLioCommand;
import org.drasalio.wrapperPlugins.wrapperUtils.Common;
import org.scijava.ItemIO;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.convert.ConvertService;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.ui.UIService;

@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Local Thickness+")
public class LocalThicknessPlugin extends DrasaLioCommand implements Command {

	// Fields

	/**
	 * Whether to calculate the distribution of thickness values.
	 */
	@Parameter(label = "Thickness",
		description = "Calculate the local thickness of the "
			+ "foreground (trabecular thickness, Tb.Th).",
		persist = true,
		required = false)
	private boolean doThickness = true;

	/**
	 * Whether to calculate the distribution of trabecular separation values.
	 */
	@Parameter(label = "Separation",
		description = "Calculate the local thickness of the "
			+ "background (trabecular separation, Tb.Sp).",
		persist = true,
		required = false)
	private boolean doSeparation = false;

	/**
	 * Whether to show the 3D images of local thickness values.
	 */
	@Parameter(label = "Show distance map(s)",
		description = "Display local thickness values as 3D maps "
			+ "where pixel value is the diameter of the largest"
			+ "sphere that fits inside the structure and contains the pixel location.",
		persist = true,
		required = false)
	private boolean doMaps = true;

	/** Image whose local thickness will be estimated. */
	@Parameter(type = ItemIO.INPUT, label = "Input Image",
		validater = "validateImage")
	private Dataset inputDataset;

	/**
	 * Local trabecular thickness image
	 */
	@Parameter(label = "Trabecular thickness", type = ItemIO.OUTPUT)
	private Dataset thickDataset;

	/**
	 * Local trabecular separation image
	 */
	@Parameter(label = "Trabecular separation", type = ItemIO.OUTPUT)
	private Dataset separationDataset;

	/**
	 * ImageJ log service for error reporting
	 */
	@Parameter
	private LogService logService;

	/**
	 * SciJava command service for running other commands
	 */
	@Parameter
	private CommandService commandService;

	/**
	 * SciJava convert service for converting between image formats
	 */
	@Parameter
	private ConvertService convertService;

	/**
	 * SciJava ui service for detecting headless operation
	 */
	@Parameter
	private UIService uiService;

	/**
	 * Used by validateImage to compare axis calibrations when testing isotropy.
	 */
	@Parameter
	private UnitService unitService;

	/*
	 * On first execution of Local Thickness+, check input image for
	 * spatial calibration anisotropy.
	 */
	private boolean imageValidated = false;

	/**
	 * Runs the Local Thickness+ plugin.
	 */
	@Override
	public void run() {

		if (isCanceled()) return;

		// Only one Regulator holder may run at a time. Finally releases the lock, including after
		// the bean-shortage return.
		if (!Regulator.tryLock()) {
			logService.info("A DrasaLio+ plugin is already running");
			return;
		}

		try {

			long nVoxels = inputDataset.size();

			// One bean per 10,000 voxels, rounded down, doubled when both measures run. A 512³
			// image of 134,217,728 voxels costs 13,421 beans, or 26,842 for both; images under
			// 10,000 voxels cost 0.
			long estimateCost = nVoxels / 10_000;

			if (doThickness && doSeparation) {
				estimateCost *= 2;
			}

			if (!BeanCounter.canRedeem(estimateCost)) {
				logService.info("Not enough beans for this job: " + estimateCost +
					" needed. Opening 'Check Usage Voucher'...");
				commandService.run(BeanCounterPlugin.class, true);
				return;
			}

			// The three option flags are handed to FastestGpu's static setters as they stand,
			// before any thickness is computed.
			FastestGpu.getInstance();
			FastestGpu.setCheckPlatform(doThickness);

			FastestGpu.getInstance();
			FastestGpu.setLogDevices(doSeparation);

			FastestGpu.getInstance();
			FastestGpu.setFallbackAllowed(doMaps);

			java.lang.String unit;

			final ImagePlus inputImage = convertService.convert(inputDataset, ImagePlus.class);
			final Calibration calib = inputImage.getCalibration();
			unit = calib.getUnit();
			// Map pixels hold lengths, so the spatial unit becomes the value unit; the same unit
			// names every table column below.
			calib.setValueUnit(unit);

			String title = inputDataset.getName();

			if (doThickness) {

				LocalThickness.getInstance();
				// false measures the foreground; the separation block passes true to measure the
				// background, as the parameter descriptions state.
				final ImageStack thicknessStack = LocalThickness.localThickness(
					inputImage, false);

				if (doMaps) {
					final ImagePlus thicknessImage = new ImagePlus(inputImage
						.getShortTitle() + "_Tb.Th", thicknessStack);

					thicknessImage.setCalibration(calib);

					thickDataset = convertService.convert(thicknessImage, Dataset.class);

					thicknessImage.close();

					thickDataset.getImgPlus().setChannelMinimum(0, 0.0);
					LocalThickness.getInstance();
					thickDataset.getImgPlus().setChannelMaximum(0,
						LocalThickness.getMaxThickness());
					thickDataset.getImgPlus().setColorTable(ColorTables.FIRE, 0);

					if (!uiService.isHeadless() && uiService.isVisible()) {
						uiService.show(thickDataset);
					}
				}

				// Each statistic is stored against the dataset name, with the unit in the header,
				// e.g. "Tb.Th max (mm)".
				final String headerMax = "Tb.Th max (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerMax, LocalThickness.getMaxThickness());

				final String headerMean = "Tb.Th mean (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerMean, LocalThickness.getMeanThickness());

				final String headerSD = "Tb.Th SD (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerSD, LocalThickness.getStdDevThickness());
			}

			if (doSeparation) {
				LocalThickness.getInstance();
				final ImageStack separationStack = LocalThickness.localThickness(
					inputImage, true);

				if (doMaps) {
					final ImagePlus separationImage = new ImagePlus(inputImage
						.getShortTitle() + "_Tb.Sp", separationStack);
					separationImage.setCalibration(calib);

					separationImage.setCalibration(calib);

					separationDataset = convertService.convert(separationImage, Dataset.class);

					separationImage.close();

					separationDataset.getImgPlus().setChannelMinimum(0, 0.0);
					LocalThickness.getInstance();
					separationDataset.getImgPlus().setChannelMaximum(0,
						LocalThickness.getMaxThickness());
					separationDataset.getImgPlus().setColorTable(ColorTables.FIRE, 0);

					if (!uiService.isHeadless() && uiService.isVisible()) {
						uiService.show(separationDataset);
					}
				}

				final String headerMax = "Tb.Sp max (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerMax, LocalThickness.getMaxThickness());

				final String headerMean = "Tb.Sp mean (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerMean, LocalThickness.getMeanThickness());

				final String headerSD = "Tb.Sp SD (" + unit + ")";
				LocalThickness.getInstance();
				SharedTable.add(title, headerSD, LocalThickness.getStdDevThickness());
			}

			// Exposes the shared table holding the rows added above as this command's results.
			resultsTable = SharedTable.getTable();

			// Redeemed only after every step succeeds; each catch returns without redeeming.
			BeanCounter.redeem(this.getClass().getName(), estimateCost);
		}
		catch (final IllegalArgumentException e) {
			logService.error("Couldn't run Local Thickness+. Check the image " +
				"and try again.\nIt may be too big to fit on your device.");
			return;
		}
		catch (final RuntimeException e) {
			logService.error("Couldn't run Local Thickness+. Run Check GPUs, " +
				"restart ImageJ, and try again.");
			e.printStackTrace();
			return;
		}
		finally {
			Regulator.unlock();
		}
	}

	/**
	 * Applies the same ordered checks as EllipsoidFactorPlugin.validateImage: the first failing
	 * test cancels with its message. The anisotropy warning is checked only on the first full pass
	 * and cancels the command if warnAnisotropy returns false.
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
}
