/*
 * Mutable holder exposing a single Activity through a public field.
 */
package app.model2;

import android.app.Activity;

public class ActivityBox {
    public Activity activity;

    public ActivityBox(Activity activity) {
        this.activity = activity;
    }
}
