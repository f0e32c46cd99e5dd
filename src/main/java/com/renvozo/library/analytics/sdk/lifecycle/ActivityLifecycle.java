/*
 * Turns activity lifecycle callbacks into ActivityParam events for an ActivityAsyncDispatcher.
 * Created, started, stopped and destroyed each collect a param from the TeemoContext collector and
 * post it with 1, 2, 3 and 4 respectively. Resumed, paused and save-state do nothing. On start and
 * stop, an activity that implements TeemoPageAutoEventParamsProvider also adds its page start or
 * stop params.
 */
package com.renvozo.library.analytics.sdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.observer.param.ActivityParam;

class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * One dispatcher is created per instance and receives every event this callback object posts.
     */
    private ActivityAsyncDispatcher mDispatcher;

    ActivityLifecycle() {
        this.mDispatcher = new ActivityAsyncDispatcher();
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityParam param = TeemoContext.instance().getActivityParamCollector().collector(activity);
        this.mDispatcher.post(param, 1);
    }

    public void onActivityStarted(Activity activity) {
        ActivityParam param = TeemoContext.instance().getActivityParamCollector().collector(activity);
        // The provider is asked only when the collector produced a page name, so an activity
        // without a page name never supplies start params even if it implements the interface.
        if (param.mPageName != null && (activity instanceof TeemoPageAutoEventParamsProvider)) {
            param.pageStartParams = ((TeemoPageAutoEventParamsProvider) activity).getTeemoPageStartParams();
        }
        this.mDispatcher.post(param, 2);
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        ActivityParam param = TeemoContext.instance().getActivityParamCollector().collector(activity);
        // Same condition as on start. Stop params are attached only for activities that have a
        // page name and implement the provider interface.
        if (param.mPageName != null && (activity instanceof TeemoPageAutoEventParamsProvider)) {
            param.pageStopParams = ((TeemoPageAutoEventParamsProvider) activity).getTeemoPageStopParams();
        }
        this.mDispatcher.post(param, 3);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
        ActivityParam param = TeemoContext.instance().getActivityParamCollector().collector(activity);
        this.mDispatcher.post(param, 4);
    }
}
