package org.drasalio.utilities;

import net.imagej.Dataset;
import net.imagej.axis.Axes;
import net.imagej.axis.AxisType;
import net.imagej.axis.CalibratedAxis;
import net.imagej.units.UnitService;

/**
 * Checks of the dimensions and spatial calibration of an image.
 */
public final class AxisUtils {

	private AxisUtils() {}

	public static boolean has3SpatialDimensions(final Dataset dataset) {
		return dataset.dimensionIndex(Axes.X) >= 0 && dataset.dimensionIndex(Axes.Y) >= 0 &&
			dataset.dimensionIndex(Axes.Z) >= 0;
	}

	public static boolean hasChannelDimensions(final Dataset dataset) {
		return dataset.dimensionIndex(Axes.CHANNEL) >= 0;
	}

	public static boolean hasTimeDimensions(final Dataset dataset) {
		return dataset.dimensionIndex(Axes.TIME) >= 0;
	}

	/**
	 * True when the spatial scales, in the unit of the first spatial axis, differ by no more than
	 * the tolerance.
	 */
	public static boolean isSpatialCalibrationsIsotropic(final Dataset dataset,
		final double tolerance, final UnitService unitService)
	{
		return getAnisotropy(dataset, unitService) <= tolerance;
	}

	/**
	 * Anisotropy of the spatial calibration: (largest scale - smallest scale) / smallest scale,
	 * with all scales in the unit of the first spatial axis. 0 for an isotropic image, NaN if the
	 * units can't be converted.
	 */
	public static double getAnisotropy(final Dataset dataset, final UnitService unitService) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		String unit = null;
		for (final AxisType type : new AxisType[] { Axes.X, Axes.Y, Axes.Z }) {
			final int d = dataset.dimensionIndex(type);
			if (d < 0) continue;
			final CalibratedAxis axis = dataset.axis(d);
			if (unit == null) unit = axis.unit();
			final double scale;
			try {
				scale = unitService.value(axis.averageScale(0, 1), axis.unit(), unit);
			}
			catch (final IllegalArgumentException e) {
				return Double.NaN;
			}
			min = Math.min(min, scale);
			max = Math.max(max, scale);
		}
		return (max - min) / min;
	}
}
