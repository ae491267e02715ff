package org.drasalio.ops.ellipsoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuickEllipsoidTest {

	@Test
	public void sortsRadiiAndScoresEachAxisTipOne() {
		final double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		// Turned 30 degrees about z; column k is the axis of radii[k]
		final double[][] rotation = { { c, -s, 0 }, { s, c, 0 }, { 0, 0, 1 } };
		final double[] radii = { 3, 1, 2 };
		final QuickEllipsoid e = new QuickEllipsoid(radii, new double[] { 5, 6, 7 }, rotation);

		assertArrayEquals(new double[] { 1, 2, 3 }, e.getSortedRadii(), 0);
		assertEquals(4.0 / 3 * Math.PI * 6, e.getVolume(), 1e-12);

		final double[][] t = e.getEllipsoidTensor();
		for (int k = 0; k < 3; k++) {
			// Offset from the centre to the tip of axis k, and half way there
			final double[] d = { rotation[0][k] * radii[k], rotation[1][k] * radii[k],
				rotation[2][k] * radii[k] };
			assertEquals(1, score(t, d, 1), 1e-12);
			assertEquals(0.25, score(t, d, 0.5), 1e-12);
		}
	}

	private static double score(final double[][] t, final double[] d, final double f) {
		double sum = 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				sum += f * d[i] * t[i][j] * f * d[j];
		return sum;
	}
}
