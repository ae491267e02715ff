/*
 * Builds a medial-ridge mask from a binary 8-bit image stack. Before doing any work it checks a
 * shared lock and a usage balance, and it offers the credit plugin when the balance is empty.
 * RidgePoint.filter returns a float volume with a 2-voxel border around the image. The border is
 * cropped away and voxels above 1 are turned into a new byte stack. Finally the stack is shown and
 * a charge scaled to the voxel count is recorded.
 */
package org.drasalio.plus.ef;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.stream.IntStream;

import org.drasalio.plus.BeanCounter;
import org.drasalio.plus.BeanCounterPlugin;
import org.drasalio.plus.Regulator;
import org.drasalio.util.ImageCheck;
import org.scijava.command.Command;
import org.scijava.command.ContextCommand;

public class RidgePointPlugin extends ContextCommand implements Command{
    public void run(){
        try{
            //-----------REGULATION SHIELD-----------
            if (Regulator.getInstance().isLocked()) {
                IJ.showMessage("DrasaLio+", "A plugin is already running.");
                return;
            }
            //---------------------------------------

            if(BeanCounter.getInstance().getBalance() <= 0){
                new BeanCounterPlugin().run();
                // The credit plugin may not add any balance, so the balance is checked again and
                // the run stops if it is still not positive.
                if(BeanCounter.getInstance().getBalance() <= 0) return;
            }

            //-----------------------------------------
            //Check that the input image is a binary stack...
            ImagePlus inputImage = IJ.getImage();
            if (ImageCheck.isSingleSlice(inputImage) || !ImageCheck.isBinary(inputImage)){
                IJ.showMessage("DrasaLio+","Medial Ridge requires a binary 8-bit image stack");
                return;
            }
            //-----------------------------------------
            try {
                //-------Padded dimensions used by the OpenCL kernels-------
                int p_width = inputImage.getWidth() + 4;
                int p_height = inputImage.getHeight() + 4;
                //-----------------------------------------

                //-------OpenCL kernel handled by singleton class RidgePoint-------
                RidgePoint.getInstance();
                // The result is read as a padded volume, offset by 2 voxels in x, y and z, using
                // p_width and p_height as the row and slice strides.
                float[] outpixels = RidgePoint.filter(inputImage);
                //-----------------------------------------

                //-------Generate output image-------
                int width = inputImage.getWidth();
                int height = inputImage.getHeight();
                int depth = inputImage.getImageStackSize();

                int sliceSize = width * height;
                ImageStack outputStack = new ImageStack(width, height, depth);

                IntStream.range(0, depth).parallel().forEach(z -> {
                    // Skips the 2 leading padded slices, so with a 100x50 image (104x54 padded)
                    // slice z=0 starts at 2*5616 = 11232.
                    int zOff = (z + 2) * p_width * p_height;
                    byte[] outpix = new byte[sliceSize];
                    for (int y = 0; y < height; y++) {
                        int i = y * width;
                        for (int x = 0; x < width; x++) {
                            int m = i + x;
                            // Writing -1 stores 255 in ImageJ's unsigned view, and values of 1 or
                            // below stay 0.
                            if (outpixels[zOff + (y + 2) * p_width + (x + 2)] > 1) outpix[m] = -1;
                        }
                    }
                    // Each parallel task fills a different slice, at ImageJ's 1-based index.
                    outputStack.setPixels(outpix, z + 1);
                });

                ImagePlus outputImage = new ImagePlus(inputImage.getTitle() + "_medial_ridge", outputStack);
                outputImage.setCalibration(inputImage.getCalibration());
                outputImage.setLut(inputImage.getLuts()[0]);
                outputImage.show();
                //---------------------------------------

                BeanCounter.getInstance().charge(getClass().getName(), (long)width*height*depth/(100000L));
            }catch(NullPointerException npe){
                IJ.showMessage("DrasaLio+", "Couldn't run Medial Ridge. Run Check GPUs and try again.");
                // The lock is released so that later runs are not blocked.
                Regulator.getInstance().unlock();
            }

        } catch (RuntimeException e){
            System.out.println("Couldn't run Medial Ridge - check that a suitable image is open and that devices are available and selected.");
            Regulator.getInstance().unlock();
        }
    }
}
