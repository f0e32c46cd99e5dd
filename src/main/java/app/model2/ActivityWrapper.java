/*
 * Mutable wrapper giving public access to a single Activity.
 */
package app.model2;

import android.app.Activity;

public class ActivityWrapper {
    public Activity activity;

    public ActivityWrapper(Activity activity) {
        this.activity = activity;
    }
}
