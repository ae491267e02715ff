package net.imagej;

import ij.ImagePlus;

import org.scijava.convert.AbstractConverter;
import org.scijava.convert.Converter;
import org.scijava.plugin.Plugin;

/**
 * Stand-in for ImageJ2's converter from Dataset to ImagePlus: hands on the wrapped ImagePlus.
 */
@Plugin(type = Converter.class)
public class DatasetToImagePlusConverter extends AbstractConverter<Dataset, ImagePlus> {

	@Override
	@SuppressWarnings("unchecked")
	public <T> T convert(final Object src, final Class<T> dest) {
		return (T) ((Dataset) src).getImagePlus();
	}

	@Override
	public Class<ImagePlus> getOutputType() {
		return ImagePlus.class;
	}

	@Override
	public Class<Dataset> getInputType() {
		return Dataset.class;
	}
}
