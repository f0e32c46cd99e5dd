/*
 * Reads the device's total RAM once from ActivityManager through the application context, caches
 * it in bytes, and classes the device by its size in MB.
 */
package com.renvozo.util;

import android.app.ActivityManager;
import android.content.Context;

import com.renvozo.library.application.BaseApplication;

public class MemoryUtils {

    private static long totalMemCache = 0;

    public static long getTotalMemory() {
        // The cache is filled on first use; a reported value of 0 or less leaves it empty, so the
        // next call asks again.
        if (totalMemCache <= 0) {
            Context context = (BaseApplication) BaseApplication.getApplication();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            totalMemCache = mi.totalMem;
        }
        return totalMemCache;
    }

    public static int getTotalMemoryMb() {
        totalMemCache = getTotalMemory();
        // Bytes to MB by two divisions, truncated; e.g. 3221225472 bytes gives 3072, which is not
        // "very high" because that test is strictly greater than 3072.
        return (int) (totalMemCache / 1024 / 1024);
    }

    public static boolean isHighMemory() {
        return getTotalMemoryMb() > 2048;
    }

    public static boolean isVeryHighMemory() {
        return getTotalMemoryMb() > 3 * 1024;
    }

    public static boolean isLowMemory() {
        return getTotalMemoryMb() < 1024;
    }

    public static boolean isMidMemory() {
        // True for 1024 up to 1535 MB; at 1536 or above it is false, even though isHighMemory only
        // starts above 2048.
        return !isLowMemory() && getTotalMemoryMb() < 1536;
    }
}
