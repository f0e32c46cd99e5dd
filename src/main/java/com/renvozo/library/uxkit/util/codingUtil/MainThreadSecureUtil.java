package com.renvozo.library.uxkit.util.codingUtil;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs UI work only while its Activity is alive, on the main thread.
 */
public final class MainThreadSecureUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MainThreadSecureUtil() {
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** A context is valid unless it is (or wraps) an Activity that is finishing or destroyed. */
    public static boolean isContextValid(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            return isActivityAlive((Activity) context);
        }
        return context != null;
    }

    /** Runs r at once on the main thread, else posts it there; either way only if activity is alive. */
    public static void runIfAlive(Activity activity, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isActivityAlive(activity)) {
                r.run();
            }
        } else {
            MAIN.post(() -> {
                if (isActivityAlive(activity)) {
                    r.run();
                }
            });
        }
    }
}
