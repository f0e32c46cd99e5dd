/*
 * Mutable pairing of an Activity with a text string, both public.
 */
package app.model2;

import android.app.Activity;

public class ActivityLabel {
    public Activity activity;
    public String text;

    public ActivityLabel(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
}
