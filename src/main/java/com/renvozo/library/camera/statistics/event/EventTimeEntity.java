package com.renvozo.library.camera.statistics.event;

import android.os.SystemClock;

import com.renvozo.library.renderarch.arch.input.camerainput.FpsSampler;

/**
 * The times of one camera event: record marks its start (or adds a measured time), end adds the
 * time since the start.
 */
public class EventTimeEntity extends FpsSampler.AnalysisEntity {
    private Long startTime;

    /**
     * Without a time the event starts now.
     */
    public void record(Long timeInMs) {
        startTime = timeInMs != null ? timeInMs : SystemClock.elapsedRealtime();
    }

    /**
     * Adds a time already measured.
     */
    public void record(long timeConsuming) {
        add(timeConsuming);
    }

    /**
     * Ends the event at the given time (now without one); returns its time, or -1 if it never
     * started.
     */
    public long end(Long timeInMs) {
        if (startTime == null) {
            return -1;
        }
        long end = timeInMs != null ? timeInMs : SystemClock.elapsedRealtime();
        long timeConsuming = end - startTime;
        startTime = null;
        if (timeConsuming > 0) {
            add(timeConsuming);
        }
        return timeConsuming;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void clear() {
        startTime = null;
        clearTimes();
    }
}
