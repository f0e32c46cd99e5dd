/*
 * Detects when an Activity's content view tree is torn down by planting a hidden view in it and
 * forwarding that view's detach callback to onDetached. The provider is held only weakly.
 * getActivity resolves the provider again on each call and yields null once the provider is
 * collected or its Activity is finishing or destroyed.
 */
package alvoto;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class DetachWatcher {

    /**
     * Weak so the watcher does not keep the provider, and through it the Activity, reachable.
     */
    private WeakReference<ActivityProvider> activityRef;

    public <T extends ActivityProvider> DetachWatcher(T activityProvider) {
        activityRef = new WeakReference<>(activityProvider);

        addDetachListener(activityProvider.getActivity());
    }

    private void addDetachListener(Activity activity) {
        // With no Activity at construction nothing is attached, so onDetached can never fire for
        // this watcher.
        if(activity != null){
            ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
            DetachNotifierView detachNotifierView = new DetachNotifierView(activity);
            detachNotifierView.setVisibility(View.GONE);

            // Added with zero width and height; together with GONE it takes no space, yet it
            // detaches along with the content view.
            parent.addView(detachNotifierView, 0, 0);
        }
    }

    protected Activity getActivity(){
        ActivityProvider activityProvider = activityRef.get();
        Activity activity = activityProvider != null ? activityProvider.getActivity():null;
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()){
            return activity;
        }

        return null;
    }

    public void onDetached(){
        // 子类需重写此方法
        throw null;
    }

    private class DetachNotifierView extends View {
        public DetachNotifierView(@androidx.annotation.NonNull Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            onDetached();
        }
    }
}
