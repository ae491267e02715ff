/*
 * Runs one worker loop that, on each pass, picks a random 3D direction and launches this worker's
 * OpenCL kernel with it. It then reads back per-seed intercept counts and lengths and turns them
 * into one mean intercept length for that direction. Each {vx, vy, vz, mean} row is added to the
 * passed-in vectorResults queue. Once the shared vector counter reaches minIterations, all rows so
 * far are fitted by GpuAnisotropyCalculator.degreeOfAnisotropy and each fit is appended to
 * fitResults. The loop ends when the coefficient of variation of the newest fits drops below the
 * tolerance or a stop is requested; the rows are then handed to the analyser.
 */
package org.drasalio.plus;

import ij.IJ;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.drasalio.geometry.Vectors;
import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_event;
import org.jocl.cl_mem;

final class AnisotropyWorker implements Runnable {

    final GpuAnisotropyCalculator analyser;
    /**
     * Each iteration takes its index from getAndIncrement, so concurrent users of the same counter
     * get distinct indices, and the minIterations threshold counts vectors from all of them.
     */
    final AtomicInteger vectorCounter;
    /**
     * Holds one degree-of-anisotropy value per successful fit, appended at the tail; the stability
     * check reads it newest first.
     */
    final ConcurrentLinkedDeque fitResults;
    /**
     * Selects this worker's kernel and command queue and its slot in every buffer, pointer and
     * host-buffer array below.
     */
    final int queueIndex;
    final cl_mem[] interceptCountBuffers;
    final Pointer[] interceptCountPointers;
    final cl_mem[] interceptLengthBuffers;
    final Pointer[] interceptLengthPointers;
    final IntBuffer[] interceptCounts;
    final FloatBuffer[] interceptLengths;
    /**
     * Rows of {vx, vy, vz, meanInterceptLength}; the whole queue is converted to an array for each
     * fit.
     */
    final Queue vectorResults;

    AnisotropyWorker(final GpuAnisotropyCalculator analyser, final AtomicInteger vectorCounter,
                     final ConcurrentLinkedDeque fitResults, final int queueIndex,
                     final cl_mem[] interceptCountBuffers, final Pointer[] interceptCountPointers,
                     final cl_mem[] interceptLengthBuffers, final Pointer[] interceptLengthPointers,
                     final IntBuffer[] interceptCounts, final FloatBuffer[] interceptLengths,
                     final Queue vectorResults) {
        this.analyser = analyser;
        this.vectorCounter = vectorCounter;
        this.fitResults = fitResults;
        this.queueIndex = queueIndex;
        this.interceptCountBuffers = interceptCountBuffers;
        this.interceptCountPointers = interceptCountPointers;
        this.interceptLengthBuffers = interceptLengthBuffers;
        this.interceptLengthPointers = interceptLengthPointers;
        this.interceptCounts = interceptCounts;
        this.interceptLengths = interceptLengths;
        this.vectorResults = vectorResults;
    }

    @Override
    public final void run() {
        double vx, vy, vz;
        double mils, lengthSum;
        long countSum;
        int vectorIndex;
        float[] lengths;
        int[] counts;
        cl_event kernelEvent;
        double rollingMean;
        double rollingSD;
        cl_event countReadEvent;
        cl_event lengthReadEvent;
        double[] vector;

        // Starting at 1 lets the loop run while the tolerance is below 1; it is only recomputed
        // once enough fit results exist.
        double coefficientOfVariation = 1;

        while (coefficientOfVariation > GpuAnisotropyCalculator.tolerance && !GpuAnisotropyCalculator.stopRequested) {

            String cancelInfo = (GpuAnisotropyCalculator.stopRequested) ? "cancelled..." : "(Esc to cancel)";
            // Incremented before any work, so vectors skipped for having no intercepts still
            // consume an index.
            vectorIndex = vectorCounter.getAndIncrement();
            vector = Vectors.randomVector();
            vx = vector[0];
            vy = vector[1];
            vz = vector[2];

            IJ.showStatus("Anisotropy+ vector " + vectorIndex + ((fitResults.peekLast() != null) ?
                    String.format("", fitResults.peekLast()) : "...") + " " + cancelInfo);

            /* OpenCL implementation */

            // set line kernel arguments
            CL.clSetKernelArg(GpuAnisotropyCalculator.kernels[queueIndex], 6, Sizeof.cl_float, Pointer.to(
                    new float[]{(float) vx}));
            // Arguments 6 to 8 carry the direction as floats; the other kernel arguments are not
            // set here and keep whatever values they had from earlier launches.
            CL.clSetKernelArg(GpuAnisotropyCalculator.kernels[queueIndex], 7, Sizeof.cl_float, Pointer.to(
                    new float[]{(float) vy}));
            CL.clSetKernelArg(GpuAnisotropyCalculator.kernels[queueIndex], 8, Sizeof.cl_float, Pointer.to(
                    new float[]{(float) vz}));

            // A fresh event per iteration lets both reads wait on this launch and is released once
            // they complete.
            kernelEvent = new cl_event();

            // launch line kernel
            CL.clEnqueueNDRangeKernel(GpuAnisotropyCalculator.queues[queueIndex], GpuAnisotropyCalculator.kernels[queueIndex], 1,
                    null, new long[]{GpuAnisotropyCalculator.globalWorkSize}, new long[]{32L},
                    0, null, kernelEvent);

            countReadEvent = new cl_event();

            // read counters
            CL.clEnqueueReadBuffer(GpuAnisotropyCalculator.queues[queueIndex], interceptCountBuffers[queueIndex], false, 0,
                    Sizeof.cl_float * GpuAnisotropyCalculator.seedCount, interceptCountPointers[queueIndex], 1,
                    new cl_event[]{kernelEvent}, countReadEvent);

            lengthReadEvent = new cl_event();

            CL.clEnqueueReadBuffer(GpuAnisotropyCalculator.queues[queueIndex], interceptLengthBuffers[queueIndex], false, 0,
                    Sizeof.cl_float * GpuAnisotropyCalculator.seedCount, interceptLengthPointers[queueIndex], 1,
                    new cl_event[]{kernelEvent}, lengthReadEvent);

            // Blocks until both reads are done; the host buffers are read right after this.
            CL.clWaitForEvents(2, new cl_event[]{countReadEvent, lengthReadEvent});

            CL.clReleaseEvent(kernelEvent);
            CL.clReleaseEvent(countReadEvent);
            CL.clReleaseEvent(lengthReadEvent);

            /* calculate mean intercept length per vector */
            lengths = new float[GpuAnisotropyCalculator.seedCount];

            counts = new int[GpuAnisotropyCalculator.seedCount];

            // rewind resets the position to 0 because each bulk get advances it by seedCount;
            // without it the next iteration's get would start at the end and fail.
            interceptCounts[queueIndex].rewind();
            interceptCounts[queueIndex].get(counts);
            interceptLengths[queueIndex].rewind();
            interceptLengths[queueIndex].get(lengths);

            lengthSum = 0.0;
            countSum = 0;
            // Example: counts summing to 40 with lengths summing to 100 give a mean intercept
            // length of 100 / 40 = 2.5 below.
            for (int i = 0; i < GpuAnisotropyCalculator.seedCount; i++) {
                countSum += counts[i];
                lengthSum += lengths[i];
            }

            // A zero total would make the division below meaningless, so the direction is dropped
            // without adding a row and the loop moves on.
            if (countSum == 0) {
                System.out.println(vectorIndex + ": " + "No intercepts counted for vector [" +
                        String.format("", vx) + " " + String.format("", vy) + " " + String.format("", vz) +
                        "] on queue " + queueIndex);

                // move on to the next vector
                continue;
            }

            mils = lengthSum / countSum;
            vectorResults.add(new double[]{vx, vy, vz, mils});

            // Because the index comes from the counter, with minIterations 512 fitting starts at
            // index 512, the 513th vector drawn across all users of the counter.
            if (vectorIndex >= GpuAnisotropyCalculator.minIterations) {

                // TODO separate thread to enable cancellation?

                // try to fit ellipsoid
                try {
                    // Fits against every row collected so far. On any exception the stability
                    // check is skipped and the loop continues with a new vector.
                    double fitResult = GpuAnisotropyCalculator.degreeOfAnisotropy((double[][]) vectorResults.toArray(new double[0][0]));
                    fitResults.add(fitResult);
                } catch (Exception e) {
                    // start again with the next vector
                    System.out.println(vectorIndex + ": Couldn't fit ellipsoid to MIL results");
                    continue;
                }

                // check current sample size to see whether stability criterion can be computed
                if (fitResults.size() >= GpuAnisotropyCalculator.stableIterations) {

                    // Two newest-first iterators, one for the mean pass and one for the deviation
                    // pass, each capped at stableIterations entries.
                    Iterator fitResultsIterator1 = fitResults.descendingIterator();
                    Iterator fitResultsIterator2 = fitResults.descendingIterator();

                    // compute rolling mean and stdev over last stableIterations results
                    rollingMean = 0;
                    int sampleSize = 0;
                    double squaredDifferencesSum = 0;
                    double residual;

                    // compute mean
                    while (fitResultsIterator1.hasNext() && sampleSize < GpuAnisotropyCalculator.stableIterations) {
                        sampleSize++;
                        Double entry = (Double) fitResultsIterator1.next();
                        rollingMean += entry;
                    }
                    rollingMean /= sampleSize;

                    // compute standard deviation
                    sampleSize = 0;
                    while (fitResultsIterator2.hasNext() && sampleSize < GpuAnisotropyCalculator.stableIterations) {
                        sampleSize++;
                        residual = (Double) fitResultsIterator2.next() - rollingMean;
                        squaredDifferencesSum += residual * residual;
                    }
                    // Divides by the sample size, giving the population deviation. Example: fits
                    // 0.4 and 0.6 give mean 0.5, squared differences 0.02, SD sqrt(0.01) = 0.1 and
                    // CV 0.1 / 0.5 = 0.2.
                    rollingSD = Math.sqrt(squaredDifferencesSum / sampleSize);
                    coefficientOfVariation = rollingSD / rollingMean;

                    // Besides calling cancel, a value below tolerance also ends this worker's loop
                    // through the while condition.
                    if (coefficientOfVariation < GpuAnisotropyCalculator.tolerance) {
                        System.out.println(vectorIndex + ": " + "Stability criterion (" + GpuAnisotropyCalculator.tolerance +
                                ") met, terminating...");
                        GpuAnisotropyCalculator.cancel();
                    }

                    // Only reached inside the stability branch, so results are copied to the
                    // analyser only after at least stableIterations fits.
                    if (GpuAnisotropyCalculator.stopRequested) {
                        System.out.println(vectorIndex + ": " + "Anisotropy termination signal received");
                        analyser.vectors = (double[][]) vectorResults.toArray(new double[0][0]);
                    }

                    // start again
                }
            }
        }
    }
}
