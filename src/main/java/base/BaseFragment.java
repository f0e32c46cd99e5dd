package base;

import androidx.fragment.app.FragmentActivity;

import feedback.ProgressFragment;

/**
 * A fragment that hands out its activity only while both are alive, so late callbacks can skip
 * their work.
 */
public class BaseFragment extends ProgressFragment {

    /** The activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded() || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public FragmentActivity getSecureActivity() {
        return getHostActivity();
    }
}
