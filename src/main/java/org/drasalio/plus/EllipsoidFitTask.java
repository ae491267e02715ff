/*
 * Runs one worker's share of ellipsoid fitting on the OpenCL queue picked by queueIndex. Workers
 * claim batches of seed points from a shared offset counter. Each batch fills up to multiplexCount
 * channels, one seed per channel, and goes through a fixed GPU sequence: raytrace, gap removal,
 * distance setup, initialisation and dilation to contact, then up to 1000 rounds of wiggle, bump
 * and turn moves, each followed by contract and dilate. Channels whose flag is zero at the end
 * become QuickEllipsoid objects, gathered locally and appended to the shared list once the counter
 * passes endOffset. This task indexes every per-queue array only with its own queueIndex.
 */
package org.drasalio.plus;

import ij.IJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.drasalio.ops.ellipsoid.QuickEllipsoid;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_mem;

/**
 * Fits ellipsoids to batches of seed points using one device queue.
 *
 */
final class EllipsoidFitTask implements Runnable {

	/**
	 * Shared by all tasks: each getAndAdd hands out a distinct float offset into points, so no
	 * batch is claimed twice.
	 */
	final AtomicInteger nextOffset;
	final int endOffset;
	/**
	 * Number of seeds, used for the progress display and to spot channels past the last seed.
	 */
	final int total;
	final EllipsoidFactorGpu owner;
	/**
	 * Packed four floats per seed, of which x, y and z are copied; float offset i belongs to seed
	 * i / 4.
	 */
	final float[] points;
	final float[][] seedBatch;
	final int queueIndex;
	final cl_mem[] pointsBuffers;
	final Pointer[] pointsHost;
	final int workItems;
	final cl_mem[] maxIdBuffers;
	final long hashWorkSize;
	final Pointer[] maxIdHost;
	final int[][] maxIds;
	final float[][] ellipsoidData;
	final cl_mem[] ellipsoidBuffers;
	final Pointer[] ellipsoidHost;
	final cl_mem[] flagBuffers;
	final Pointer[] flagHost;
	final cl_mem[] contactCountBuffers;
	final Pointer[] contactCountHost;
	final int[][] contactCounts;
	final short[][] flags;
	final cl_mem[] collisionPointBuffers;
	final cl_mem[] hashCoordBuffers;
	final cl_mem[] resultBuffers;
	final Pointer[] resultHost;
	final float[][] resultData;
	/**
	 * Raw list shared with other tasks; only QuickEllipsoid objects are added here.
	 */
	final List results;

	/**
	 * Only stores references; the per-queue arrays stay shared with the caller and other tasks.
	 */
	EllipsoidFitTask(EllipsoidFactorGpu owner, AtomicInteger nextOffset,
			int endOffset, int total, float[] points, float[][] seedBatch,
			int queueIndex, cl_mem[] pointsBuffers, Pointer[] pointsHost,
			int workItems, cl_mem[] maxIdBuffers, long hashWorkSize,
			Pointer[] maxIdHost, int[][] maxIds, float[][] ellipsoidData,
			cl_mem[] ellipsoidBuffers, Pointer[] ellipsoidHost,
			cl_mem[] flagBuffers, Pointer[] flagHost, cl_mem[] contactCountBuffers,
			Pointer[] contactCountHost, int[][] contactCounts, short[][] flags,
			cl_mem[] collisionPointBuffers, cl_mem[] hashCoordBuffers,
			cl_mem[] resultBuffers, Pointer[] resultHost,
			float[][] resultData, List results) {
		super();
		this.owner = owner;
		this.nextOffset = nextOffset;
		this.endOffset = endOffset;
		this.total = total;
		this.points = points;
		this.seedBatch = seedBatch;
		this.queueIndex = queueIndex;
		this.pointsBuffers = pointsBuffers;
		this.pointsHost = pointsHost;
		this.workItems = workItems;
		this.maxIdBuffers = maxIdBuffers;
		this.hashWorkSize = hashWorkSize;
		this.maxIdHost = maxIdHost;
		this.maxIds = maxIds;
		this.ellipsoidData = ellipsoidData;
		this.ellipsoidBuffers = ellipsoidBuffers;
		this.ellipsoidHost = ellipsoidHost;
		this.flagBuffers = flagBuffers;
		this.flagHost = flagHost;
		this.contactCountBuffers = contactCountBuffers;
		this.contactCountHost = contactCountHost;
		this.contactCounts = contactCounts;
		this.flags = flags;
		this.collisionPointBuffers = collisionPointBuffers;
		this.hashCoordBuffers = hashCoordBuffers;
		this.resultBuffers = resultBuffers;
		this.resultHost = resultHost;
		this.resultData = resultData;
		this.results = results;
	}

	@Override
	public final void run() {
		final List<QuickEllipsoid> tempEllipsoids = new ArrayList<>();

		// Each claim advances the counter by one batch of 4 floats per channel; with
		// multiplexCount 8 the step is 32, so offset 64 covers seeds 16 to 23.
		for (int i = nextOffset
				.getAndAdd(4 * EllipsoidFactorGpu.multiplexCount); i < endOffset; i = nextOffset
				.getAndAdd(4 * EllipsoidFactorGpu.multiplexCount)) {
			/* UI update */
			{
				String statusString = "(Esc to cancel)";
				// The status line still updates after cancelling, so the user sees the remaining
				// offsets drain.
				if (EllipsoidFactorGpu.aborted) {
					statusString = "cancelled...";
				}
				IJ.showStatus("Fitting ellipsoids... " + (i / 4) + " / "
						+ total + " " + statusString);
				IJ.showProgress(i / 4, total);
			}

			// Cancelled batches are still claimed but skip all GPU work, so every task reaches
			// endOffset quickly.
			if (EllipsoidFactorGpu.aborted) {
				continue;
			}

			// The last batch can be partial; slots past the end of points are not written and keep
			// the previous batch's values.
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount
					&& i + (j * 4) < points.length; j++) {
				seedBatch[queueIndex][j * 4 + 0] = points[i + (j * 4) + 0];
				seedBatch[queueIndex][j * 4 + 1] = points[i + (j * 4) + 1];
				seedBatch[queueIndex][j * 4 + 2] = points[i + (j * 4) + 2];
			}

			// Blocking write of one float4 per channel to the device's seed buffer.
			CL.clEnqueueWriteBuffer(EllipsoidFactorGpu.queues[queueIndex],
					pointsBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * EllipsoidFactorGpu.multiplexCount,
					pointsHost[queueIndex], 0, null, null);
			// In a dimension with a local size of 32, the global size must be a multiple of 32.
			// workItems and hashWorkSize are expected to meet this.
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.raytraceKernels[queueIndex], 2, null, new long[] {
							workItems, EllipsoidFactorGpu.multiplexCount },
					new long[] { 32, 1 }, 0, null,
					null);

			// The max ids are zeroed before the gap-removal kernel and read back after it with a
			// blocking read, so the host sees this batch's values.
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					maxIdBuffers[queueIndex], Pointer.to(new int[] { 0 }),
					Sizeof.cl_int, 0, EllipsoidFactorGpu.multiplexCount
							* Sizeof.cl_int, 0, null, null);
			// One-dimensional launch over hashWorkSize items with a local size of 32.
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.removeGapsKernels[queueIndex], 1, null,
					new long[] { hashWorkSize },
					new long[] { 32 }, 0, null, null);

			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					maxIdBuffers[queueIndex], true, 0,
					Sizeof.cl_int * EllipsoidFactorGpu.multiplexCount,
					maxIdHost[queueIndex], 0, null, null);
			// The largest per-channel max id across the batch sets one launch size shared by all
			// channels.
			int maxId = 0;
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				if (maxId < maxIds[queueIndex][j]) {
					maxId = maxIds[queueIndex][j];
				}
			}
			// The rounded value becomes the first global dimension of the distances launch and of
			// the dilate and contract calls below, next to a local size of 32.
			final long maxIdRounded = OpenClSupport
					.roundUpToMultipleOf32(maxId);

			// Each channel owns 11 float4 (44 floats). The array is cleared every batch so no
			// values carry over from the previous one.
			Arrays.fill(ellipsoidData[queueIndex], 0f);
			// Channels whose seed index is at or beyond total get NaN as their first float instead
			// of a seed centre.
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				if ((i + (j * 4)) / 4 >= total) {
					ellipsoidData[queueIndex][j * 11 * 4] = Float.NaN;
				} else {
					ellipsoidData[queueIndex][j * 11 * 4 + 0] = seedBatch[queueIndex][j * 4 + 0];
					ellipsoidData[queueIndex][j * 11 * 4 + 1] = seedBatch[queueIndex][j * 4 + 1];
					ellipsoidData[queueIndex][j * 11 * 4 + 2] = seedBatch[queueIndex][j * 4 + 2];
				}
			}
			// Blocking write of 11 float4 per channel, matching the 44-float layout above.
			CL.clEnqueueWriteBuffer(EllipsoidFactorGpu.queues[queueIndex],
					ellipsoidBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * 11 * EllipsoidFactorGpu.multiplexCount,
					ellipsoidHost[queueIndex], 0, null, null);
			// Two-dimensional launch: maxIdRounded items per channel, one channel per row.
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.distancesKernels[queueIndex], 2, null, new long[] {
							maxIdRounded, EllipsoidFactorGpu.multiplexCount },
					new long[] { 32, 1 }, 0, null,
					null);

			// Global and local sizes are both workGroupSize, so this launch runs as a single work
			// group.
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.initKernels[queueIndex], 1, null,
					EllipsoidFactorGpu.workGroupSize, EllipsoidFactorGpu.workGroupSize, 0, null, null);
			// The flags are read before dilateUntilDone so the host copy reflects the initialised
			// state.
			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					flagBuffers[queueIndex], true, 0, Sizeof.cl_short
							* EllipsoidFactorGpu.multiplexCount,
					flagHost[queueIndex], 0, null, null);
			EllipsoidFactorGpu
					.dilateUntilDone(queueIndex, contactCountBuffers[queueIndex],
							contactCountHost[queueIndex], contactCounts[queueIndex],
							maxIdRounded, flags[queueIndex]);
			boolean isRunning = true;
			// The first contract of the first round uses this zero axis; every later contract
			// reuses the axis from the dilate just before it.
			float[] axis = { 0, 0, 0, 0 };
			// Stops after 1000 rounds even if checkStatus still reports work.
			for (int j = 0; isRunning && j < 1000; j++) {
				EllipsoidFactorGpu.wiggle(queueIndex);

				EllipsoidFactorGpu
						.contract(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);
				// Receives the whole per-queue arrays, not just this queue's entry.
				EllipsoidFactorGpu
						.checkVolume(queueIndex, flagBuffers,
								flagHost);

				EllipsoidFactorGpu.bump(queueIndex);
				EllipsoidFactorGpu
						.contract(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);
				EllipsoidFactorGpu
						.checkVolume(queueIndex, flagBuffers,
								flagHost);

				EllipsoidFactorGpu.turn(queueIndex);
				EllipsoidFactorGpu
						.contract(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, contactCountBuffers[queueIndex],
								contactCountHost[queueIndex], contactCounts[queueIndex],
								maxIdRounded, axis, flags[queueIndex]);

				EllipsoidFactorGpu
						.checkVolume(queueIndex, flagBuffers,
								flagHost);

				// The only exit from the loop before the 1000-round limit.
				isRunning = EllipsoidFactorGpu.checkStatus(queueIndex, flagBuffers,
						flagHost, flags);
			}

			// The collision point and hash coordinate buffers are reset for the next batch. Each fill
			// size is a whole number of its 8-byte or 16-byte pattern.
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					collisionPointBuffers[queueIndex], Pointer
							.to(EllipsoidFactorGpu.emptyShorts), 2 * Sizeof.cl_int, 0,
					hashWorkSize * EllipsoidFactorGpu.multiplexCount
							* 2 * Sizeof.cl_int, 0, null, null);
			// Hash coordinates are cleared with one float4 pattern per entry per channel.
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					hashCoordBuffers[queueIndex],
					Pointer.to(EllipsoidFactorGpu.emptyFloats), Sizeof.cl_float4, 0,
					hashWorkSize * EllipsoidFactorGpu.multiplexCount
							* Sizeof.cl_float4, 0, null, null);

			// Blocking read, so resultData holds this batch's output before it is unpacked.
			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					resultBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * 11
							* EllipsoidFactorGpu.multiplexCount,
					resultHost[queueIndex], 0, null, null);
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				// A nonzero flag means the channel yields no ellipsoid; NaN-marked padding
				// channels are subject to the same test.
				if (flags[queueIndex][j] != 0) {
					continue;
				}
				// Channel j starts at float 44 * j; for j = 2 the slice starts at 88.
				final int slice = j * 11 * 4;
				// Centre in floats 0 to 2 and radii in floats 4 to 6; the fourth float of each
				// float4 is skipped.
				final double[] c = new double[] {
						resultData[queueIndex][slice + 0],
						resultData[queueIndex][slice + 1],
						resultData[queueIndex][slice + 2] };
				final double[] r = new double[] {
						resultData[queueIndex][slice + 4],
						resultData[queueIndex][slice + 5],
						resultData[queueIndex][slice + 6] };
				// Three eigenvector rows at float4 slots 2, 3 and 4 of the channel, each without
				// its fourth component.
				final double[][] evs = new double[][] {
						{ resultData[queueIndex][slice + 8],
								resultData[queueIndex][slice + 9],
								resultData[queueIndex][slice + 10] },
						{ resultData[queueIndex][slice + 12],
								resultData[queueIndex][slice + 13],
								resultData[queueIndex][slice + 14] },
						{ resultData[queueIndex][slice + 16],
								resultData[queueIndex][slice + 17],
								resultData[queueIndex][slice + 18] } };
				tempEllipsoids.add(new QuickEllipsoid(r, c, evs));
			}
		}
		// The shared list is touched once per task rather than once per ellipsoid.
		results.addAll(tempEllipsoids);
	}
}
