/*
 * Checks that FitEllipsoid.yuryPetrov recovers a known ellipsoid from points on its surface. The
 * test maps evenly spread unit directions through a rotated, scaled and shifted ellipsoid. It then
 * compares the fitted centre, the radii in descending order and each fitted axis, up to sign, with
 * the generating ones.
 */
package org.drasalio.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FitEllipsoidTest {

	/** n directions spread evenly over the unit sphere (Fibonacci lattice) */
	static double[][] directions(final int n) {
		final double[][] u = new double[n][];
		for (int i = 0; i < n; i++) {
			// z steps by 2/n from 1 - 1/n, one point per equal-area band; n = 200 gives z from
			// 0.995 to -0.995.
			final double z = 1 - (2 * i + 1) / (double) n;
			final double r = Math.sqrt(1 - z * z);
			// Each point turns by the golden angle, about 2.39996 rad.
			final double phi = i * Math.PI * (3 - Math.sqrt(5));
			u[i] = new double[] { r * Math.cos(phi), r * Math.sin(phi), z };
		}
		return u;
	}

	@Test
	public void recoversCentreRadiiAndAxesOfARotatedEllipsoid() {
		// axes: rotate x, y, z by 30 degrees about z, then 40 degrees about x
		final double c = Math.cos(Math.toRadians(30)), s = Math.sin(Math.toRadians(30));
		final double cx = Math.cos(Math.toRadians(40)), sx = Math.sin(Math.toRadians(40));
		// Row k is the unit axis that radii[k] lies along.
		final double[][] axes = { { c, s * cx, s * sx }, { -s, c * cx, c * sx }, { 0, -sx, cx } };
		final double[] radii = { 2, 5, 3 };
		final double[] centre = { 1, -2, 3 };
		final double[][] points = directions(200);
		for (final double[] u : points) {
			final double[] p = centre.clone();
			for (int k = 0; k < 3; k++)
				for (int j = 0; j < 3; j++)
					p[j] += u[k] * radii[k] * axes[k][j];
			// Overwrites each direction in place, so points ends up holding the surface points p =
			// centre + sum of u[k] * radii[k] * axes[k].
			System.arraycopy(p, 0, u, 0, 3);
		}

		final Object[] fit = FitEllipsoid.yuryPetrov(points);

		assertArrayEquals(centre, (double[]) fit[0], 1e-9);
		assertArrayEquals(new double[] { 5, 3, 2 }, (double[]) fit[1], 1e-9);
		final double[][] fitted = (double[][]) fit[2];
		final int[] expectedAxis = { 1, 2, 0 }; // radius 5, 3, 2
		for (int k = 0; k < 3; k++) {
			final double[] axis = axes[expectedAxis[k]];
			// Fitted axes are read as columns, fitted[j][k]; comparing |dot| with 1 accepts either
			// sign.
			final double dot = fitted[0][k] * axis[0] + fitted[1][k] * axis[1] + fitted[2][k] * axis[2];
			assertEquals("axis of radius " + k, 1, Math.abs(dot), 1e-9);
		}
	}
}
