package com.renvozo.library.uxkit.util.codingUtil;

import android.text.TextUtils;

import com.renvozo.pug.core.PugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Timer which contains multiple durations
 * usage:
 * start("testrun1");
 * // code execution
 * stop("testrun1");
 * // logs the elapsed time of the test run.
 */
public class DurationTracker {
    /**
     * Shared by all callers. Every access goes through synchronized static methods, so the class
     * lock guards it. Entries leave only through reset.
     */
    private static final Map<String, TimeSpan> timers = new HashMap<String, TimeSpan>();

    /**
     * Remove the cache associated with a specific tag.
     *
     * @param tag the timer unique name.
     */
    public synchronized static void reset(String tag) {
        timers.remove(tag);
    }

    /**
     * Stop timer and return time span.
     *
     * @param tag the timer unique name.
     */
    public synchronized static long stop(String tag) {
        // A null or empty tag logs and returns -1. A tag that was never started also returns -1.
        if (TextUtils.isEmpty(tag)) {
            PugLog.recordLevel4("DurationTracker", "tag 不能为空字符串");
            return -1;
        }
        TimeSpan span = timers.get(tag);
        if (span != null) {
            long finishTime = System.currentTimeMillis();
            span.endTime = finishTime;
            // Wall-clock time, so a clock change between start and stop can give a negative or
            // inflated cost. The entry is kept, so stopping again measures from the same start.
            long cost = finishTime - span.startTime;
            PugLog.recordLevel1(tag, "耗时" + cost);
            return cost;
        } else {
            PugLog.recordLevel4(tag, "找不到和end tag配对的start tag");
        }
        return -1;
    }

    /**
     * Start timer with the specfic tag.
     * complement stop() to realize Duration Tracker
     * tag: the timer unique name.
     */
    public synchronized static void start(String tag) {
        if (TextUtils.isEmpty(tag)) {
            PugLog.recordLevel4("DurationTracker", "tag 不能为空字符串");
            return;
        }
        // Starting an existing tag restarts it by overwriting startTime; endTime keeps its
        // previous value.
        TimeSpan span = timers.get(tag);
        long time = System.currentTimeMillis();
        if (span == null) {
            span = new TimeSpan();
            span.startTime = time;
            timers.put(tag, span);
        } else {
            span.startTime = time;
        }
        PugLog.recordLevel1(tag, "duration.start: " + span.startTime);
    }

    public static class TimeSpan {
        long startTime;
        long endTime;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TimeSpan))
                return false;
            TimeSpan span = (TimeSpan) o;
            return (span.startTime == this.startTime) && (span.endTime == this.endTime);
        }

        @Override
        public int hashCode() {
            return (int) (7 + 37 * (startTime ^ (startTime >>> 32)) + 37 * (endTime ^ (endTime >>> 32)));
        }
    }
}
