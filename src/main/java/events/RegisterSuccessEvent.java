package events;

import android.app.Activity;

/**
 * Posted by the account screens when a new account was registered: the screen it happened on and
 * the platform it was registered with.
 */
public class RegisterSuccessEvent {
    public final Activity activity;
    public final String label;

    public RegisterSuccessEvent(Activity activity, String label) {
        this.activity = activity;
        this.label = label;
    }
}
