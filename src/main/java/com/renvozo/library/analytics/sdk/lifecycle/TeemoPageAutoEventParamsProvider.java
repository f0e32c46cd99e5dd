package com.renvozo.library.analytics.sdk.lifecycle;

import com.renvozo.library.analytics.sdk.observer.param.EventParam;

/** An activity that adds parameters to its page start and page stop events. */
public interface TeemoPageAutoEventParamsProvider {
    EventParam.Param[] getTeemoPageStartParams();

    EventParam.Param[] getTeemoPageStopParams();
}
