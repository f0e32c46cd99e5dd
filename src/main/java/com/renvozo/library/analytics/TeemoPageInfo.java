package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.lifecycle.TeemoPageAutoEventParamsProvider;

/** An activity that names its page for the page start and stop events. */
public interface TeemoPageInfo extends TeemoPageAutoEventParamsProvider {
    String getTeemoPageName();
}
