package com.renvozo.mtmvcore.application;

import android.os.SystemClock;

/**
 * Holds the render loop to a frame rate: delay() sleeps until one frame interval has passed since
 * the previous frame, so frames come no faster than the rate. reset() forgets the previous frame.
 */
final class FPSLimiter {
    private long frameIntervalNs;
    private long lastFrameNs = -1;

    FPSLimiter(float fps) {
        setFPS(fps);
    }

    void setFPS(float fps) {
        frameIntervalNs = fps > 0 ? (long) (1_000_000_000L / fps) : 0L;
    }

    void delay() {
        long now = SystemClock.elapsedRealtimeNanos();
        if (lastFrameNs >= 0 && frameIntervalNs > 0) {
            long waitNs = lastFrameNs + frameIntervalNs - now;
            if (waitNs > 0) {
                SystemClock.sleep(waitNs / 1_000_000L);
                now = SystemClock.elapsedRealtimeNanos();
            }
        }
        lastFrameNs = now;
    }

    void reset() {
        lastFrameNs = -1;
    }
}
