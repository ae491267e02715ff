/*
 * Runs ellipsoid fitting on the current image and shows the results. It stops early if the
 * Regulator is locked, if the bean balance is still not positive after the top-up plugin runs, or
 * if the image is not a binary, isotropic, multi-slice stack. A dialog collects seed spacings, an
 * iteration limit and output choices, which are written into EllipsoidFactorSettings before
 * EllipsoidFactor.optimise runs. The user is then charged, and each chosen output is built from
 * the fitter's shared ellipsoids array and idImage, a flat voxel array of ellipsoid indices. While
 * the fit runs, Esc on the image window asks the fitter to terminate.
 */
package org.drasalio.plus.ef;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.process.FloatProcessor;
import ij.process.LUT;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import net.imagej.display.ColorTables;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.drasalio.plus.BeanCounter;
import org.drasalio.plus.BeanCounterPlugin;
import org.drasalio.plus.Regulator;
import org.drasalio.util.ImageCheck;
import org.scijava.command.Command;
import org.scijava.command.ContextCommand;

/**
 * Implements the Ellipsoid Factor plugin.
 */
public class EllipsoidFactorPlugin extends ContextCommand implements
		KeyListener, Command {

	/**
	 * Set from the Output checkboxes after the dialog closes and read only once fitting has
	 * finished.
	 */
	private boolean outputEfImage, outputFlinnPlot,
					outputIdImage, outputPerformanceData;

	public void run() {
		ImagePlus imp = null;
		try {
			if (Regulator.getInstance().isLocked()) {
				IJ.showMessage("DrasaLio+", "A plugin is already running.");
				return;
			}
				
			// The top-up plugin gets one chance to raise the balance, and the command goes on only
			// if the balance is then positive.
			if (BeanCounter.getInstance().getBalance() <= 0) {
				new BeanCounterPlugin().run();
				if (BeanCounter.getInstance().getBalance() <= 0) {
					return;
				}
			}
			imp = IJ.getImage();
			// Esc on the canvas or window reaches keyPressed while the fit is running; finally
			// removes the listeners again.
			imp.getCanvas().addKeyListener(this);
			imp.getWindow().addKeyListener(this);
			if (ImageCheck.isSingleSlice(imp) || !ImageCheck.isBinary(imp)
					|| !ImageCheck.isVoxelIsotropic(imp, 0.01)) {
				IJ.showMessage("DrasaLio+",
						"Ellipsoid Factor requires a binary 8-bit image stack with isotropic pixel spacing");
				
				return;
			}
			
			EllipsoidFactorSettings.getInstance();
			if(EllipsoidFactorSettings.getDevices() == null) {
				throw new RuntimeException("Devices have not been set up. Run Check GPUs and try again.");
			}
			
			int gridSpacing = EllipsoidFactorSettings.getInstance()
					.getGridSpacing();
			int skeletonSpacing = EllipsoidFactorSettings.getInstance()
					.getSkeletonSpacing();
			int ridgeSpacing = EllipsoidFactorSettings.getInstance()
					.getRidgeSpacing();
			final GenericDialog gd = new GenericDialog("Ellipsoid Factor+");
			gd.addMessage("Seed point options");
			// Each seed box starts checked only when its stored spacing is positive, so a spacing
			// of 0 is how a disabled seed type is kept between runs.
			gd.addCheckboxGroup(
					1,
					3,
					new String[] { "Grid_seeds", "Skeleton_seeds",
							"Ridge_seeds" }, new boolean[] { gridSpacing > 0,
							skeletonSpacing > 0, ridgeSpacing > 0 });
			gd.addNumericField("Grid_point_spacing", gridSpacing);
			gd.addNumericField("Skeleton_point_spacing", skeletonSpacing);
			gd.addNumericField("Ridge_point_spacing", ridgeSpacing);
			
			gd.addMessage("Ellipsoid fitting options");
			gd.addNumericField("Max_iterations", EllipsoidFactorSettings.getInstance()
					.getMaxIterations());

			gd.addMessage("Output options");
			gd.addCheckboxGroup(4, 1, new String[]{"EF_image", "Flinn_plot", "ID_image",
					"Performance_data"}, new boolean[] {true, true, false, false});


			gd.showDialog();

			if (gd.wasCanceled()) {
				return;
			}
			// GenericDialog hands out numbers and booleans from separate queues in the order they
			// were added, so alternating the calls still pairs each spacing with its own box. An
			// unchecked box forces the spacing to 0: for example, grid off with 8 typed gives
			// gridSpacing 0.
			gridSpacing = (int) gd.getNextNumber();
			if (gd.getNextBoolean() == false)
				gridSpacing = 0;
			skeletonSpacing = (int) gd.getNextNumber();
			if (gd.getNextBoolean() == false)
				skeletonSpacing = 0;
			ridgeSpacing = (int) gd.getNextNumber();
			if (gd.getNextBoolean() == false)
				ridgeSpacing = 0;

			EllipsoidFactorSettings settings = EllipsoidFactorSettings.getInstance();
			// Each write is guarded by assertNotLocked, whose IllegalStateException reaches the
			// outer catch and is shown as a message.
			EllipsoidFactorSettings.assertNotLocked();
			settings.gridSpacing = Math.max(gridSpacing, 0);
			settings = EllipsoidFactorSettings.getInstance();
			EllipsoidFactorSettings.assertNotLocked();
			settings.skeletonSpacing = Math.max(skeletonSpacing, 0);
			settings = EllipsoidFactorSettings.getInstance();
			EllipsoidFactorSettings.assertNotLocked();
			settings.ridgeSpacing = Math.max(ridgeSpacing, 0);

			EllipsoidFactorSettings.getInstance();
			// The fourth numeric field; any value below 1 is stored as 1.
			int maxIterations = (int) gd.getNextNumber();
			EllipsoidFactorSettings.assertNotLocked();
			EllipsoidFactorSettings.MAX_ITERATIONS = Math.max(maxIterations, 1);

			// The remaining booleans are the output boxes in the order they were added: EF, Flinn,
			// ID, Performance.
			outputEfImage = gd.getNextBoolean();
			outputFlinnPlot = gd.getNextBoolean();
			outputIdImage = gd.getNextBoolean();
			outputPerformanceData = gd.getNextBoolean();
			
			IJ.showStatus("Fitting ellipsoids...");
			
			try {
				EllipsoidFactor.getInstance().optimise(imp);
			} catch(NullPointerException ex) {
				IJ.showMessage("DrasaLio+", "Couldn't run Ellipsoid Factor. Run Check GPUs, restart ImageJ, and try again.");
				
				Regulator.getInstance().unlock();
				
				return;
			}
			
			// Charge user credits
			final int balance = EllipsoidFactor.getInstance().ellipsoids.length - 1;
			BeanCounter.getInstance().charge(this.getClass().getName(), balance);

			// Each slice copies wh ints starting at i*wh, so entry j of a slice is pixel j in
			// row-major order. Index 0 becomes NaN so unfilled voxels show as background under the
			// 1..ellipsoids.length display range.
			if (outputIdImage) {
				int width = imp.getWidth();
				int height = imp.getHeight();
				int depth = imp.getImageStackSize();
				int wh = width*height;
				int[] idImage = EllipsoidFactor.getInstance().idImage;
				// This constructor creates depth empty slots that setPixels fills by 1-based
				// index; the EF stack instead grows with addSlice.
				ImageStack stack = new ImageStack(width, height, depth);
				for (int i = 0; i < depth; i++) {
					int[] slice_idx = new int[wh];
					float[] slice_data = new float[wh];
					System.arraycopy(idImage, i*wh, slice_idx, 0, wh);
					for (int j = 0; j < wh; j++) {
						int id;
						if ((id = slice_idx[j]) == 0)
							slice_data[j] = Float.NaN;
						else
							slice_data[j] = id;
					}
					stack.setPixels(slice_data, i+1);
				}
				ImagePlus out = new ImagePlus(imp.getTitle() + " Ellipsoid ID",
						stack);
				out.setDisplayRange(1, EllipsoidFactor.getInstance().ellipsoids.length);
				LUT fire_lut = makeFire();
				out.setLut(fire_lut);
				out.show();
			}
			if (outputEfImage) {
				// This for-loop creates the EF output image
				int width = imp.getWidth();
				int height = imp.getHeight();
				int depth = imp.getImageStackSize();
				int wh = width*height;
				QuickEllipsoid[] ellipsoids = EllipsoidFactor.getInstance().ellipsoids;
				int[] idImage = EllipsoidFactor.getInstance().idImage;
				ImageStack stack = new ImageStack(width, height);
				for (int i = 0; i < depth; i++) {
					FloatProcessor slice = new FloatProcessor(width, height);
					// Starting every pixel at NaN leaves voxels with no ellipsoid blank.
					slice.set(Double.NaN);

					int z_offset = i*wh;
					for (int j = 0; j < wh; j++) {
						int id;
						if ((id = idImage[z_offset+j]) <= 0)
							continue;
						double[] semiaxes = ellipsoids[id].getSortedRadii();
						// With ascending radii both ratios lie in 0..1, which fits the -1..1
						// display range. For example, radii 1,2,4 give 0.5-0.5 = 0, and radii
						// 1,1,4 give 1-0.25 = 0.75.
						slice.setf(j, (float)(semiaxes[0]/semiaxes[1] - semiaxes[1]/semiaxes[2]));
					}

					stack.addSlice(slice);
				}
				ImagePlus out = new ImagePlus(imp.getTitle() + " EF", stack);
				out.setDisplayRange(-1, 1);
				LUT fire_lut = makeFire();
				out.setLut(fire_lut);
				out.show();
			}
			if (outputFlinnPlot) {
				QuickEllipsoid[] ellipsoids = EllipsoidFactor.getInstance().ellipsoids;
				int[] idImage = EllipsoidFactor.getInstance().idImage;
				// Core data is a 512x512 array of floats (1 MiB)
				// First axis is the ba ratio
				// Second axis is the cb ratio, bounded at unity
				float[] flinn_data = new float[512*512];

				// Voxels are counted, not ellipsoids, so an ellipsoid adds one to its bin for
				// every voxel it covers.
				for (int i = 0; i < idImage.length; i++) {
					int id;
					if ((id = idImage[i]) <= 0)
						continue;

					double[] semiaxes = ellipsoids[id].getSortedRadii();
					double ba = semiaxes[0]/semiaxes[1];
					// b/c picks the column and 1-a/b picks the row, so a/b = 1 lands in row 0. For
					// radii 1,2,4, both indices are round(255.5) = 256, giving idx 256*512+256 =
					// 131328.
					int cb_idx = (int) Math.round(semiaxes[1]/semiaxes[2] * 511.0);
					int ba_idx = (int) Math.round((1 - ba) * 511.0);
					int idx = ba_idx * 512 + cb_idx;
					flinn_data[idx]++;
				}

				FloatProcessor slice = new FloatProcessor(512, 512, flinn_data);
				Calibration cal = new Calibration();
				cal.setXUnit("b/c");
				cal.setYUnit("a/b");
				// A pixel size of 1/512 makes each calibrated axis span 0..1, and the inverted Y
				// axis puts row 0 at the top end of a/b.
				cal.pixelWidth = 1.0/512.0;
				cal.pixelHeight = 1.0/512.0;
				cal.setInvertY(true);
				ImagePlus out = new ImagePlus(imp.getTitle() + " Flinn", slice);
				out.setCalibration(cal);
				out.setDisplayRange(0, slice.getMax());
				out.show();
			}
			if (this.outputPerformanceData) {
				int width = imp.getWidth();
				int height = imp.getHeight();
				int depth = imp.getImageStackSize();
				int wh = width*height;
				int[] idImage = EllipsoidFactor.getInstance().idImage;
				int precount = 0;
				int postcount = 0;
				for (int i = 0; i < depth; i++) {
					// The cast relies on the 8-bit stack already required by the binary check. The
					// filling fraction is voxels with a nonzero ID over foreground voxels, so 750
					// of 1000 logs 0.7500.
					byte[] slice = (byte[]) imp.getStack().getPixels(1+i);
					int z = i*wh;
					for (int j = 0; j < wh; j++) {
						if (slice[j] != 0) precount++;
						if (idImage[z+j] != 0) postcount++;
					}
				}
				IJ.log("Filling fraction: "+IJ.d2s(postcount/(double)precount,4));

				double sum = 0;
				int count = 0;
				idImage = EllipsoidFactor.getInstance().idImage;
				QuickEllipsoid[] ellipsoids = EllipsoidFactor.getInstance().ellipsoids;
				// The mean is taken over voxels, so an ellipsoid covering 100 voxels counts 100
				// times.
				for (int i = 0; i < idImage.length; i++) {
					int id;
					if ((id = idImage[i]) <= 0)
						continue;
					count++;
					sum += ellipsoids[id].getVolume();
				}

				IJ.log("Average volume: "+IJ.d2s(sum/count, 2));
			}
		} catch (RuntimeException ex) {
			// This includes the IllegalStateException from assertNotLocked; in every case the
			// Regulator is unlocked before returning.
			IJ.showMessage("DrasaLio+", "Couldn't run Ellipsoid Factor: " + ex.getMessage());
			
			Regulator.getInstance().unlock();
		} finally {
			// The listeners are removed only while the window still exists, since they were
			// attached to its canvas and window.
			if (imp != null && imp.getWindow() != null) {
				imp.getCanvas().removeKeyListener(this);
				imp.getWindow().removeKeyListener(this);
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// no-op
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Only Esc acts, and it asks the running fit to stop; other keys are ignored.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			System.out.println("Esc key pressed, terminating...");
			EllipsoidFactor.getInstance().terminate();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// no-op
	}

	/**
	 * Creates a new fire lookup table
	 */
	private static LUT makeFire() {
		// The LUT constructor takes the rows of the ImageJ FIRE table as red, green and blue for
		// an 8-bit, 256-entry table.
		byte[][] values = ColorTables.FIRE.getValues();
		return new LUT(8, 256, values[0], values[1], values[2]);
	}
}
