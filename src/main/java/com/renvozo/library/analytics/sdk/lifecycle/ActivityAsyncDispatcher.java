package com.renvozo.library.analytics.sdk.lifecycle;

import android.app.Application;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.observer.param.ActivityParam;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the lifecycle codes of ActivityLifecycle into stored page events: a named page's start
 * (2) becomes "page_start" and its stop (3) "page_end", with the page name under "page" and the
 * page's own parameters; created (1) and destroyed (4) record nothing. The events are stored off
 * the main thread, in order (Teemo.trackEvent).
 */
public class ActivityAsyncDispatcher {

    /** Records the page start and stop of every activity of the application from now on. */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycle());
    }

    void post(ActivityParam param, int code) {
        if (param == null || param.mPageName == null || (code != 2 && code != 3)) {
            return;
        }
        EventParam.Param[] own = code == 2 ? param.pageStartParams : param.pageStopParams;
        List<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("page", param.mPageName));
        if (own != null) {
            params.addAll(Arrays.asList(own));
        }
        Teemo.trackEvent(Teemo.EVENT_TYPE_AUTO, 0, code == 2 ? "page_start" : "page_end",
                params.toArray(new EventParam.Param[0]));
    }
}
