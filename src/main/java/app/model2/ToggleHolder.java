/*
 * Keeps a fixed enabled flag and a replaceable Activity; neither is readable from outside.
 */
package app.model2;

import android.app.Activity;

public class ToggleHolder {
    private final boolean enabled;
    private Activity activity;

    public ToggleHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
