package net.imagej.axis;

/**
 * Stand-in for ImageJ2's axis types.
 */
public final class Axes {

	/**
	 * Only five types; ImageJ2's Axes defines more.
	 */
	public static final AxisType X = new AxisType("X", true);
	public static final AxisType Y = new AxisType("Y", true);
	public static final AxisType Z = new AxisType("Z", true);
	public static final AxisType CHANNEL = new AxisType("Channel", false);
	public static final AxisType TIME = new AxisType("Time", false);

	private Axes() {}
}
