package events;

import android.app.Activity;

/**
 * Posted by the account screens when a third-party sign-in failed, with the screen to close.
 */
public class ThirdAuthFailEvent {
    public final Activity activity;

    public ThirdAuthFailEvent(Activity activity) {
        this.activity = activity;
    }
}
