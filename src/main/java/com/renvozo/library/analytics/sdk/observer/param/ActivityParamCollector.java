package com.renvozo.library.analytics.sdk.observer.param;

import android.app.Activity;

import com.renvozo.library.analytics.TeemoPageInfo;
import com.renvozo.library.analytics.annotation.TeemoPageIgnore;

/**
 * Names the page of an activity: the name a TeemoPageInfo gives, else the activity's class name;
 * an activity marked TeemoPageIgnore has none, so its start and stop are not recorded.
 */
public class ActivityParamCollector {

    public ActivityParam collector(Activity activity) {
        ActivityParam param = new ActivityParam();
        if (activity.getClass().isAnnotationPresent(TeemoPageIgnore.class)) {
            return param;
        }
        param.mPageName = activity instanceof TeemoPageInfo
                ? ((TeemoPageInfo) activity).getTeemoPageName() : activity.getClass().getSimpleName();
        return param;
    }
}
