/*
 * Returns the Activity kept in a static weak reference, or null if unset or collected.
 */
package app.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

    private static WeakReference<Activity> activityRef;

    public static Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }
}
