/*
 * Collects output and input frame-rate samples over time, splits the elapsed time into
 * fixed-length segments and keeps statistics for each segment. Instances come only from Builder.
 * start() sets the clock and empties the sample lists and cached results. After that, addSample
 * files each sample by elapsed time and, when a new segment begins, computes and caches statistics
 * for the segment just left. The lists are not trimmed between segments, so each segment's
 * statistics cover all samples since start. The float arrays come from SampleStats.computeStats,
 * whose first three values getBasicFps reads as mean, variance and sample count.
 */
package app.camera.post;

import android.util.SparseArray;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import app.camera.settings.SampleStats;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

/**
 * 本地Fps计算工具类
 */
public class LocalFpsCalculator {

    /**
     * Cap on each sample list. build() replaces it with one sample per second of the whole run;
     * with the defaults that is 10000 * 9 / 1000 = 90.
     */
    private int maxSamples = 90;
    private long segmentDurationMs = 10 * 1000L;
    private int segmentCount = 9;
    /**
     * When true, a segment change waits until both lists hold the same number of samples.
     */
    private boolean requireMatched = false;
    private List<Integer> outputFps = new ArrayList<>();
    private List<Integer> inputFps = new ArrayList<>();
    /**
     * Output divided by input, one entry for each index where both lists have a sample.
     */
    private List<Float> fpsRatios = new ArrayList<>();
    /**
     * This is -1 until start(), so getElapsedMs measures from the epoch and, with the default 10 s
     * segments, addSample rejects every sample.
     */
    private long startTime = -1;
    private int currentSegment = 0;
    private SparseArray<float[]> segmentFps = new SparseArray<>();

    private LocalFpsCalculator() {
    }

    @Nullable
    @Size(max = 7, min = 3)
    public float[] calculateFps() {
        float[] outputStats = SampleStats.computeStats(outputFps);
        if (outputStats == null) {
            return null;
        }
        float[] inputStats = SampleStats.computeStats(inputFps);
        float[] ratioStats = SampleStats.computeStats(fpsRatios);
        if (inputStats != null && inputStats[2] == outputStats[2]//Head samples must match.
                && ratioStats != null && ratioStats[2] == outputStats[2]) {//Average must match.
            return new float[]{outputStats[0], outputStats[1], outputStats[2],
                    inputStats[0], inputStats[1],
                    ratioStats[0], ratioStats[1]};
        }
        // This branch differs from the one above only by the log; the combined seven values are
        // returned either way.
        if (inputStats != null && ratioStats != null) {
            Logger2.info("LocalFpsUtil", "## Output/Input fps sample count can not match.");
            return new float[]{outputStats[0], outputStats[1], outputStats[2],
                    inputStats[0], inputStats[1],
                    ratioStats[0], ratioStats[1]};
        }
        // Without input or ratio statistics only the output statistics are returned, sized as
        // SampleStats produces them.
        return outputStats;
    }

    public long getElapsedMs() {
        return System.currentTimeMillis() - startTime;
    }

    public SampleStats<Integer> getBasicFps() {
        float[] fps = getCurrentFps();
        if (fps != null) {
            long elapsedTime = getElapsedMs();
            int segment = getCurrentSegment();
            SampleStats<Integer> stats = new SampleStats<>("basic_fps");
            stats.mean = fps[0];
            stats.variance = fps[1];
            // Index 2 holds the sample count as a float and is truncated back to a whole number.
            stats.sampleCount = (long) fps[2];
            stats.durationMs = elapsedTime;
            stats.category = segment;
            // Stamped with the time of this call, not with the start of the run.
            stats.startTimeMs = System.currentTimeMillis();
            // Seven values mean input and ratio statistics were available, so the extra fields are
            // filled.
            if (fps.length == 7) {
                stats.upperAverage = fps[3];
                stats.upperVariance = fps[4];
                stats.fillRate = fps[5];
                stats.fillRateVariance = fps[6];
            }
            return stats;
        }
        return null;
    }


    @Nullable
    @Size(max = 7, min = 3)
    public float[] getCurrentFps() {
        // The current segment is never cached, so each call recomputes it from the lists.
        return getSegmentFps(currentSegment);
    }

    @Nullable
    @Size(max = 7, min = 3)
    public float[] getSegmentFps(int segment) {
        // Only the current or earlier segments are answered. A missing entry is computed from the
        // current lists; only entries of earlier segments are then cached.
        if (currentSegment >= 0 && segment <= currentSegment) {
            float[] fps = segmentFps.get(segment);
            if (fps == null) {
                Logger2.debug("LocalFpsUtil", "## segment fps not calculate yet");
                fps = calculateFps();
                if (segment < currentSegment) {
                    segmentFps.put(segment, fps);
                }
            }
            return fps;
        }
        return null;
    }

    public int getCurrentSegment() {
        return currentSegment;
    }

    //outFps和inputFps只有一个有效，无效的传-1。
    public boolean addSample(@IntRange(from = -1L, to = 30L) int outFps, @IntRange(from = -1L, to = 30L) int inputFps) {
        // For example, 25 s after start with 10 s segments gives segment 2. Segments 0 to
        // segmentCount are accepted, so the defaults allow ten.
        int segment = (int) (getElapsedMs() / segmentDurationMs);
        if (segment > segmentCount) {
            return false;
        }
        boolean needCalculate = segment > currentSegment;

        final int outputSize = outputFps.size();
        // The size is read before adding, so a list can grow to maxSamples + 1 entries. A
        // non-positive value, such as the -1 placeholder, adds nothing.
        if (outputSize <= maxSamples && outFps > 0) {
            outputFps.add(outFps);
            // Pairs the new output with the input at the same index when the input list is exactly
            // one ahead. For example, with two outputs and three inputs, the third output is
            // paired with inputs[2].
            if (outputSize + 1 == this.inputFps.size()) {
                float ratio = (float) outFps / this.inputFps.get(outputSize);
                fpsRatios.add(ratio);
            }
        }
        final int inputSize = this.inputFps.size();
        // Mirrors the output step. Because outputs are added first, a call with both values valid
        // pairs them here.
        if (inputSize <= maxSamples && inputFps > 0) {
            this.inputFps.add(inputFps);
            if (inputSize + 1 == this.outputFps.size()) {
                float ratio = (float) this.outputFps.get(inputSize) / inputFps;
                fpsRatios.add(ratio);
            }
        }
        if (needCalculate) {
            // Returning before currentSegment is updated makes the next sample retry the segment
            // change.
            if (requireMatched && outputFps.size() != this.inputFps.size()) {
                return false;
            }
            float[] fpsArray = calculateFps();
            // The finished segment's result is stored under its old index before currentSegment
            // advances. Skipped segments, as when jumping from 0 to 3, get no entry here and are
            // computed on demand later.
            segmentFps.put(currentSegment, fpsArray);

            currentSegment = segment;

            // True tells the caller that a segment was just closed.
            return true;
        }

        return false;
    }


    public void addInputFps(@IntRange(from = 0L, to = 30L) int fps) {
        addSample(-1, fps);
    }


    public void addOutputFps(@IntRange(from = 0L, to = 30L) int fps) {
        addSample(fps, -1);
    }

    public void start() {
        outputFps.clear();
        inputFps.clear();
        fpsRatios.clear();
        segmentFps.clear();
        startTime = System.currentTimeMillis();
        currentSegment = 0;
    }

    public void reset() {
        startTime = -1;
        currentSegment = 0;
        outputFps.clear();
        inputFps.clear();
        fpsRatios.clear();
        segmentFps.clear();
    }

    public static class Builder {
        private int segmentCount = 9;
        private long segmentDurationMs = 10 * 1000;
        private boolean requireMatched = false;

        @NonNull
        public LocalFpsCalculator build() {
            LocalFpsCalculator calculator = new LocalFpsCalculator();
            calculator.segmentDurationMs = segmentDurationMs;
            calculator.segmentCount = segmentCount;
            // One sample per second over all segments; for example, 5 s segments times 4 give 20.
            calculator.maxSamples = (int) (calculator.segmentDurationMs * calculator.segmentCount / 1000L);
            calculator.requireMatched = requireMatched;
            return calculator;
        }

        public Builder setSegmentDurationMs(long segmentDurationMs) {
            this.segmentDurationMs = segmentDurationMs;
            return this;
        }

        public Builder setRequireMatched(boolean requireMatched) {
            this.requireMatched = requireMatched;
            return this;
        }

        public Builder setSegmentCount(int segmentCount) {
            this.segmentCount = segmentCount;
            return this;
        }
    }
}
