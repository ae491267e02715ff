package net.imagej.units;

import org.scijava.plugin.Plugin;
import org.scijava.service.AbstractService;
import org.scijava.service.SciJavaService;
import org.scijava.service.Service;

/**
 * Stand-in for ImageJ2's unit service: converts values between length units of the metric
 * system. Blank units and "pixel" convert only to themselves.
 */
@Plugin(type = Service.class)
public class UnitService extends AbstractService implements SciJavaService {

	private static final String[] UNITS = { "nm", "µm", "um", "micron", "mm", "cm", "m" };
	private static final double[] METRES = { 1e-9, 1e-6, 1e-6, 1e-6, 1e-3, 1e-2, 1 };

	public double value(final double inputValue, final String inputUnit, final String outputUnit) {
		if (inputUnit == null ? outputUnit == null : inputUnit.equals(outputUnit)) return inputValue;
		return inputValue * metres(inputUnit) / metres(outputUnit);
	}

	private static double metres(final String unit) {
		for (int i = 0; i < UNITS.length; i++) {
			if (UNITS[i].equals(unit)) return METRES[i];
		}
		throw new IllegalArgumentException("Unknown length unit: " + unit);
	}
}
