package org.drasalio.ops.ellipsoid;

import java.util.Arrays;

/** Immutable ellipsoid given by its centre, semi-axis lengths and unit axis directions. */
public class QuickEllipsoid {

	/** Semi-axis lengths, radii[k] belonging to column k of the rotation. */
	private final double[] radii;
	/** Centre (x, y, z). */
	private final double[] centre;
	/** Rotation matrix: column k is the unit direction of radii[k], rotation[row][column]. */
	private final double[][] rotation;
	/** Radii in ascending order. */
	private final double[] sortedRadii;
	/** 4/3·π·r0·r1·r2. */
	private final double volume;

	/**
	 * Creates an ellipsoid. The arrays are copied.
	 *
	 * @param radii semi-axis lengths (r0, r1, r2), in any order
	 * @param centre centre (x, y, z)
	 * @param eigenvectors 3 × 3 matrix laid out as rows, eigenvectors[row][k]; column k is the
	 *          unit axis of radii[k], so eigenvectors[0] holds the x components of the three axes
	 */
	public QuickEllipsoid(final double[] radii, final double[] centre,
		final double[][] eigenvectors) {
		this.rotation = new double[3][];
		for (int row = 0; row < 3; row++) {
			this.rotation[row] = eigenvectors[row].clone();
		}
		this.radii = radii.clone();
		this.centre = centre.clone();
		this.sortedRadii = radii.clone();
		Arrays.sort(this.sortedRadii);
		this.volume = 4.0 / 3.0 * Math.PI * radii[0] * radii[1] * radii[2];
	}

	/**
	 * @return a copy of the centre (x, y, z)
	 */
	public double[] getCentre() {
		return centre.clone();
	}

	/**
	 * @return a copy of the radii in the constructor's order, radii[k] matching column k of
	 *         {@link #getRotation()}
	 */
	public double[] getRadii() {
		return radii.clone();
	}

	/**
	 * @return a copy of the radii in ascending order, so r0 ≤ r1 ≤ r2 (e.g. 3, 1, 2 gives 1, 2, 3)
	 */
	public double[] getSortedRadii() {
		return sortedRadii.clone();
	}

	/**
	 * @return 4/3·π·r0·r1·r2, e.g. 4/3·π for the unit sphere
	 */
	public double getVolume() {
		return volume;
	}

	/**
	 * Returns the rotation R as rows, R[row][k]: column k is the unit axis of radii[k]. Row i
	 * therefore holds the i-th coordinate of each axis, so |(R[i][0]·r0, R[i][1]·r1, R[i][2]·r2)|
	 * is the half extent of the ellipsoid along coordinate axis i.
	 *
	 * @return a copy of the 3 × 3 rotation matrix
	 */
	public double[][] getRotation() {
		final double[][] copy = new double[3][];
		for (int row = 0; row < 3; row++) {
			copy[row] = rotation[row].clone();
		}
		return copy;
	}

	/**
	 * Returns T = R·diag(1/r0², 1/r1², 1/r2²)·Rᵀ, so a point x lies inside or on the ellipsoid
	 * when (x − c)ᵀ·T·(x − c) ≤ 1. T is symmetric, so its rows equal its columns.
	 *
	 * @return a new 3 × 3 matrix, T[row][column]
	 */
	public double[][] getEllipsoidTensor() {
		final double[] inverseSquares = new double[3];
		for (int k = 0; k < 3; k++) {
			inverseSquares[k] = 1 / (radii[k] * radii[k]);
		}
		final double[][] tensor = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = i; j < 3; j++) {
				double sum = 0;
				for (int k = 0; k < 3; k++) {
					sum += rotation[i][k] * inverseSquares[k] * rotation[j][k];
				}
				tensor[i][j] = sum;
				tensor[j][i] = sum;
			}
		}
		return tensor;
	}
}
