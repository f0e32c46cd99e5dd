package com.renvozo.business.ads.core.dsp;

/** Holds the one DspRegistry of the app. */
public final class DspFactory {
    private static final DspRegistry REGISTRY = new DspRegistry();

    private DspFactory() {
    }

    public static DspRegistry getRegistry() {
        return REGISTRY;
    }
}
