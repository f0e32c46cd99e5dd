package com.renvozo.library.renderarch.arch.data;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Times the steps of one frame: f(name) starts a step, a(name) ends it and adds its time. Only
 * while analysisEnabled is on.
 */
public class TimeConsumingCollector {
    public static volatile boolean analysisEnabled = false;
    /**
     * Event names reported by the camera statistics; they add their own.
     */
    public static final List<String> EVENT_NAMES = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Steps whose maximum is reported beside the average.
     */
    public static final Set<String> REPORT_MAX_KEYS = new HashSet<>();
    /**
     * Steps whose count is reported beside the average.
     */
    public static final Set<String> REPORT_COUNT_KEYS = new HashSet<>();

    private final Map<String, Long> starts = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();

    public synchronized void f(String name) {
        if (analysisEnabled) {
            starts.put(name, SystemClock.elapsedRealtime());
        }
    }

    public synchronized void a(String name) {
        Long start = starts.remove(name);
        if (start != null) {
            Long sum = times.get(name);
            times.put(name, (sum == null ? 0 : sum) + SystemClock.elapsedRealtime() - start);
        }
    }
}
