package com.renvozo.app.meitucamera;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the camera screen's panels: hands out the host activity only while both are alive, so
 * late callbacks can skip their work.
 */
public class BaseCameraFragment extends BaseFragment {

    /** The activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded() || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }
}
