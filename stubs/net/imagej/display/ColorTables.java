package net.imagej.display;

import ij.plugin.LutLoader;
import ij.process.LUT;

/**
 * Stand-in for ImageJ2's colour tables, built from ImageJ 1 LUTs.
 */
public final class ColorTables {

	public static final ColorTable FIRE = new ColorTable(new LUT(LutLoader.getLut("fire"), 0, 255));
	public static final ColorTable GRAYS = new ColorTable(new LUT(LutLoader.getLut("grays"), 0, 255));

	private ColorTables() {}

	/** A colour table: an ImageJ 1 LUT */
	public static final class ColorTable {
		public final LUT lut;

		public ColorTable(final LUT lut) {
			this.lut = lut;
		}
	}
}
