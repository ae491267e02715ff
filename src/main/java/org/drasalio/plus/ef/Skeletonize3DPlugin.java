/*
 * ImageJ command that skeletonizes the current image. It first checks that no run holds the
 * Regulator lock, that the BeanCounter balance is positive, and that the image is a multi-slice
 * binary stack. It then calls Skeletonize3D, shows the result as a new stack with the source
 * calibration and first LUT, and charges by voxel count.
 */
package org.drasalio.plus.ef;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import org.drasalio.plus.BeanCounter;
import org.drasalio.plus.BeanCounterPlugin;
import org.drasalio.plus.Regulator;
import org.drasalio.util.ImageCheck;
import org.scijava.command.Command;
import org.scijava.command.ContextCommand;

public class Skeletonize3DPlugin extends ContextCommand implements Command {
    public void run() {
        try {
            if (Regulator.getInstance().isLocked()) {
                IJ.showMessage("DrasaLio+", "A plugin is already running.");
                return;
            }

            if (BeanCounter.getInstance().getBalance() <= 0) {
                BeanCounterPlugin bean = new BeanCounterPlugin();
                bean.run();
                // The balance is checked again after BeanCounterPlugin runs; a balance that is
                // still not positive ends the command.
                if (BeanCounter.getInstance().getBalance() <= 0) return;
            }

            ImagePlus imp = IJ.getImage();

            if (ImageCheck.isSingleSlice(imp) || !ImageCheck.isBinary(imp)) {
                IJ.showMessage("DrasaLio+", "Skeletonize3D requires a binary 8-bit image stack");
                return;
            }

            IJ.showStatus("Skeletonizing...");

            try {
                Skeletonize3D.getInstance();

                // A null result, returned when the lock is already taken, makes the arraycopy
                // below throw NullPointerException, which the inner catch handles.
                byte[] data = Skeletonize3D.skeletonize(imp);

                int width = imp.getWidth();
                int height = imp.getHeight();
                int slices = imp.getImageStackSize();

                int pixelsPerSlice = width * height;

                ImageStack stack = new ImageStack(width, height, slices);

                for (int s = 0; s < slices; s++) {
                    byte[] slicePixels = new byte[pixelsPerSlice];

                    // Slice s occupies bytes s*W*H up to (s+1)*W*H - 1 of the flat result.
                    System.arraycopy(data, s * pixelsPerSlice, slicePixels, 0, pixelsPerSlice);
                    stack.setPixels(slicePixels, s + 1);
                }

                ImagePlus newImp = new ImagePlus(imp.getTitle() + " Skeletonized", stack);
                newImp.setCalibration(imp.getCalibration());
                newImp.setLut(imp.getLuts()[0]);

                newImp.show();

                // The charge is the voxel count divided by 100000, rounded down: 512x512x100
                // charges 262, and stacks under 100000 voxels charge 0.
                BeanCounter.getInstance().charge(this.getClass().getName(), data.length / 100000);
            }
            catch (NullPointerException nullPointer) {
                IJ.showMessage("DrasaLio+", "Couldn't run Skeletonize 3D. Run Check GPUs and try again.");
                Regulator.getInstance().unlock();
            }
        }
        catch (RuntimeException runtimeException) {
            System.out.println("Couldn't run Skeletonize3D - check that a suitable image is open");
            // Catches other runtime failures, such as a CLException or the IllegalStateException
            // from skeletonize, and releases the lock.
            Regulator.getInstance().unlock();
        }
    }
}
