package net.imagej;

import ij.ImagePlus;

import net.imagej.axis.Axes;
import net.imagej.axis.AxisType;
import net.imagej.axis.CalibratedAxis;
import net.imagej.display.ColorTables.ColorTable;

/**
 * Stand-in for ImageJ2's Dataset, which no registry serves: an image backed by an ImageJ 1
 * ImagePlus, with the members the DrasaLio+ commands call. Axes are X, Y, then Z, channel and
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
		return 2 + (imp.getNSlices() > 1 ? 1 : 0) + (imp.getNChannels() > 1 ? 1 : 0) +
			(imp.getNFrames() > 1 ? 1 : 0);
	}

	/** Index of the dimension of the given type, or -1 if the image has none */
	public int dimensionIndex(final AxisType type) {
		for (int d = 0; d < numDimensions(); d++) {
			if (axis(d).type() == type) return d;
		}
		return -1;
	}

	public CalibratedAxis axis(final int d) {
		final ij.measure.Calibration cal = imp.getCalibration();
		final AxisType[] types = new AxisType[numDimensions()];
		int n = 0;
		types[n++] = Axes.X;
		types[n++] = Axes.Y;
		if (imp.getNChannels() > 1) types[n++] = Axes.CHANNEL;
		if (imp.getNSlices() > 1) types[n++] = Axes.Z;
		if (imp.getNFrames() > 1) types[n] = Axes.TIME;
		final AxisType type = types[d];
		if (type == Axes.X) return new CalibratedAxis(type, cal.getXUnit(), cal.pixelWidth);
		if (type == Axes.Y) return new CalibratedAxis(type, cal.getYUnit(), cal.pixelHeight);
		if (type == Axes.Z) return new CalibratedAxis(type, cal.getZUnit(), cal.pixelDepth);
		return new CalibratedAxis(type, null, 1.0);
	}
}
