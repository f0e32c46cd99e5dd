/*
 * Public-field options for a nullable Activity with a label and a tag.
 */
package app.model2;

import android.app.Activity;

import androidx.annotation.Nullable;

public class ActivityOptions {
    @Nullable
    public Activity activity;
    /**
     * The constructor leaves these flags unset, so both start false.
     */
    public boolean active, visible;
    public String label, tag;

    public ActivityOptions(@Nullable Activity activity, String label, String tag) {
        this.activity = activity;
        this.label = label;
        this.tag = tag;
    }
}
