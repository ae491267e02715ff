package org.drasalio.geometry;

import java.util.concurrent.ThreadLocalRandom;

/** Random unit vectors in 3D. */
public final class Vectors {

	private Vectors() {}

	/**
	 * Returns a random unit vector, uniform on the sphere: z is uniform in [-1, 1] and the angle
	 * about the z axis is uniform in [0, 2π). Safe to call from several threads.
	 *
	 * @return { x, y, z } with length 1
	 */
	public static double[] randomVector() {
		final ThreadLocalRandom random = ThreadLocalRandom.current();
		final double z = 2 * random.nextDouble() - 1;
		final double theta = 2 * Math.PI * random.nextDouble();
		final double r = Math.sqrt(1 - z * z);
		return new double[] { r * Math.cos(theta), r * Math.sin(theta), z };
	}
}
