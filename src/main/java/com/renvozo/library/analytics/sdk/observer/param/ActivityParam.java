package com.renvozo.library.analytics.sdk.observer.param;

/**
 * What the automatic page recorder (sdk.lifecycle.ActivityLifecycle) collects of one activity:
 * its page name, null when the page is not recorded, and the parameters the page adds to its
 * start and stop events.
 */
public class ActivityParam {
    public String mPageName;
    public EventParam.Param[] pageStartParams;
    public EventParam.Param[] pageStopParams;
}
