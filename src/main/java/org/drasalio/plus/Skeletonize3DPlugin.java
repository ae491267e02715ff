/*
 * Runs GPU skeletonisation on a binary 3D image as a menu command, charged against a bean balance.
 * run takes the Regulator lock and works out the job cost from the element count. When BeanCounter
 * cannot cover that cost, it opens the voucher command instead. Otherwise the dataset is converted
 * to an ImagePlus and skeletonised by OpenClSkeletonizer into one flat byte array. That array is
 * split back into slices, given the input's calibration and colour table, and published as the
 * output dataset. validateImage runs as the input's validater and cancels on anything that is not
 * a single-channel, time-free 3D binary image.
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
import org.scijava.app.StatusService;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.convert.ConvertService;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.ui.UIService;

/**
 * Skeletonize 3D+: turns the flat skeleton array into a stack with the input's calibration and
 * LUT.
 */
@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Skeletonize 3D+")
public class Skeletonize3DPlugin extends DrasaLioCommand implements Command {

    /**
     * validateImage is named as this parameter's validater, so its checks run on the chosen input
     * before run is called.
     */
    @Parameter(type = ItemIO.INPUT, label = "Input Image", validater = "validateImage")
    private Dataset inputDataset;

    @Parameter(label = "Skeletonized", type = ItemIO.OUTPUT)
    private Dataset outputDataset;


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

    @Override
    public void run() {
        // isCanceled is true when validateImage cancelled the command, so run then does nothing.
        if (isCanceled()) return;

        // tryLock lets only one DrasaLio+ job run at a time. This return comes before the try, so
        // the finally below does not unlock a lock this call never took.
        if (!Regulator.tryLock()) {
            logService.info("A DrasaLio+ plugin is already running");
            return;
        }

        try {
            // One bean per 100000 elements, rounded down. 512x512x100 costs 262, and anything
            // under 100000 voxels costs 0.
            long jobSize = inputDataset.size() / (long) 100000;
            // When the balance is short, nothing is redeemed and the voucher command opens so the
            // user can top up. The return still passes through the finally, which releases the
            // lock.
            if (!BeanCounter.canRedeem(jobSize)) {
                logService.info("Not enough beans for this job: " + jobSize + " needed. Opening 'Check Usage Voucher'...");
                commandService.run(BeanCounterPlugin.class, true);
                return;
            }
            statusService.showStatus("Skeletonize 3D+...");
            ImagePlus imagePlus = (ImagePlus) convertService.convert(inputDataset, ImagePlus.class);
            // Flat byte array; slice z starts at offset z*w*h.
            byte[] skeleton = OpenClSkeletonizer.getInstance().skeletonize(imagePlus);

            int w = imagePlus.getWidth();
            int h = imagePlus.getHeight();
            final int d = imagePlus.getImageStackSize();
            final int sliceSize = w * h;
            ImageStack skeletonStack = new ImageStack(w, h, d);
            // Each parallel task copies into its own array and sets a different slice.
            IntStream.range(0, d).parallel().forEach(sliceIndex -> {
                byte[] slicePixels = new byte[sliceSize];
                // Slice sliceIndex occupies skeleton[sliceIndex*sliceSize,
                // (sliceIndex+1)*sliceSize). For a 4x3 image, slice 2 starts at 24.
                System.arraycopy(skeleton, sliceIndex * sliceSize, slicePixels, 0, sliceSize);
                // ImageStack slice numbers start at 1.
                skeletonStack.setPixels(slicePixels, sliceIndex + 1);
            });

            ImagePlus skeletonImage = new ImagePlus(imagePlus.getTitle() + "_skeleton", skeletonStack);
            // Copying the calibration keeps the skeleton's voxel sizes and units equal to the
            // input's.
            skeletonImage.setCalibration(imagePlus.getCalibration());
            outputDataset = convertService.convert(skeletonImage, Dataset.class);
            skeletonImage.close();
            //Inherit the ColorTable
            outputDataset.getImgPlus().setColorTable(inputDataset.getColorTable(0), 0);
            // The result is only shown when a visible UI exists. In headless or macro runs it is
            // still returned through the output parameter.
            if (!uiService.isHeadless() && uiService.isVisible()) {
                uiService.show(outputDataset);
            }
            // Beans are redeemed only after a successful run. Every catch below skips this, and
            // finally releases the lock.
            BeanCounter.redeem(getClass().getName(), jobSize);
        } catch (IntelBugException exc) {
            // Handlers are tried in order. IntelBugException and NullPointerException get their
            // own messages before the general RuntimeException handler, and none of them redeems
            // beans.
            logService.error(exc.getMessage());
        } catch (NullPointerException npe) {
            // A NullPointerException is reported as a device problem and points the user to Check
            // GPUs.
            logService.error("Couldn't run Skeletonize 3D+. Run Check GPUs and try again.");
        } catch (RuntimeException exc) {
            logService.error("Couldn't run Skeletonize3D - check that a suitable image is open");
        } finally {
            Regulator.unlock();
        }
    }

    /**
     * Each failed check cancels through Common.cancelMacroSafe and returns, so only the first
     * problem found is reported.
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
        // The binary test runs last, only on an image already known to be 3D with no channel or
        // time axis.
        if (!ElementUtil.isIJ1Binary(inputDataset, 1000000L)) {
            Common.cancelMacroSafe(this, "Need a binary image");
        }
    }
}
