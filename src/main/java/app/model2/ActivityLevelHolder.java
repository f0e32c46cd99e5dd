/*
 * Keeps an Activity and an integer level privately, set only by the constructor.
 */
package app.model2;

import android.app.Activity;

public class ActivityLevelHolder {
    private Activity activity;
    private int level;
    public ActivityLevelHolder(Activity activity, int level) {
        this.activity = activity;
        this.level = level;
    }
}
