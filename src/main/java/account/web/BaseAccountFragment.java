package account.web;

import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import login.FragmentNavigator;

/**
 * Base of the account screens' fragments: their host activity, the navigator that stacks them
 * when the host is one, toasts and a guard against repeated taps.
 */
public class BaseAccountFragment extends Fragment {

    private static long lastClickTime;

    /** True when this call comes less than interval ms after the last call that returned false. */
    public static synchronized boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    @Nullable
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    @Nullable
    public FragmentNavigator getNavigator() {
        FragmentActivity activity = getActivity();
        return activity instanceof FragmentNavigator ? (FragmentNavigator) activity : null;
    }

    @Nullable
    public FragmentNavigator getFragmentNavigator() {
        return getNavigator();
    }

    public void showTip(int resId) {
        showToast(resId);
    }

    public void showToast(String message) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        if (getActivity() != null) {
            showToast(getActivity().getString(resId));
        }
    }
}
