package com.renvozo.mtmvcore.backend.android;

import android.app.Activity;

/**
 * Stand-in for the video engine's activity lifecycle listener (the engine is not part of this
 * build): the callbacks a hosting activity forwards.
 */
public interface AndroidActivityLifecycleListener extends AndroidLifecycleListener {
    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);
}
