/*
 * Runs the DrasaLio+ mean-intercept-length anisotropy analysis on a binary 3D image and writes the
 * degree of anisotropy and a fitted ellipsoid to the shared results table. run() takes the
 * Regulator lock, checks the bean balance and converts the dataset to an ImagePlus. It derives a
 * seed count from the image size, pushes the settings into DeviceRegistry and has the GPU
 * calculator produce the probe vectors. It then fits an ellipsoid to the scaled vectors and, on
 * request, shows the result in the 3D Viewer. While the image window is open, Esc cancels the GPU
 * calculation through this command's key listener.
 */
package org.drasalio.plus;

import customnode.CustomLineMesh;
import customnode.CustomPointMesh;

import ij.ImagePlus;

import ij3d.Image3DUniverse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import net.imagej.Dataset;
import net.imagej.units.UnitService;

import org.drasalio.geometry.FitEllipsoid;
import org.drasalio.utilities.AxisUtils;
import org.drasalio.utilities.ElementUtil;
import org.drasalio.utilities.SharedTable;
import org.drasalio.wrapperPlugins.DrasaLioCommand;
import org.drasalio.wrapperPlugins.wrapperUtils.Common;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.scijava.ItemIO;
import org.scijava.app.StatusService;
import org.scijava.command.Command;
import org.scijava.command.CommandService;
import org.scijava.convert.ConvertService;
import org.scijava.log.LogService;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;
import org.scijava.ui.UIService;

@Plugin(type = Command.class, menuPath = "Plugins>DrasaLio>Plus>Anisotropy+")
public class MeanInterceptLengthPlugin extends DrasaLioCommand implements KeyListener, Command {

    @Parameter(type = ItemIO.INPUT, label = "Input Image", validater = "validateImage")
    private Dataset inputDataset;
    /**
     * Passed to DeviceRegistry as the stability tolerance, so the calculator can stop once the
     * variation of the degree of anisotropy over the last stableIterations runs falls below it.
     */
    @Parameter(label = "Stability target", description = "Coefficient of variation in degree of anisotropy to obtain before terminating.",
            required = false, persist = true)
    private double stability = 0.001;
    @Parameter(label = "Stable iterations", description = "The number of prior iterations to use to calculate the coefficient of variation in degree of anisotropy.",
            required = false, persist = true)
    private int stableIterations = 100;
    /**
     * Also the bean balance that must be available before the job starts, checked with
     * BeanCounter.canRedeem in run().
     */
    @Parameter(label = "Minimum iterations", description = "Minimum number of iterations to perform.",
            required = false, persist = true)
    private int minIterations = 512;
    @Parameter(label = "Show 3D result", description = "Display the rose plot, line probe starting points, and the input image in a 3D Viewer window.", required = false, persist = true)
    private boolean do3D = false;

    @Parameter
    private LogService logService;
    @Parameter
    private CommandService commandService;
    @Parameter
    private StatusService statusService;
    @Parameter
    private UIService uiService;
    @Parameter
    private ConvertService convertService;
    @Parameter
    private UnitService unitService;

    /**
     * Makes the anisotropy warning in validateImage appear at most once per command instance,
     * while the image-type checks run on every validation.
     */
    private boolean validated = false;

    @Override
    public void run() {
        if (isCanceled()) return;

        // Only one DrasaLio+ command runs at a time. A second caller returns before the try, so its
        // finally never releases a lock it doesn't hold.
        if (!Regulator.tryLock()) {
            logService.info("A DrasaLio+ plugin is already running");
            return;
        }

        ImagePlus binaryImagePlus = null;
        try {
            // Returning here still passes through finally, so the lock taken above is released.
            if (!BeanCounter.canRedeem(minIterations)) {
                logService.info("Not enough beans for this job, at least " +
                        minIterations + " needed. Opening 'Check Usage Voucher'...");
                commandService.run(BeanCounterPlugin.class, true);
                return;
            }
            binaryImagePlus = (ImagePlus) convertService.convert(inputDataset, ImagePlus.class);
            // Key listeners are only attached to a visible window, so Esc cancelling needs an
            // interactive UI.
            if (!uiService.isHeadless() && uiService.isVisible()) {
                binaryImagePlus.show();

                binaryImagePlus.getCanvas().addKeyListener(this);
                binaryImagePlus.getWindow().addKeyListener(this);
            }
            // Kept as the fallback only when the conversion gives no ImagePlus.
            int seedCount = 1000;
            if (binaryImagePlus != null) {
                int width = binaryImagePlus.getWidth();
                int height = binaryImagePlus.getHeight();
                int depth = binaryImagePlus.getImageStackSize();
                // Half the voxel-space diagonal, squared, over 8. For 100x100x100: sqrt(30000)/2
                // is about 86.6, squared is 7500, and /8 gives 937 seed points.
                double voxelHD = Math.sqrt(width * width + height * height + depth * depth) / 2d;
                seedCount = (int) (voxelHD * voxelHD / 8d);
            }
            // Settings are pushed before the calculation starts.
            DeviceRegistry.getInstance().setSeedCount(seedCount);
            DeviceRegistry.getInstance().setSampleScale(Math.sqrt(3));
            DeviceRegistry.getInstance().setStabilityTolerance(stability);
            DeviceRegistry.getInstance().setStableIterations(stableIterations);
            DeviceRegistry.getInstance().setMinIterations(minIterations);
            statusService.showStatus("Anisotropy+...");
            GpuAnisotropyCalculator.getInstance().calculateAnisotropy(binaryImagePlus);
            double[][] seedPoints = GpuAnisotropyCalculator.getInstance().seedPoints;
            double[][] lineProbeEndPoints = GpuAnisotropyCalculator.getInstance().vectors;
            // mils is built from the same probe vectors as the degree of anisotropy, and it is the
            // input to the ellipsoid fit.
            double[][] mils = GpuAnisotropyCalculator.getInstance().scaleVectors(lineProbeEndPoints);
            double degreeOfAnisotropy = GpuAnisotropyCalculator.getInstance().degreeOfAnisotropy(lineProbeEndPoints);
            // From the reads below, fit[1] holds the three radii and fit[2] a 3x3 matrix whose
            // column j is the axis direction paired with radius j.
            Object[] fit = FitEllipsoid.yuryPetrov(mils);
            // unpack the result
            double[] radii = (double[]) fit[1];
            double[][] directions = (double[][]) fit[2];

            // scale by voxel size and store into SharedTable
            final double xy = binaryImagePlus.getCalibration().pixelWidth;
            final double z = binaryImagePlus.getCalibration().pixelDepth;
            final String unit = binaryImagePlus.getCalibration().getUnit();
            final String sliceLabel = inputDataset.getName();
            SharedTable.add(sliceLabel,"DA", degreeOfAnisotropy);
            // The first two radii are scaled by the pixel width and the third by the slice depth.
            SharedTable.add(sliceLabel, "radius 0 (" + unit + ")", radii[0] * xy);
            SharedTable.add(sliceLabel, "radius 1 (" + unit + ")", radii[1] * xy);
            SharedTable.add(sliceLabel, "radius 2 (" + unit + ")", radii[2] * z);
            // Each column name is m followed by row and column index, and the rows go column by
            // column, so m00, m10 and m20 together form the first axis direction.
            SharedTable.add(sliceLabel, "m00", directions[0][0]);
            SharedTable.add(sliceLabel, "m10", directions[1][0]);
            SharedTable.add(sliceLabel, "m20", directions[2][0]);
            SharedTable.add(sliceLabel, "m01", directions[0][1]);
            SharedTable.add(sliceLabel, "m11", directions[1][1]);
            SharedTable.add(sliceLabel, "m21", directions[2][1]);
            SharedTable.add(sliceLabel, "m02", directions[0][2]);
            SharedTable.add(sliceLabel, "m12", directions[1][2]);
            SharedTable.add(sliceLabel, "m22", directions[2][2]);
            resultsTable = SharedTable.getTable();

            if (do3D && uiService != null && !uiService.isHeadless()) {
                display3DPoints(binaryImagePlus, seedPoints, lineProbeEndPoints, fit);
            }

            // The beans charged equal the number of probe vectors the calculator returned, which
            // can differ from minIterations.
            BeanCounter.redeem(getClass().getName(), lineProbeEndPoints.length);
        } catch (NullPointerException npe) {
            logService.error("Couldn't run Anisotropy+. Run Check GPUs, restart ImageJ, and try again.");
        } catch (Exception e) {
            logService.error("Couldn't run Anisotropy", e);
        } finally {
            Regulator.unlock();
            // Listeners are removed only if a window still exists; a closed or never-shown window
            // is skipped.
            if (binaryImagePlus != null && binaryImagePlus.getWindow() != null) {
                binaryImagePlus.getCanvas().removeKeyListener(this);
                binaryImagePlus.getWindow().removeKeyListener(this);
            }
        }
    }

    /**
     * Builds the 3D view: a point per probe start, a point per probe tip, three lines for the
     * ellipsoid axes, and the image as a volume. All of these are locked in the universe.
     */
    private void display3DPoints(ImagePlus binaryImagePlus, double[][] seedPoints, double[][] endPoints, Object[] fit) {
        double pixelWidth = binaryImagePlus.getCalibration().pixelWidth;
        double pixelHeight =  binaryImagePlus.getCalibration().pixelHeight;
        double sliceDepth =  binaryImagePlus.getCalibration().pixelDepth;
        double w = binaryImagePlus.getWidth();
        double h = binaryImagePlus.getHeight();
        double d = binaryImagePlus.getImageStackSize();
        // All probe start points share one z, which lies past the volume by half its diagonal: for
        // a 100x100x100 stack, (50 + 86.6) times the slice depth.
        double offSetZ = Math.sqrt(w*w+h*h+d*d)/2d;

        //Convert double arrays to Point3f lists
        List<Point3f> probeStartPoints = new ArrayList<>();
        List<Point3f> probeEndPoints = new ArrayList<>();
        for (double[] seedPoint : seedPoints) {
            //centre the points on the origin
            float x = (float) ((seedPoint[0] + w/2d) * pixelWidth);
            float y = (float) ((seedPoint[1] + h/2d) * pixelHeight);
            float z = (float) ((d/2d + offSetZ) * sliceDepth);
            probeStartPoints.add(new Point3f(x, y, z));
        }
        for (double[] lineProbeEndPoint : endPoints) {
            // Each end-point row holds a direction in its first three entries and a length in the
            // fourth, so the tip is the direction times the length times the voxel size.
            double l = lineProbeEndPoint[3];
            float x = (float) (lineProbeEndPoint[0] * l * pixelWidth);
            float y = (float) (lineProbeEndPoint[1] * l * pixelHeight);
            float z = (float) (lineProbeEndPoint[2] * l * sliceDepth);
            probeEndPoints.add(new Point3f(x, y, z));
        }

        CustomPointMesh seedPointsMesh = new CustomPointMesh(probeStartPoints);
        CustomPointMesh vectorPointsMesh = new CustomPointMesh(probeEndPoints);
        Color3f seedColour = new Color3f(1.0f, 1f, 0f);
        Color3f vectorColour = new Color3f(0f, 0.3f, 1f);
        seedPointsMesh.setColor(seedColour);
        seedPointsMesh.setPointSize(1.0f);
        vectorPointsMesh.setColor(vectorColour);
        vectorPointsMesh.setPointSize(2.0f);

        double[] radii = (double[]) fit[1];
        double[][] directions = (double[][]) fit[2];
        //scale the scaling direction vectors by the radius, then by the voxel size
        List<Point3f> radiiPoints = new ArrayList<>();
        radiiPoints.add(new Point3f(0.0f, 0.0f, 0.0f));
        float x = (float) (directions[0][0] * radii[0] * pixelWidth);
        float y = (float) (directions[1][0] * radii[0] * pixelHeight);
        float z = (float) (directions[2][0] * radii[0] * sliceDepth);
        radiiPoints.add(new Point3f(x, y, z));
        radiiPoints.add(new Point3f(0.0f, 0.0f, 0.0f));
        x = (float) (directions[0][1] * radii[1] * pixelWidth);
        y = (float) (directions[1][1] * radii[1] * pixelHeight);
        z = (float) (directions[2][1] * radii[1] * sliceDepth);
        radiiPoints.add(new Point3f(x, y, z));
        radiiPoints.add(new Point3f(0.0f, 0.0f, 0.0f));
        x = (float) (directions[0][2] * radii[2] * pixelWidth);
        y = (float) (directions[1][2] * radii[2] * pixelHeight);
        z = (float) (directions[2][2] * radii[2] * sliceDepth);
        radiiPoints.add(new Point3f(x, y, z));
        CustomLineMesh radiiLines = new CustomLineMesh(radiiPoints, 0, seedColour, 0.0f);

        Image3DUniverse universe = new Image3DUniverse();
        universe.addCustomMesh(seedPointsMesh, "seed points").setLocked(true);
        universe.addCustomMesh(vectorPointsMesh, "MIL points").setLocked(true);
        universe.addCustomMesh(radiiLines, "radii").setLocked(true);
        universe.addVoltex(binaryImagePlus).setLocked(true);
        universe.show();
    }

    /**
     * Called by the framework as the input's validater. Any failed check cancels the command, with
     * the first failure's message, and returns.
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
            return;
        }
        if (!validated) {
            final boolean isotropic = AxisUtils.isSpatialCalibrationsIsotropic(inputDataset, 0.01, unitService);
            if (!isotropic) {
                final double anisotropy = AxisUtils.getAnisotropy(inputDataset, unitService);
                final boolean continueWithAnisotropy = Common.warnAnisotropy(anisotropy, uiService, logService);
                if (!continueWithAnisotropy) {
                    // Declining the warning cancels the command, but validated is still set, so
                    // the warning is not shown again.
                    cancel(null);
                }
            }
            validated = true;
        }
    }


    @Override
    public void keyTyped(KeyEvent keyEvent) { }

    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // Only Esc has an effect, and it stops the GPU calculation that run() is waiting on.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
            logService.info("Esc key pressed, terminating...");
            GpuAnisotropyCalculator.getInstance().cancel();
        }
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) { }
}
