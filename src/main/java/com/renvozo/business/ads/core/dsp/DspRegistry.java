package com.renvozo.business.ads.core.dsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes ad-network handlers from the class paths the ad config names; getDsp keeps one per path. */
public class DspRegistry {
    private final Map<String, Dsp> dsps = new ConcurrentHashMap<>();

    /** A new handler of the class, or null when the class is missing or is no Dsp. */
    public Dsp createDsp(String classPath) {
        if (classPath == null || classPath.isEmpty()) {
            return null;
        }
        try {
            Object o = Class.forName(classPath).getDeclaredConstructor().newInstance();
            return o instanceof Dsp ? (Dsp) o : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public Dsp getDsp(String classPath) {
        if (classPath == null) {
            return null;
        }
        Dsp dsp = dsps.get(classPath);
        if (dsp == null) {
            dsp = createDsp(classPath);
            if (dsp != null) {
                Dsp prev = dsps.putIfAbsent(classPath, dsp);
                if (prev != null) {
                    dsp = prev;
                }
            }
        }
        return dsp;
    }
}
