/*
 * Collects 3D points as int[] and double[] in two raw sets and packs them into one flat float
 * array, four slots per point. The sets hash arrays by identity, so two arrays with equal contents
 * are kept as separate points.
 */
package org.drasalio.plus;

import java.util.HashSet;

final class CoordinateBuffer
{
	HashSet intPoints;
	HashSet doublePoints;

	CoordinateBuffer()
	{
		intPoints = new HashSet();
		doublePoints = new HashSet();
	}

	private double[] packCoordinates()
	{
		// Each point takes four slots, but only the first three are written, so the fourth stays
		// 0.0. For example, two int points and one double point give 12 entries.
		double[] result = new double[4 * (intPoints.size() + doublePoints.size())];
		int index = 0;
		for (Object intPoint : intPoints) {
			int[] point = (int[]) intPoint;
			result[index + 0] = point[0];
			result[index + 1] = point[1];
			result[index + 2] = point[2];
			index += 4;
		}
		for (Object doublePoint : doublePoints) {
			double[] point = (double[]) doublePoint;
			result[index + 0] = point[0];
			result[index + 1] = point[1];
			result[index + 2] = point[2];
			index += 4;
		}
		return result;
	}

	final float[] toFloatArray()
	{
		double[] doubles = packCoordinates();
		int length = doubles.length;
		float[] result = new float[length];
		for (int i = 0; i < length; i++) result[i] = (float) doubles[i];
		return result;
	}

	final void clear()
	{
		intPoints.clear();
		doublePoints.clear();
	}
}
