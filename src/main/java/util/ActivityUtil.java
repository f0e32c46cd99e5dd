package util;

import android.app.Activity;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    /** Whether activity can still show views: neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
