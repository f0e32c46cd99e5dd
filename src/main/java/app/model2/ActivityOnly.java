/*
 * Wraps one Activity in a private field with no accessor.
 */
package app.model2;

import android.app.Activity;

public class ActivityOnly {
    private Activity activity;

    public ActivityOnly(Activity activity) {
        this.activity = activity;
    }
}
