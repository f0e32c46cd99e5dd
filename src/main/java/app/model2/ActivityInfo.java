/*
 * Mutable public-field record pairing an Activity with a name and a path string.
 */
package app.model2;

import android.app.Activity;

public class ActivityInfo {
    public Activity activity;
    public String name;
    public String path;

    public ActivityInfo(Activity activity, String name, String path) {
        this.activity = activity;
        this.name = name;
        this.path = path;
    }
}
