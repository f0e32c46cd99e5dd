/*
 * Fragment that passes its attach, resume, pause, destroy and detach callbacks to an optional
 * fragment lifecycle listener. Each override notifies the listener before calling the superclass
 * method, and skips the listener while none is set. Attaching also hands the context's asset
 * manager to the global MTMVConfig.
 */
package music.fragment;

import com.renvozo.util.ActivityUtils;
import androidx.fragment.app.FragmentActivity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.mtmvcore.backend.android.AndroidFragmentLifecycleListener;
import com.renvozo.mtmvcore.backend.android.AndroidLifecycleListener;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;

public class LifecycleFragment extends Fragment implements ApplicationLifecycleAdapter {

    private AndroidFragmentLifecycleListener lifecycleListener;

    @Override
    public AndroidLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * The listener is told before the superclass attach runs, and the asset manager is set
     * afterwards from the context that attaches, so the most recent attach wins.
     */
    @Override
    public void onAttach(Context context) {
        if (null != lifecycleListener) {
            lifecycleListener.onAttach(this, context);
        }
        super.onAttach(context);
        MTMVConfig.setAssetManager(context.getAssets());
    }

    @Override
    public void onDestroy() {
        if (null != lifecycleListener) {
            lifecycleListener.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (null != lifecycleListener) {
            lifecycleListener.onDetach(this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        if (null != lifecycleListener) {
            lifecycleListener.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (null != lifecycleListener) {
            lifecycleListener.onResume(this);
        }
        super.onResume();
    }

    /**
     * The cast requires an AndroidFragmentLifecycleListener and throws ClassCastException for any
     * other implementation; null is accepted and turns forwarding off.
     */
    @Override
    public void setLifecycleListener(AndroidLifecycleListener listener) {
        this.lifecycleListener = (AndroidFragmentLifecycleListener) listener;
    }

    /** The host activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        return isAdded() && ActivityUtils.isActivityValid(activity) ? activity : null;
    }
}
