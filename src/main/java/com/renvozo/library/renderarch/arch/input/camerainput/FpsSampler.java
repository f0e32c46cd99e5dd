/*
 * Counts frames into one-second windows and gives the listener a rate and, with analysis on,
 * per-step timing totals. updateCounters both counts frames and closes the window. analyze merges
 * entities summed by another stage into the same open map, and flush drops the open window. All
 * three are synchronized on the sampler. Each closed window's map is handed off and then replaced,
 * so the listener keeps the map it got.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Frame rate of one stage of the camera render: each updateCounters call is one frame. Once a
 * second has passed since the window began, the listener gets the frames per second and, with
 * analysis on, the time each step of the frame took.
 */
public class FpsSampler {

    public interface SampleListener {
        void onSample(long fps, Map<String, AnalysisEntity> analysisEntityMap);
    }

    /**
     * Sum, count and maximum of the times (ms) of one step.
     */
    public static class AnalysisEntity {
        private long sumTimeConsuming;
        private int count;
        private long maxTimeConsuming;
        /**
         * Report keys built from the step name; entity() sets them through generateReportKey when
         * it creates the entity.
         */
        private String reportMaxKey;
        private String reportCountKey;

        public void generateReportKey(String name) {
            reportMaxKey = name + "_max";
            reportCountKey = name + "_count";
        }

        public void add(long timeConsuming) {
            sumTimeConsuming += timeConsuming;
            count++;
            maxTimeConsuming = Math.max(maxTimeConsuming, timeConsuming);
        }

        protected void clearTimes() {
            sumTimeConsuming = 0;
            count = 0;
            maxTimeConsuming = 0;
        }

        public long getSumTimeConsuming() {
            return sumTimeConsuming;
        }

        public int getCount() {
            return count;
        }

        public long getMaxTimeConsuming() {
            return maxTimeConsuming;
        }

        public String getReportMaxKey() {
            return reportMaxKey;
        }

        public String getReportCountKey() {
            return reportCountKey;
        }
    }

    private static final long WINDOW_MS = 1000;

    private final String name;
    private SampleListener listener;
    private boolean analysisEnabled;
    private long windowStart;
    private int frames;
    private Map<String, AnalysisEntity> entities = new HashMap<>();

    public FpsSampler(String name) {
        this.name = name;
    }

    public void setSampleListener(SampleListener listener) {
        this.listener = listener;
    }

    public void setAnalysisEnabled(boolean analysisEnabled) {
        this.analysisEnabled = analysisEnabled;
    }

    /**
     * Counts one frame; counters (step name to ms) join the analysis when it is on.
     */
    public synchronized void updateCounters(Map<String, Long> counters) {
        long now = SystemClock.uptimeMillis();
        // The first frame after a sample or flush starts the window, so elapsed counts from that
        // frame, and windowStart needs no reset elsewhere.
        if (frames == 0) {
            windowStart = now;
        }
        frames++;
        if (analysisEnabled && counters != null) {
            for (Map.Entry<String, Long> entry : counters.entrySet()) {
                if (entry.getValue() != null) {
                    // Null times are skipped, and times for one step name add into one entity,
                    // created on first use.
                    entity(entry.getKey()).add(entry.getValue());
                }
            }
        }
        long elapsed = now - windowStart;
        if (elapsed >= WINDOW_MS) {
            // An integer rate over the real elapsed time. For example, 31 frames with the last
            // 1000 ms after the first gives 31, and 46 frames over 1040 ms gives 46000 / 1040 =
            // 44. elapsed is at least 1000 here, so it never divides by zero.
            long fps = frames * 1000L / elapsed;
            // With analysis off, the listener gets null rather than an empty map.
            Map<String, AnalysisEntity> analysis = analysisEnabled ? entities : null;
            frames = 0;
            // A fresh map for the next window; the old one goes to the listener, which is called
            // while the sampler's lock is still held.
            entities = new HashMap<>();
            if (listener != null) {
                listener.onSample(fps, analysis);
            }
        }
    }

    /**
     * Adds the step times that another stage measured, while anyone listens.
     */
    public synchronized void analyze(int listenerCount, Map<String, AnalysisEntity> analysisEntityMap) {
        // Merging needs analysis on and a positive listenerCount; sums and counts add into this
        // window's entities, and the larger maximum is kept.
        if (!analysisEnabled || listenerCount <= 0 || analysisEntityMap == null) {
            return;
        }
        for (Map.Entry<String, AnalysisEntity> entry : analysisEntityMap.entrySet()) {
            AnalysisEntity from = entry.getValue();
            AnalysisEntity to = entity(entry.getKey());
            to.sumTimeConsuming += from.sumTimeConsuming;
            to.count += from.count;
            to.maxTimeConsuming = Math.max(to.maxTimeConsuming, from.maxTimeConsuming);
        }
    }

    private AnalysisEntity entity(String key) {
        AnalysisEntity entity = entities.get(key);
        if (entity == null) {
            entity = new AnalysisEntity();
            entity.generateReportKey(key);
            entities.put(key, entity);
        }
        return entity;
    }

    public synchronized void flush() {
        // Drops the open window's frames and timings without notifying the listener; the next
        // updateCounters starts a new window.
        frames = 0;
        entities = new HashMap<>();
    }

    @Override
    public String toString() {
        return name;
    }
}
