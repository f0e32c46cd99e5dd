/*
 * Relays this fragment's own lifecycle events to each LifecycleCallback, in the order the
 * callbacks were added. Every override calls super before notifying, so listeners run after the
 * fragment has entered the new state. The list is only read during these callbacks and only grown
 * by addCallback.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class LifecycleDispatchFragment extends Fragment {
    private ArrayList<LifecycleCallback> callbacks = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attach, create and detach pass no argument; the other events pass the value of getActivity().
        for (LifecycleCallback callback : callbacks) {
            callback.attach();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (LifecycleCallback callback : callbacks) {
            callback.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LifecycleCallback callback : callbacks) {
            callback.onDestroy(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        for (LifecycleCallback callback : callbacks) {
            callback.detach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (LifecycleCallback callback : callbacks) {
            callback.onPause(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifecycleCallback callback : callbacks) {
            callback.onResume(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (LifecycleCallback callback : callbacks) {
            callback.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (LifecycleCallback callback : callbacks) {
            callback.onStop(getActivity());
        }
    }

    /**
     * A listener added after an event has already fired misses it, and the same listener added
     * twice receives every event twice; no listener is ever removed. Adding a listener from inside
     * a callback during dispatch makes the for-each loop throw ConcurrentModificationException.
     */
    public void addCallback(LifecycleCallback callback) {
        callbacks.add(callback);
    }
}
