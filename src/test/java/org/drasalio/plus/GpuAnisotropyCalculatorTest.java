/*
 * Tests two helpers of GpuAnisotropyCalculator on probe rows {ux, uy, uz, length}: scaling each
 * direction by its length, and the degree of anisotropy on probes that end on the surface of an
 * axis-aligned ellipsoid.
 */
package org.drasalio.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GpuAnisotropyCalculatorTest {

	/** Probe results {ux, uy, uz, length} reaching the surface of an axis-aligned ellipsoid */
	private static double[][] probes(final double a, final double b, final double c) {
		final int n = 300;
		final double[][] v = new double[n][];
		for (int i = 0; i < n; i++) {
			final double z = 1 - (2 * i + 1) / (double) n;
			final double r = Math.sqrt(1 - z * z);
			// Same equal-area lattice as elsewhere, turning about 2.39996 rad, the golden angle,
			// per point.
			final double x = r * Math.cos(i * 2.39996), y = r * Math.sin(i * 2.39996);
			// Distance along the unit ray to the surface x²/a² + y²/b² + z²/c² = 1.
			final double length = 1 / Math.sqrt(x * x / (a * a) + y * y / (b * b) + z * z / (c * c));
			v[i] = new double[] { x, y, z, length };
		}
		return v;
	}

	@Test
	public void scaleVectorsMultipliesEachDirectionByItsLength() {
		final double[][] scaled = GpuAnisotropyCalculator.scaleVectors(new double[][] {
			{ 0.6, 0.8, 0, 5 }, { 0, 0, -1, 2.5 } });
		// (0.6, 0.8, 0) times 5 gives (3, 4, 0).
		assertArrayEquals(new double[] { 3, 4, 0 }, scaled[0], 1e-12);
		assertArrayEquals(new double[] { 0, 0, -2.5 }, scaled[1], 1e-12);
	}

	@Test
	public void degreeOfAnisotropyIsZeroForASphereAndOneMinusShortOverLongSquared() {
		assertEquals(0, GpuAnisotropyCalculator.degreeOfAnisotropy(probes(7, 7, 7)), 1e-12);
		// Radii 1, 4, 2: shortest 1, longest 4, so 1 - (1/4)² = 15/16.
		assertEquals(1 - 1 / 16d, GpuAnisotropyCalculator.degreeOfAnisotropy(probes(1, 4, 2)), 1e-9);
	}
}
