/*
 * Flags repeat clicks against one timestamp shared by every caller, with both methods locked on
 * the class.
 */
package com.renvozo.album2.util;

/**
 * 检测是否快速点击事件
 */
public class ClickThrottle {
    private static long lastClickTime;

    /**
     * 是否快速点击
     */
    public static synchronized boolean isRapidClick() {
        return isWithinInterval(300);
    }

    /**
     * 是否快速点击
     * @param interval 间隔时间
     */
    public static synchronized boolean isWithinInterval(int interval) {
        long currentTime = System.currentTimeMillis();
        boolean isInInterval = Math.abs(currentTime - lastClickTime) < interval;
        if (!isInInterval) {
            // Only accepted clicks restart the window: with last 1000 and interval 300, a call at
            // 1200 is rapid and one at 1350 is accepted.
            lastClickTime = currentTime;
        }
        return isInInterval;
    }
}
