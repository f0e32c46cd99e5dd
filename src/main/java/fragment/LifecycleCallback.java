/*
 * Listener for fragment lifecycle events; destroy, resume, pause, start and stop also receive the
 * host activity.
 */
package fragment;

import android.app.Activity;

public interface LifecycleCallback {
    void attach();
    void detach();
    void onCreate();
    void onDestroy(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStart(Activity activity);
    void onStop(Activity activity);
}
