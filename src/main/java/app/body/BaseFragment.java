/*
 * Base for body-editing fragments: the host activity becomes the FragmentCallback on attach and is
 * cleared on detach, so callback is usable only while attached to a host that implements it.
 * getActivitySafe rejects finishing or destroyed activities, and runOnUi and getHostActivity rely
 * on it so work for a dying host is dropped.
 */
package app.body;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.renvozo.core.openglEffect.MTPoseEffectParam;
import com.renvozo.face.ext.MTFaceData;

public abstract class BaseFragment extends Fragment {
    protected FragmentCallback callback;
    /**
     * Column indexes into the array returned by getFaceStatus; these are mutable statics shared by
     * every instance.
     */
    public static int indexShoulder = 1;
    public static int indexThick = 2;
    public static int indexExtra = 3;

    public void runOnUi(Runnable r) {
        Activity activity = getActivitySafe();
        if (activity != null)
        activity.runOnUiThread(r);
    }

    public interface FragmentCallback {
        void setTouchBusy(boolean busy);
        int[] getFaceStatus();
        MTFaceData getFaceData();
        MTPoseEffectParam getPoseParam();
        int getFaceCount();
        void commitEdit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentCallback leaves callback null, and subclasses
        // calling it would then throw.
        if (context instanceof FragmentCallback) {
            callback = (FragmentCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    protected Activity getActivitySafe() {
        Activity ac = getActivity();
        if (ac == null || ac.isFinishing() || ac.isDestroyed())
            return null;
        return ac;
    }

    public abstract void updateSeekBarsEnabled();

    /** The host activity while it is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) getActivitySafe();
    }
}
