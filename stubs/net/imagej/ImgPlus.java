package net.imagej;

import ij.ImagePlus;

import net.imagej.display.ColorTables.ColorTable;

/**
 * Stand-in for ImageJ2's ImgPlus: display range and colour table of the wrapped ImagePlus.
 */
public class ImgPlus {

	private final ImagePlus imp;

	ImgPlus(final ImagePlus imp) {
		this.imp = imp;
	}

	/**
	 * Ignores channel and sets the whole image's range; ImageJ2 stores per-channel minima.
	 */
	public void setChannelMinimum(final int channel, final double min) {
		imp.setDisplayRange(min, imp.getDisplayRangeMax());
	}

	public void setChannelMaximum(final int channel, final double max) {
		imp.setDisplayRange(imp.getDisplayRangeMin(), max);
	}

	public void setColorTable(final ColorTable table, final int plane) {
		final double min = imp.getDisplayRangeMin();
		final double max = imp.getDisplayRangeMax();
		imp.setLut(table.lut);
		imp.setDisplayRange(min, max);
	}
}
