/*
 * Pairs an Activity with text; both fields are public and mutable.
 */
package app.model2;

import android.app.Activity;

public class ActivityTextHolder {
    public Activity activity;
    public String text;

    public ActivityTextHolder(Activity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
}
