/*
 * Fragment base that, on its first start, turns off multi-touch splitting across its whole view
 * tree and tags each intent it launches with a "default_open_type" extra taken from the host
 * activity's open type. Screens launched this way learn how their opener was opened, and
 * getHostActivity offers a null-checked way to reach a live host.
 */
package app.ui;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import com.renvozo.util.ActivityUtils;
import androidx.fragment.app.FragmentActivity;

import app.viewutil.ViewUtils;

import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;

public class OpenTypeFragment extends Fragment {
    /**
     * Stays true after the first onStart, so later restarts of the same instance skip the
     * recursive view walk.
     */
    protected boolean initialized = false;

    public OpenTypeFragment() {
    }

    public void onStart() {
        super.onStart();
        if (!this.initialized) {
            this.initialized = true;
            ViewUtils.setTouchSplittingRecursive((ViewGroup)this.getView(), false);
        }

    }

    public void startActivity(Intent intent) {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (activity instanceof TypeOpenFragmentActivity) {
                intent.putExtra("default_open_type", ((TypeOpenFragmentActivity)activity).getOpenType());
            } else {
                // Hosts that carry no open type get the fixed value 3; when the fragment is
                // detached no extra is added at all.
                intent.putExtra("default_open_type", 3);
            }
        }

        super.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (activity instanceof TypeOpenFragmentActivity) {
                intent.putExtra("default_open_type", ((TypeOpenFragmentActivity)activity).getOpenType());
            } else {
                intent.putExtra("default_open_type", 3);
            }
        }

        super.startActivityForResult(intent, requestCode);
    }

    /** The host activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        return isAdded() && ActivityUtils.isActivityValid(activity) ? activity : null;
    }
}
