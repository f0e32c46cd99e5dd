/*
 * Gives access to one lazily created main-looper Handler. It runs work on the main thread, inline
 * when already there and posted otherwise.
 */
package com.renvozo.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtil {
    private static volatile Handler sMainHandler = null;

    public static Handler getMainHandler() {
        // Double-checked locking on a volatile field creates the Handler at most once, even when
        // first calls happen concurrently.
        if (sMainHandler == null) {
            synchronized (MainThreadUtil.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    public static void runOnMainThread(Runnable action) {
        if (isMainThread()) {
            action.run();
        } else {
            getMainHandler().post(action);
        }
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
