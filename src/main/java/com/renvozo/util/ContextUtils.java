package com.renvozo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Context helpers: whether its activity still lives, sizes and colours from its resources, and a
 * short vibration as feedback.
 */
public final class ContextUtils {

    private static final long FEEDBACK_VIBRATION_MS = 20;

    private ContextUtils() {
    }

    /** False for a null context or one whose activity is finishing or destroyed. */
    public static boolean isContextValid(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = ActivityUtils.findActivity(context);
        return activity == null || ActivityUtils.isActivityValid(activity);
    }

    public static boolean isContextAlive(Context context) {
        return isContextValid(context);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** A short vibration, when the device has a vibrator. */
    public static void cancelVibrate(Context context) {
        vibrate(context, FEEDBACK_VIBRATION_MS);
    }

    /** A vibration of the given milliseconds, when the device has a vibrator. */
    public static void vibrate(Context context, long duration) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(duration);
        }
    }
}
