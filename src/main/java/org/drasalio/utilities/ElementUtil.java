package org.drasalio.utilities;

import ij.ImagePlus;
import ij.ImageStack;

import net.imagej.Dataset;

/**
 * Checks of the element values of an image.
 */
public final class ElementUtil {

	private ElementUtil() {}

	/**
	 * True if the image is 8-bit and holds only the ImageJ 1 binary values 0 and 255. At most
	 * maxElements elements are read, slice by slice from the first.
	 */
	public static boolean isIJ1Binary(final Dataset dataset, final long maxElements) {
		final ImagePlus imp = dataset.getImagePlus();
		if (imp.getType() != ImagePlus.GRAY8) return false;
		final ImageStack stack = imp.getStack();
		long read = 0;
		for (int z = 1; z <= stack.getSize() && read < maxElements; z++) {
			final byte[] pixels = (byte[]) stack.getPixels(z);
			for (int i = 0; i < pixels.length && read < maxElements; i++, read++) {
				if (pixels[i] != 0 && pixels[i] != (byte) 255) return false;
			}
		}
		return true;
	}
}
