/*
 * Links the open-screen webp animation view to the Activity hosting it. At construction it
 * registers application-wide lifecycle callbacks. When that Activity stops, or resumes after
 * having paused, the callbacks disable ActivityPresenterController, unregister themselves and stop
 * the animation on the UI thread. isPaused carries the pause from onActivityPaused over to
 * onActivityResumed. detach disables and unregisters in the same way, but does not stop the
 * animation.
 */
package com.renvozo.business.ads.core.feature.openscreen.presenter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.renvozo.business.ads.core.feature.openscreen.ui.OpenScreenWithWebpAnimView;
import com.renvozo.util.ActivityUtils;

import utils.Lg;
import utils.ThreadUtils;

import controller.ActivityPresenterController;

/**
 * 管理Activity的生命周期和广告View的生命周期联动，在Activity进入onStop或暂停后恢复时，停止动画
 *
 */

public class ActivityLifeCirclePresenter {
    private static final String TAG = "ActivityLifeCirclePresenter";
    private static final boolean DEBUG = Lg.DEBUG;

    private Activity mCurrentActivity;
    private MtbActivityLifecycleCallbacks mMtbActivityLifecycleCallbacks;
    private OpenScreenWithWebpAnimView mOpenScreenWithWebpAnimView;

    /**
     * Set on a pause of the tracked Activity and never reset. After that, any resume of that
     * Activity triggers the stop.
     */
    private boolean isPaused = false;

    /**
     * 监听广告View所在Activity的生命周期，以便停止动画
     *
     * @param hostingView 广告拥有View
     */
    public ActivityLifeCirclePresenter(View hostingView) {
        // Needs the view to be an OpenScreenWithWebpAnimView whose context is an Activity itself;
        // any other type throws ClassCastException.
        mOpenScreenWithWebpAnimView = (OpenScreenWithWebpAnimView) hostingView;
        mCurrentActivity = (Activity) mOpenScreenWithWebpAnimView.getContext();
        mMtbActivityLifecycleCallbacks = new MtbActivityLifecycleCallbacks();
        // Registering on the Application delivers events for every Activity, which is why each
        // callback compares against mCurrentActivity.
        mCurrentActivity.getApplication().registerActivityLifecycleCallbacks(mMtbActivityLifecycleCallbacks);
    }

    /**
     * Tears the link down without stopping the animation.
     */
    public void detach() {
        ActivityPresenterController.getInstance().setEnabled(false);
        if (mCurrentActivity != null) {
            mCurrentActivity.getApplication().unregisterActivityLifecycleCallbacks(mMtbActivityLifecycleCallbacks);
        }
        mOpenScreenWithWebpAnimView = null;
        mCurrentActivity = null;
    }

    public class MtbActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Only the pause, resume and stop events matter here; the other callbacks do nothing.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        /**
         * 暂停后恢复时，取消注册Activity的生命周期监听并停止动画
         */
        @Override
        public void onActivityResumed(Activity activity) {
            if (DEBUG) {
                Lg.debug(TAG, "onActivityResumed:[" + activity + "] , [" + mCurrentActivity + "]");
            }
            // Needs a pause first, so a resume with no earlier pause does not stop the animation.
            // A pause followed by a resume, such as after being briefly covered, does.
            if (isPaused && ActivityUtils.isValid(mCurrentActivity) && activity.equals(mCurrentActivity)) {
                ActivityPresenterController.getInstance().setEnabled(false);
                mCurrentActivity.getApplication().unregisterActivityLifecycleCallbacks(mMtbActivityLifecycleCallbacks);
                // onStop touches the view, so it must run on the UI thread; from another thread
                // the call is posted with runOnUiThread.
                if (ThreadUtils.isMainThread()) {
                    if (mOpenScreenWithWebpAnimView != null) {
                        mOpenScreenWithWebpAnimView.onStop();
                    }
                } else {
                    if (mOpenScreenWithWebpAnimView != null) {
                        mCurrentActivity.runOnUiThread(() -> mOpenScreenWithWebpAnimView.onStop());
                    }
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (DEBUG) {
                Lg.debug(TAG, "onActivityPaused:[" + activity + "] , [" + mCurrentActivity + "]");
            }
            // Pauses of other Activities are ignored.
            if (ActivityUtils.isValid(mCurrentActivity) && activity.equals(mCurrentActivity)) {
                isPaused = true;
            }
        }

        /**
         * 取消注册Activity的生命周期监听并停止动画
         */
        @Override
        public void onActivityStopped(Activity activity) {
            if (DEBUG) {
                Lg.debug(TAG, "onActivityStopped:[" + activity + "] , [" + mCurrentActivity + "]");
            }
            // Stopping the tracked Activity does the same work as the resume branch. Both
            // unregister the callbacks, so after this registration fires one of them, no further
            // events arrive.
            if (ActivityUtils.isValid(mCurrentActivity) && activity.equals(mCurrentActivity)) {
                ActivityPresenterController.getInstance().setEnabled(false);
                mCurrentActivity.getApplication().unregisterActivityLifecycleCallbacks(mMtbActivityLifecycleCallbacks);
                if (ThreadUtils.isMainThread()) {
                    if (mOpenScreenWithWebpAnimView != null) {
                        mOpenScreenWithWebpAnimView.onStop();
                    }
                } else {
                    if (mOpenScreenWithWebpAnimView != null) {
                        mCurrentActivity.runOnUiThread(() -> mOpenScreenWithWebpAnimView.onStop());
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
