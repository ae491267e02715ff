package net.imagej;

import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;

import net.imagej.axis.Axes;
import net.imagej.axis.AxisType;
import net.imagej.axis.CalibratedAxis;
import net.imagej.display.ColorTables.ColorTable;

/**
 * Stand-in for ImageJ2's Dataset, which no registry serves: an image backed by an ImageJ 1
 * ImagePlus, with the members the DrasaLio+ commands call. Axes are X, Y, then channel, Z and
 * time where the image has more than one plane along them.
 */
public class Dataset {

	private final ImagePlus imp;
	private final ImgPlus imgPlus;

	public Dataset(final ImagePlus imp) {
		this.imp = imp;
		this.imgPlus = new ImgPlus(imp);
	}

	/** The ImagePlus this Dataset wraps */
	public ImagePlus getImagePlus() {
		return imp;
	}

	/** Number of elements in the image */
	public long size() {
		return (long) imp.getWidth() * imp.getHeight() * imp.getStackSize();
	}

	public String getName() {
		return imp.getTitle();
	}

	public ImgPlus getImgPlus() {
		return imgPlus;
	}

	public ColorTable getColorTable(final int plane) {
		return new ColorTable(imp.getProcessor().getLut());
	}

	public int numDimensions() {
		return types().size();
	}

	/** Index of the dimension of the given type, or -1 if the image has none */
	public int dimensionIndex(final AxisType type) {
		return types().indexOf(type);
	}

	public CalibratedAxis axis(final int d) {
		final ij.measure.Calibration cal = imp.getCalibration();
		final AxisType type = types().get(d);
		if (type == Axes.X) return new CalibratedAxis(type, cal.getXUnit(), cal.pixelWidth);
		if (type == Axes.Y) return new CalibratedAxis(type, cal.getYUnit(), cal.pixelHeight);
		if (type == Axes.Z) return new CalibratedAxis(type, cal.getZUnit(), cal.pixelDepth);
		return new CalibratedAxis(type, null, 1.0);
	}

	/** The axis types in dimension order */
	private List<AxisType> types() {
		final List<AxisType> types = new ArrayList<>(List.of(Axes.X, Axes.Y));
		if (imp.getNChannels() > 1) types.add(Axes.CHANNEL);
		if (imp.getNSlices() > 1) types.add(Axes.Z);
		if (imp.getNFrames() > 1) types.add(Axes.TIME);
		return types;
	}
}
