package net.imagej.axis;

/**
 * Stand-in for ImageJ2's calibrated axis: a type, a unit and a linear scale.
 */
public final class CalibratedAxis {

	private final AxisType type;
	private final String unit;
	private final double scale;

	public CalibratedAxis(final AxisType type, final String unit, final double scale) {
		this.type = type;
		this.unit = unit;
		this.scale = scale;
	}

	public AxisType type() {
		return type;
	}

	public String unit() {
		return unit;
	}

	public double averageScale(final double rawValue1, final double rawValue2) {
		return scale;
	}
}
