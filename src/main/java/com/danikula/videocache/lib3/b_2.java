package com.danikula.videocache.lib3;

/** Switches of the video cache: b() the timeout of a dispatch (strategy or source) request, in ms. */
public final class b_2 {
    private static final int DISPATCH_TIMEOUT_MS = 5000;

    private b_2() {
    }

    public static int b() {
        return DISPATCH_TIMEOUT_MS;
    }
}
