/*
 * Holds an Activity in a final private field set once.
 */
package app.model2;

import android.app.Activity;

public class ActivityRef {
    private final Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }
}
