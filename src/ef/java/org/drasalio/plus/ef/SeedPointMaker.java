/*
 * Collects seed voxels from an 8-bit stack using three sources: a regular grid, a 3D skeleton and
 * ridges in a distance map. Each source reads its spacing from EllipsoidFactorSettings and returns
 * at once when it is 0. All of them add to one sorted set, so they can be called in any order and
 * a voxel found twice is stored once. getSeedPointDoubleArray flattens the set, and
 * clearSeedPoints empties it before the next image.
 */
package org.drasalio.plus.ef;

import fiji.process3d.EDT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Filters3D;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import sc.fiji.skeletonize3D.Skeletonize3D_;

public class SeedPointMaker {

	// Points are compared by their coordinates, so a voxel found by two sources is kept once.
	private TreeSet<int[]> seedPointSet = new TreeSet<int[]>(Arrays::compare);

	/**
	 * Tests every spacing-th pixel in x, y and slice, starting at 0, and keeps the nonzero ones;
	 * e.g. spacing 8 on a 20×20×20 stack tests 0, 8 and 16 on each axis, giving at most 27 points.
	 */
	public void gridPoints(ImagePlus imp) {
		int spacing = EllipsoidFactorSettings.getInstance()
				.getGridPointSpacing();
		if (spacing == 0)
			return;

		if (spacing < 0)
			throw new IllegalArgumentException("spacing must be > 0");

		int nSlices = imp.getStackSize();
		int width = imp.getWidth();
		int height = imp.getHeight();
		
		for (int z = 0; z < nSlices; z += spacing) {
			// ImageStack slices are 1-based, hence z + 1.
			ByteProcessor bp = (ByteProcessor) imp.getStack()
					.getProcessor(z + 1);
			for (int y = 0; y < height; y += spacing) {
				for (int x = 0; x < width; x += spacing) {
					if (bp.get(x, y) != 0) {
						seedPointSet.add(new int[] { x, y, z });
					}
				}
			}
		}
	}

	public void skeletonPoints(ImagePlus imp) {
		int spacing = EllipsoidFactorSettings.getInstance()
				.getSkeletonPointSpacing();

		if (spacing == 0)
			return;

		if (spacing < 0)
			throw new IllegalArgumentException("spacing must be > 0");

		ImageStack stack = imp.getImageStack();
		// The skeletoniser runs on its own ImagePlus built from copied pixels, so imp's pixels
		// stay as they were.
		ImageStack copy = new ImageStack(imp.getWidth(), imp.getHeight(),
				imp.getImageStackSize());
		for (int s = 1; s <= imp.getImageStackSize(); s++) {
			byte[] pixels = (byte[]) stack.getProcessor(s).getPixelsCopy();
			ByteProcessor bp = new ByteProcessor(imp.getWidth(),
					imp.getHeight(), pixels);
			copy.setProcessor(bp, s);
		}
		ImagePlus skeleton = new ImagePlus("skeleton", copy);
		Skeletonize3D_ skeletoniser = new Skeletonize3D_();
		skeletoniser.setup("", skeleton);
		skeletoniser.run(null);
		ImageStack skeletonStack = skeleton.getImageStack();

		List<int[]> skeletonPoints = new ArrayList<int[]>();
		// Points are listed slice by slice with x outer and y inner, and then every spacing-th
		// entry of that list is kept; e.g. 10 points with spacing 4 keep entries 0, 4 and 8.
		for (int z = 0; z < skeleton.getStackSize(); z++) {
			byte[] slicePixels = (byte[]) skeletonStack.getPixels(z + 1);
			for (int x = 0; x < skeleton.getWidth(); x++) {
				for (int y = 0; y < skeleton.getHeight(); y++) {
					if (slicePixels[y * skeleton.getWidth() + x] != 0) {
						skeletonPoints.add(new int[] { x, y, z });
					}
				}
			}
		}

		int nSkeletonPoints = skeletonPoints.size();
		for (int i = 0; i < nSkeletonPoints; i += spacing) {
			seedPointSet.add(skeletonPoints.get(i));
		}
	}

	public void distanceRidgePoints(ImagePlus imp) {

		int spacing = EllipsoidFactorSettings.getInstance()
				.getDistanceRidgePointSpacing();

		if (spacing == 0)
			return;

		if (spacing < 0)
			throw new IllegalArgumentException("spacing must be > 0");

		// The same radius is used on all three axes for every min and max filter.
		int radius = 2;

		// Create the distance map
		EDT edt = new EDT();
		edt.setup(null, imp);
		ImagePlus distanceMap = edt.compute(imp.getImageStack());
		edt = null;

		// Grayscale morphological filtering
		ImageStack openStack = distanceMap.getImageStack();
		// Closing needs its own copy of the distance map, because the opening filters replace
		// openStack.
		ImageStack closeStack = new ImageStack(imp.getWidth(), imp.getHeight(),
				imp.getImageStackSize());
		for (int s = 1; s <= imp.getImageStackSize(); s++) {
			float[] pixels = (float[]) openStack.getProcessor(s)
					.getPixelsCopy();
			FloatProcessor fp = new FloatProcessor(imp.getWidth(),
					imp.getHeight(), pixels);
			closeStack.setProcessor(fp, s);
		}

		// Grayscale Opening
		openStack = Filters3D.filter(openStack, Filters3D.MIN, radius, radius,
				radius);
		// Opening is min then max, and closing below is max then min. Closing minus opening is
		// large only where narrow peaks or pits of the distance map were flattened.
		openStack = Filters3D.filter(openStack, Filters3D.MAX, radius, radius,
				radius);

		// Grayscale closing
		closeStack = Filters3D.filter(closeStack, Filters3D.MAX, radius,
				radius, radius);
		closeStack = Filters3D.filter(closeStack, Filters3D.MIN, radius,
				radius, radius);

		int w = imp.getWidth();
		int h = imp.getHeight();
		int nSlices = imp.getStackSize();

		List<int[]> distanceRidgePoints = new ArrayList<int[]>();
		float threshold = 1f;
		for (int z = 0; z < nSlices; z++) {

			FloatProcessor cp = (FloatProcessor) closeStack.getProcessor(z + 1);
			FloatProcessor op = (FloatProcessor) openStack.getProcessor(z + 1);

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					float diff = cp.get(x, y) - op.get(x, y);
					// Only a difference of more than 1 in distance units marks a ridge voxel.
					if (diff > threshold) {
						distanceRidgePoints.add(new int[] { x, y, z });
					}
				}
			}

			// Each slice's pixels are released as soon as it has been read, which keeps peak
			// memory near one filtered pair of stacks.
			cp.setPixels(null); // null means replaces pixels with null, not pass
								// nullPixels to it
			op.setPixels(null);
			closeStack.setPixels(null, z + 1);
			openStack.setPixels(null, z + 1);

			// Runs over every point found so far, and the set stores repeated points once.
			int nRidgePoints = distanceRidgePoints.size();
			for (int i = 0; i < nRidgePoints; i += spacing) {
				seedPointSet.add(distanceRidgePoints.get(i));
			}

		}

		closeStack = null;
		openStack = null;

	}

	/**
	 * Four doubles per point, x, y and z followed by a slot left at 0, in the set's order: x
	 * first, then y, then z.
	 */
	public double[] getSeedPointDoubleArray() {

		int nSeedPoints = seedPointSet.size();
		double[] seedPointsArray = new double[4 * nSeedPoints];
		Iterator<int[]> iter = seedPointSet.iterator();
		int i = 0;
		while (iter.hasNext()) {
			int[] point = iter.next();
			seedPointsArray[i + 0] = point[0];
			seedPointsArray[i + 1] = point[1];
			seedPointsArray[i + 2] = point[2];
			i += 4;
		}

		return seedPointsArray;
	}

	public void clearSeedPoints() {
		seedPointSet.clear();
	}

}
