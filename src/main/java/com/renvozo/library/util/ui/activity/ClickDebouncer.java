/*
 * Lets one click through until release is called and 600 ms have passed, or until reset is called.
 */
package com.renvozo.library.util.ui.activity;

/**
 * 使用时间打点防抖
 */
class ClickDebouncer {
    private final static int MIN_CLICK_TIME_INTERVAL = 600;//ms
    private final Object lock = new Object();
    private boolean locked = false;
    private long lastClickTime = -1;//ms

    boolean acquire() {
        synchronized (lock) {
            if (!locked) {
                locked = true;
                return true;
            } else {
                // Only once a release time exists can the lock be taken again: with release at
                // t=1000, an acquire at t=1500 fails and one at t=1600 succeeds and clears the
                // time.
                if (-1 != lastClickTime && System.currentTimeMillis() - lastClickTime >= MIN_CLICK_TIME_INTERVAL) {
                    lastClickTime = -1;
                    locked = true;
                    return true;
                }
            }
        }

        return false;
    }

    void release() {
        synchronized (lock) {
            // Records the time but leaves the lock held, so acquire stays blocked until the
            // interval has passed from this moment.
            lastClickTime = System.currentTimeMillis();
        }
    }

    void reset() {
        synchronized (lock) {
            lastClickTime = -1;
            locked = false;
        }
    }
}
