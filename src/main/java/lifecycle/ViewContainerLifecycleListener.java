package lifecycle;

import android.app.Activity;

/** Told of the lifecycle of the activity an ad view lives in. */
public interface ViewContainerLifecycleListener {
    void onCreate();

    void onAttach();

    void onDetach();

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);
}
