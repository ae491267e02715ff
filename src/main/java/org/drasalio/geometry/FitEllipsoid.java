package org.drasalio.geometry;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/** Least-squares fit of a general ellipsoid to 3D points. */
public final class FitEllipsoid {

	private FitEllipsoid() {}

	/**
	 * Fits Ax²+By²+Cz²+2Dxy+2Exz+2Fyz+2Gx+2Hy+2Iz=1 to the points by linear least squares.
	 * Only the first three entries (x, y, z) of each row are used.
	 *
	 * @param points one point per row, at least 9 rows
	 * @return { centre (double[3]), radii (double[3], largest first), eigenvectors (double[3][3],
	 *         column k is the unit axis of radius k), equation (double[9], A to I) }. A radius is
	 *         NaN or infinite when the fitted quadric is not an ellipsoid.
	 * @throws IllegalArgumentException if fewer than 9 points are given
	 * @throws org.apache.commons.math3.linear.SingularMatrixException if the points are degenerate
	 *         (e.g. coplanar)
	 */
	public static Object[] yuryPetrov(final double[][] points) {
		if (points == null || points.length < 9) {
			throw new IllegalArgumentException("At least 9 points are needed to fit an ellipsoid");
		}
		final int n = points.length;

		// design matrix: one row per point, one column per coefficient
		final double[][] d = new double[n][];
		final double[] ones = new double[n];
		for (int i = 0; i < n; i++) {
			final double x = points[i][0];
			final double y = points[i][1];
			final double z = points[i][2];
			d[i] = new double[] { x * x, y * y, z * z, 2 * x * y, 2 * x * z, 2 * y * z, 2 * x, 2 * y,
				2 * z };
			ones[i] = 1;
		}
		final RealVector v = new QRDecomposition(new Array2DRowRealMatrix(d, false)).getSolver()
			.solve(new ArrayRealVector(ones, false));
		final double[] equation = v.toArray();

		// quadratic part M and linear part b of x'Mx + 2b'x = 1
		final double a = equation[0], b = equation[1], c = equation[2];
		final double dxy = equation[3], exz = equation[4], fyz = equation[5];
		final RealMatrix m = new Array2DRowRealMatrix(new double[][] { { a, dxy, exz },
			{ dxy, b, fyz }, { exz, fyz, c } }, false);
		final RealVector lin = new ArrayRealVector(new double[] { equation[6], equation[7],
			equation[8] }, false);

		// centre solves M c = -b; about the centre the surface is y'My = 1 - b'c
		final RealVector centre = new LUDecomposition(m).getSolver().solve(lin.mapMultiply(-1));
		final double k = 1 - lin.dotProduct(centre);

		final EigenDecomposition eigen = new EigenDecomposition(m.scalarMultiply(1 / k));
		final double[] eigenvalues = eigen.getRealEigenvalues();
		final Integer[] order = { 0, 1, 2 };
		final double[] r = new double[3];
		for (int i = 0; i < 3; i++) {
			r[i] = 1 / Math.sqrt(eigenvalues[i]);
		}
		// largest radius first, so radii[0] / radii[2] is the longest / shortest axis ratio
		Arrays.sort(order, (p, q) -> Double.compare(r[q], r[p]));

		final double[] radii = new double[3];
		final double[][] eigenvectors = new double[3][3];
		for (int col = 0; col < 3; col++) {
			radii[col] = r[order[col]];
			final RealVector axis = eigen.getEigenvector(order[col]).unitVector();
			for (int row = 0; row < 3; row++) {
				eigenvectors[row][col] = axis.getEntry(row);
			}
		}
		return new Object[] { centre.toArray(), radii, eigenvectors, equation };
	}
}
