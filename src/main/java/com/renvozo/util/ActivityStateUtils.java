package com.renvozo.util;

import android.app.Activity;
import android.content.Context;

/**
 * Whether an activity (or the activity behind a context) is still alive: neither finishing nor
 * destroyed. A context of no activity counts as alive.
 */
public final class ActivityStateUtils {

    private ActivityStateUtils() {
    }

    public static boolean isActivityValid(Activity activity) {
        return ActivityUtils.isActivityValid(activity);
    }

    public static boolean isActive(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isActivityActive(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isActivityAvailable(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isStateValid(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isContextAlive(Context context) {
        return ActivityUtils.isActivityAlive(context);
    }
}
