package com.renvozo.mtmvcore.backend.android;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the video engine's fragment lifecycle listener (the engine is not part of this
 * build): the callbacks a hosting fragment forwards.
 */
public interface AndroidFragmentLifecycleListener extends AndroidLifecycleListener {
    void onAttach(Fragment fragment, Context context);

    void onDetach(Fragment fragment);

    void onDestroy(Fragment fragment);

    void onPause(Fragment fragment);

    void onResume(Fragment fragment);
}
