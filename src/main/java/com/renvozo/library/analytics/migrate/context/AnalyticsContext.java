package com.renvozo.library.analytics.migrate.context;

import android.content.Context;

/**
 * What the old analytics SDK's upload record reads of its set-up: the app, its key, the device's
 * gid and its status, the user, whether this is the first launch and when data last went up.
 */
public class AnalyticsContext {
    private final Context appContext;
    private final String appKey;
    private final String gidId;
    private final int gidStatus;
    private final String uid;
    private final boolean firstLaunch;
    private final long lastUploadDataTime;

    public AnalyticsContext(Context appContext, String appKey, String gidId, int gidStatus, String uid,
            boolean firstLaunch, long lastUploadDataTime) {
        this.appContext = appContext;
        this.appKey = appKey;
        this.gidId = gidId;
        this.gidStatus = gidStatus;
        this.uid = uid;
        this.firstLaunch = firstLaunch;
        this.lastUploadDataTime = lastUploadDataTime;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getGidId() {
        return gidId;
    }

    public int getGidStatus() {
        return gidStatus;
    }

    public String getUid() {
        return uid;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public long getLastUploadDataTime() {
        return lastUploadDataTime;
    }
}
