package com.danikula.videocache.lib3;

/** Switches of the video cache: a turns on the app's own DNS (FastDns) for its sources; off by default. */
public final class a_2 {
    public static volatile boolean a = false;

    private a_2() {
    }
}
