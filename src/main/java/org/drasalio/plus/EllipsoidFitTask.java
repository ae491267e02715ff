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
	 * Shared by all tasks. Each claim advances it by one batch of 4 * multiplexCount floats,
	 * because every point takes four floats.
	 */
	final AtomicInteger nextOffset;
	final int endOffset;
	final int total;
	final EllipsoidFactorGpu owner;
	final float[] points;
	final float[][] queueParams;
	final int queueIndex;
	final cl_mem[] pointsBuffers;
	final Pointer[] pointsHost;
	final int workItems;
	final cl_mem[] flagBuffers;
	final long pixelWorkSize;
	final Pointer[] flagHost;
	final int[][] maxIds;
	final float[][] collisionTable;
	final cl_mem[] collisionBuffers;
	final Pointer[] collisionHost;
	final cl_mem[] resultBuffers;
	final Pointer[] resultHost;
	final cl_mem[] auxBuffers;
	final Pointer[] auxHost;
	final int[][] auxIds;
	final short[][] flags;
	final cl_mem[] scratchBuffers;
	final cl_mem[] countBuffers;
	final cl_mem[] paramBuffers;
	final Pointer[] paramHost;
	final float[][] ellipsoidData;
	final List results;

	EllipsoidFitTask(EllipsoidFactorGpu owner, AtomicInteger nextOffset,
			int endOffset, int total, float[] points, float[][] queueParams,
			int queueIndex, cl_mem[] pointsBuffers, Pointer[] pointsHost,
			int workItems, cl_mem[] flagBuffers, long pixelWorkSize,
			Pointer[] flagHost, int[][] maxIds, float[][] collisionTable,
			cl_mem[] collisionBuffers, Pointer[] collisionHost,
			cl_mem[] resultBuffers, Pointer[] resultHost, cl_mem[] auxBuffers,
			Pointer[] auxHost, int[][] auxIds, short[][] flags,
			cl_mem[] scratchBuffers, cl_mem[] countBuffers,
			cl_mem[] paramBuffers, Pointer[] paramHost,
			float[][] ellipsoidData, List results) {
		super();
		this.owner = owner;
		this.nextOffset = nextOffset;
		this.endOffset = endOffset;
		this.total = total;
		this.points = points;
		this.queueParams = queueParams;
		this.queueIndex = queueIndex;
		this.pointsBuffers = pointsBuffers;
		this.pointsHost = pointsHost;
		this.workItems = workItems;
		this.flagBuffers = flagBuffers;
		this.pixelWorkSize = pixelWorkSize;
		this.flagHost = flagHost;
		this.maxIds = maxIds;
		this.collisionTable = collisionTable;
		this.collisionBuffers = collisionBuffers;
		this.collisionHost = collisionHost;
		this.resultBuffers = resultBuffers;
		this.resultHost = resultHost;
		this.auxBuffers = auxBuffers;
		this.auxHost = auxHost;
		this.auxIds = auxIds;
		this.flags = flags;
		this.scratchBuffers = scratchBuffers;
		this.countBuffers = countBuffers;
		this.paramBuffers = paramBuffers;
		this.paramHost = paramHost;
		this.ellipsoidData = ellipsoidData;
		this.results = results;
	}

	/**
	 * Claims batches until the shared offset reaches endOffset and fits each batch on this task's
	 * queue. It keeps the ellipsoids of channels whose flag is zero.
	 */
	@Override
	public final void run() {
		// Results are gathered locally, so the shared results list gets one addAll per task.
		final List<QuickEllipsoid> tempEllipsoids = new ArrayList<>();

		// getAndAdd gives each task separate batches. The offset counts floats, so i / 4 is the
		// index of the batch's first point.
		for (int i = nextOffset
				.getAndAdd(4 * EllipsoidFactorGpu.multiplexCount); i < endOffset; i = nextOffset
				.getAndAdd(4 * EllipsoidFactorGpu.multiplexCount)) {
			/* UI update */
			{
				String statusString = "(Esc to cancel)";
				if (EllipsoidFactorGpu.aborted) {
					statusString = "cancelled...";
				}
				IJ.showStatus("Fitting ellipsoids... " + (i / 4) + " / "
						+ total + " " + statusString);
				IJ.showProgress(i / 4, total);
			}

			// After a cancel the loop still claims offsets but does no device work, so every task
			// runs through the rest of the range and returns quickly.
			if (EllipsoidFactorGpu.aborted) {
				continue;
			}

			// Only x, y and z are copied. The bound on points.length keeps a short last batch from
			// reading past the array, and the unfilled slots keep the previous batch's values.
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount
					&& i + (j * 4) < points.length; j++) {
				queueParams[queueIndex][j * 4 + 0] = points[i + (j * 4) + 0];
				queueParams[queueIndex][j * 4 + 1] = points[i + (j * 4) + 1];
				queueParams[queueIndex][j * 4 + 2] = points[i + (j * 4) + 2];
			}

			CL.clEnqueueWriteBuffer(EllipsoidFactorGpu.queues[queueIndex],
					pointsBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * EllipsoidFactorGpu.multiplexCount,
					pointsHost[queueIndex], 0, null, null);
			// In a dimension with a local size of 32, the global size must be a multiple of 32.
			// workItems and pixelWorkSize are expected to meet this.
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.raytraceKernels[queueIndex], 2, null, new long[] {
							workItems, EllipsoidFactorGpu.multiplexCount },
					new long[] { 32, 1 }, 0, null,
					null);

			// The flags are zeroed before the gap-removal kernel and read back after it with a
			// blocking read, so the host sees this batch's values.
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					flagBuffers[queueIndex], Pointer.to(new int[] { 0 }),
					Sizeof.cl_int, 0, EllipsoidFactorGpu.multiplexCount
							* Sizeof.cl_int, 0, null, null);
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.removeGapsKernels[queueIndex], 1, null,
					new long[] { pixelWorkSize },
					new long[] { 32 }, 0, null, null);

			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					flagBuffers[queueIndex], true, 0,
					Sizeof.cl_int * EllipsoidFactorGpu.multiplexCount,
					flagHost[queueIndex], 0, null, null);
			// The distance kernel's first dimension is the largest value over all channels,
			// rounded up to the local size of 32. For example, 70 becomes 96.
			int maxEdt = 0;
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				if (maxEdt < maxIds[queueIndex][j]) {
					maxEdt = maxIds[queueIndex][j];
				}
			}
			final long maxEdtRounded = OpenClSupport
					.roundUpToMultipleOf32(maxEdt);

			// Each channel owns 11 float4 (44 floats). The table is cleared every batch so no
			// values carry over from the previous one.
			Arrays.fill(collisionTable[queueIndex], 0f);
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				// A slot past the last point gets NaN in its first float, which marks it empty.
				// With multiplexCount 8 and total 10, the batch at i = 32 marks j = 2 onward,
				// since (32 + 8) / 4 = 10.
				if ((i + (j * 4)) / 4 >= total) {
					collisionTable[queueIndex][j * 11 * 4] = Float.NaN;
				} else {
					collisionTable[queueIndex][j * 11 * 4 + 0] = queueParams[queueIndex][j * 4 + 0];
					collisionTable[queueIndex][j * 11 * 4 + 1] = queueParams[queueIndex][j * 4 + 1];
					collisionTable[queueIndex][j * 11 * 4 + 2] = queueParams[queueIndex][j * 4 + 2];
				}
			}
			CL.clEnqueueWriteBuffer(EllipsoidFactorGpu.queues[queueIndex],
					collisionBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * 11 * EllipsoidFactorGpu.multiplexCount,
					collisionHost[queueIndex], 0, null, null);
			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.distancesKernels[queueIndex], 2, null, new long[] {
							maxEdtRounded, EllipsoidFactorGpu.multiplexCount },
					new long[] { 32, 1 }, 0, null,
					null);

			CL.clEnqueueNDRangeKernel(EllipsoidFactorGpu.queues[queueIndex],
					EllipsoidFactorGpu.initKernels[queueIndex], 1, null,
					EllipsoidFactorGpu.workGroupSize, EllipsoidFactorGpu.workGroupSize, 0, null, null);
			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					resultBuffers[queueIndex], true, 0, Sizeof.cl_short
							* EllipsoidFactorGpu.multiplexCount,
					resultHost[queueIndex], 0, null, null);
			EllipsoidFactorGpu
					.dilateUntilDone(queueIndex, auxBuffers[queueIndex],
							auxHost[queueIndex], auxIds[queueIndex],
							maxEdtRounded, flags[queueIndex]);
			// Runs up to 1000 rounds, each applying wiggle, bump and turn. Every step contracts
			// along the previous axis, dilates along a new random axis and checks the volume. The
			// loop ends early once checkStatus returns false.
			boolean isRunning = true;
			// The very first contraction uses a zero axis. After that, axis holds the axis of the
			// last dilation, also from one round to the next.
			float[] axis = { 0, 0, 0, 0 };
			for (int j = 0; isRunning && j < 1000; j++) {
				EllipsoidFactorGpu.wiggle(queueIndex);

				EllipsoidFactorGpu
						.contract(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);
				EllipsoidFactorGpu
						.checkVolume(queueIndex, resultBuffers,
								resultHost);

				EllipsoidFactorGpu.bump(queueIndex);
				EllipsoidFactorGpu
						.contract(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);
				EllipsoidFactorGpu
						.checkVolume(queueIndex, resultBuffers,
								resultHost);

				EllipsoidFactorGpu.turn(queueIndex);
				EllipsoidFactorGpu
						.contract(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);
				axis = EllipsoidFactorGpu.randomAxis();
				EllipsoidFactorGpu
						.dilate(queueIndex, auxBuffers[queueIndex],
								auxHost[queueIndex], auxIds[queueIndex],
								maxEdtRounded, axis, flags[queueIndex]);

				EllipsoidFactorGpu
						.checkVolume(queueIndex, resultBuffers,
								resultHost);

				isRunning = EllipsoidFactorGpu.checkStatus(queueIndex, resultBuffers,
						resultHost, flags);
			}

			// The scratch and count buffers are reset for the next batch. Each fill size is a
			// whole number of its 8-byte or 16-byte pattern.
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					scratchBuffers[queueIndex], Pointer
							.to(EllipsoidFactorGpu.emptyShorts), 2 * Sizeof.cl_int, 0,
					pixelWorkSize * EllipsoidFactorGpu.multiplexCount
							* 2 * Sizeof.cl_int, 0, null, null);
			CL.clEnqueueFillBuffer(EllipsoidFactorGpu.queues[queueIndex],
					countBuffers[queueIndex],
					Pointer.to(EllipsoidFactorGpu.emptyFloats), Sizeof.cl_float4, 0,
					pixelWorkSize * EllipsoidFactorGpu.multiplexCount
							* Sizeof.cl_float4, 0, null, null);

			// This is a blocking read, so the 11 float4 per channel are on the host before the
			// ellipsoids are built.
			CL.clEnqueueReadBuffer(EllipsoidFactorGpu.queues[queueIndex],
					paramBuffers[queueIndex], true, 0,
					Sizeof.cl_float4 * 11
							* EllipsoidFactorGpu.multiplexCount,
					paramHost[queueIndex], 0, null, null);
			// Only channels whose flag is zero yield an ellipsoid; the others are dropped.
			for (int j = 0; j < EllipsoidFactorGpu.multiplexCount; j++) {
				if (flags[queueIndex][j] != 0) {
					continue;
				}
				// Per channel, the centre is at 0-2, the radii at 4-6 and the eigenvector rows at
				// 8-10, 12-14 and 16-18. Every fourth float is unused. Channel 2 starts at 88.
				final int slice = j * 11 * 4;
				final double[] c = new double[] {
						ellipsoidData[queueIndex][slice + 0],
						ellipsoidData[queueIndex][slice + 1],
						ellipsoidData[queueIndex][slice + 2] };
				final double[] r = new double[] {
						ellipsoidData[queueIndex][slice + 4],
						ellipsoidData[queueIndex][slice + 5],
						ellipsoidData[queueIndex][slice + 6] };
				final double[][] evs = new double[][] {
						{ ellipsoidData[queueIndex][slice + 8],
								ellipsoidData[queueIndex][slice + 9],
								ellipsoidData[queueIndex][slice + 10] },
						{ ellipsoidData[queueIndex][slice + 12],
								ellipsoidData[queueIndex][slice + 13],
								ellipsoidData[queueIndex][slice + 14] },
						{ ellipsoidData[queueIndex][slice + 16],
								ellipsoidData[queueIndex][slice + 17],
								ellipsoidData[queueIndex][slice + 18] } };
				tempEllipsoids.add(new QuickEllipsoid(r, c, evs));
			}
		}
		results.addAll(tempEllipsoids);
	}
}
