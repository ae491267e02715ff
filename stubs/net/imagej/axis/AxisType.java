package net.imagej.axis;

/**
 * Stand-in for ImageJ2's axis type: a named kind of dimension.
 */
public final class AxisType {

	private final String label;
	private final boolean spatial;

	AxisType(final String label, final boolean spatial) {
		this.label = label;
		this.spatial = spatial;
	}

	public boolean isSpatial() {
		return spatial;
	}

	@Override
	public String toString() {
		return label;
	}
}
