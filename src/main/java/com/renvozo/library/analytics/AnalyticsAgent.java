package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;

/** The app's short calls into the analytics SDK. */
public final class AnalyticsAgent {
    private AnalyticsAgent() {
    }

    public static String getGid() {
        return Teemo.getGid();
    }

    /** Sets the signed-in user's id (null when signed out) as a global param of the events. */
    public static void setUserId(String userId) {
        TeemoContext context = TeemoContext.instance();
        if (context != null) {
            EventStoreManager.addTeemoGlobalParams(context.getContext(), "uid", userId);
        }
    }
}
