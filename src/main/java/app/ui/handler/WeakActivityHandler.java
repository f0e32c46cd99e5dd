/*
 * Handler base that holds its activity only through a WeakReference and forwards a message to
 * handleActivityMessage only while that activity is still reachable, not finishing and not
 * destroyed; otherwise the message is dropped.
 */
package app.ui.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakActivityHandler<T extends Activity> extends Handler {
    private WeakReference<T> activityRef;

    public WeakActivityHandler(T activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        Activity activity = activityRef.get();
        if(activity == null || activity.isFinishing()) {
            return;
        }

        if(activity.isDestroyed()) {
            return;
        }

        handleActivityMessage((T)activity, msg);
    }

    protected abstract void handleActivityMessage(T activity, Message msg);
}
