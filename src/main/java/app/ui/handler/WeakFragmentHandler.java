/*
 * Handler base that holds its fragment through a WeakReference, so queued messages do not keep it
 * alive, and passes each message to handleFragmentMessage only when both the fragment and its
 * activity are still usable.
 */
package app.ui.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class WeakFragmentHandler<T extends Fragment> extends Handler {
    private WeakReference<T> fragmentRef;

    public WeakFragmentHandler(T fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public final void handleMessage(Message msg) {
        Fragment fragment = fragmentRef.get();
        // A fragment that has been collected or is not currently added drops the message.
        if(fragment == null || !fragment.isAdded()) {
            return;
        }

        // The activity from getActivity() must also be non-null, not finishing and not destroyed, or the
        // message is dropped.
        Activity activity = fragment.getActivity();
        if(activity == null || activity.isFinishing()) {
            return;
        }

        if(activity.isDestroyed()) {
            return;
        }

        handleFragmentMessage((T)fragment, msg);
    }

    protected abstract void handleFragmentMessage(T fragment, Message msg);
}
