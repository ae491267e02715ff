/*
 * Wraps each ImagePlus in a new Dataset and ignores the requested destination class.
 */
package net.imagej;

import ij.ImagePlus;

import org.scijava.convert.AbstractConverter;
import org.scijava.convert.Converter;
import org.scijava.plugin.Plugin;

/**
 * Stand-in for ImageJ2's converter from ImagePlus to Dataset: wraps the ImagePlus.
 */
@Plugin(type = Converter.class)
public class ImagePlusToDatasetConverter extends AbstractConverter<ImagePlus, Dataset> {

	@Override
	@SuppressWarnings("unchecked")
	public <T> T convert(final Object src, final Class<T> dest) {
		return (T) new Dataset((ImagePlus) src);
	}

	@Override
	public Class<Dataset> getOutputType() {
		return Dataset.class;
	}

	@Override
	public Class<ImagePlus> getInputType() {
		return ImagePlus.class;
	}
}
