/*
 * Builds a binary medial-ridge image from a 3D binary input. validateImage runs as the input's
 * validater and cancels on unsuitable images. run takes the shared Regulator lock and checks the
 * bean budget, which is sized from the element count. It then converts the dataset to an
 * ImagePlus, asks the MedialRidgeFilter singleton for per-voxel ridge values, thresholds them
 * slice by slice in parallel and converts the new stack back into the output Dataset. Beans are
 * redeemed only after that output exists.
 */
package org.drasalio.plus;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.stream.IntStream;

import net.imagej.Dataset;

import org.drasalio.utilities.AxisUtils;
import org.drasalio.utilities.ElementUtil;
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

/**
 * Medial Ridge: voxels whose ridge value exceeds 1 become 255, all others 0, calibration and LUT
 * copied from the input.
 */
@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Medial Ridge")
public class RidgePointPlugin extends DrasaLioCommand implements Command {

    @Parameter(type = ItemIO.INPUT, label = "Input Image", validater = "validateImage")
    private Dataset inputDataset;

    /**
     * Set only near the end of run; it stays null if run returns early or throws.
     */
    @Parameter(label = "Medial ridge", type = ItemIO.OUTPUT)
    private Dataset outputDataset;


    @Parameter
    private LogService logService;
    @Parameter
    private CommandService commandService;
    @Parameter
    private ConvertService convertService;
    @Parameter
    private UIService uiService;

    @Override
    public void run() {

        // Failure returns before the try, so the finally never releases a lock held by another
        // DrasaLio+ command.
        if (!Regulator.tryLock()) {
            logService.info("A DrasaLio+ plugin is already running");
            return;
        }

        try {
            // One bean per 100000 elements, rounded down, so images under 100000 voxels cost 0.
            // For example, 512x512x100 = 26,214,400 elements costs 262.
            long jobSize = inputDataset.size() / (long) 100000;
            // When the budget falls short, the voucher command opens and run returns; finally
            // still releases the lock.
            if (!BeanCounter.canRedeem(jobSize)) {
                logService.info("Not enough beans for this job: " + jobSize + " needed. Opening 'Check Usage Voucher'...");
                commandService.run(BeanCounterPlugin.class, true);
                return;
            }

            ImagePlus binaryIj1 = (ImagePlus) convertService.convert(inputDataset, ImagePlus.class);
            // One flat array indexed x + y*w + z*w*h.
            float[] ridgeStack = MedialRidgeFilter.getInstance().computeRidgeDistances(binaryIj1);

            // Dimensions are read from the same ImagePlus handed to the filter, so they match the
            // layout of ridgeStack.
            int w = binaryIj1.getWidth();
            int h = binaryIj1.getHeight();
            final int d = binaryIj1.getImageStackSize();
            final int sliceSize = w * h;
            ImageStack medialAxisStack = new ImageStack(w, h, d);
            // Each parallel task fills its own byte array and sets a different slice, so no two
            // tasks write the same data.
            IntStream.range(0, d).parallel().forEach(z -> {
                int sliceOffset = z * sliceSize;
                byte[] slicePixels = new byte[sliceSize];
                for (int y = 0; y < h; y++) {
                    int sliceYOffset = y * w;
                    for (int x = 0; x < w; x++) {
                        final int sliceXYOffset = x + sliceYOffset;
                        final int i = sliceXYOffset + sliceOffset;
                        // The test is strict, so a ridge value of 1.5 becomes 255 while 1.0 stays
                        // 0. Voxels never written stay 0 because each new byte array starts
                        // zeroed.
                        if (ridgeStack[i] > 1) {
                            // Byte -1 is 255 unsigned, the foreground value of an ImageJ binary
                            // image.
                            slicePixels[sliceXYOffset] = -1;
                        }
                    }
                }
                // ImageStack slice numbers start at 1.
                medialAxisStack.setPixels(slicePixels, z + 1);
            });


            ImagePlus medialAxisImage = new ImagePlus(binaryIj1.getTitle() + "_medial_ridge", medialAxisStack);
            // Copying the calibration keeps the output's voxel spacing and unit equal to the
            // input's.
            medialAxisImage.setCalibration(binaryIj1.getCalibration());
            outputDataset = convertService.convert(medialAxisImage, Dataset.class);
            medialAxisImage.close();

            //Inherit the ColorTable
            outputDataset.getImgPlus().setColorTable(inputDataset.getColorTable(0), 0);
            // Without a visible, non-headless UI, the result is only returned through the output
            // parameter.
            if (!uiService.isHeadless() && uiService.isVisible()) {
                uiService.show(outputDataset);
            }
            // Beans are redeemed only once the output exists. Errors skip this, and finally still
            // releases the lock.
            BeanCounter.redeem(getClass().getName(), jobSize);
        } catch(NullPointerException npe) {
            // NullPointerException has to be caught before RuntimeException, its supertype; the
            // reverse order would not compile.
            logService.error("Couldn't run Medial Ridge. Run Check GPUs and try again.");
        } catch (RuntimeException exc) {
            logService.error("Couldn't run Medial Ridge - check that a suitable image is open and that devices are available and selected.");
        } finally {
            // This runs on the early bean return and on both catch paths, so every run that got
            // the lock gives it back.
            Regulator.unlock();
        }
    }

    /**
     * Checks run in order and the first failure cancels with its message. Unlike the Anisotropy+
     * validater, this one has no calibration isotropy warning.
     */
    private void validateImage() {
        if (inputDataset == null) {
            Common.cancelMacroSafe(this, "No image open");
            return;
        }
        if (!AxisUtils.has3SpatialDimensions(inputDataset)) {
            Common.cancelMacroSafe(this, "Need a 3D (X, Y, Z) image");
            return;
        }
        if (AxisUtils.hasChannelDimensions(inputDataset)) {
            Common.cancelMacroSafe(this, "Image cannot be composite. Please split the channels.");
            return;
        }
        if (AxisUtils.hasTimeDimensions(inputDataset)) {
            Common.cancelMacroSafe(this, "Image cannot have time axis. Please split the hyperstack.");
            return;
        }
        if (!ElementUtil.isIJ1Binary(inputDataset, 1000000L)) {
            Common.cancelMacroSafe(this, "Need a binary image");
        }
    }
}
