/*
 * Public-field record of a nullable Activity with a label and a tag.
 */
package app.model2;

import android.app.Activity;

import androidx.annotation.Nullable;

public class ActivityConfig {
    @Nullable
    public Activity activity;
    /**
     * The constructor does not set these flags, so both start false.
     */
    public boolean active, visible;
    public String label, tag;

    public ActivityConfig(@Nullable Activity activity, String label, String tag) {
        this.activity = activity;
        this.label = label;
        this.tag = tag;
    }
}
