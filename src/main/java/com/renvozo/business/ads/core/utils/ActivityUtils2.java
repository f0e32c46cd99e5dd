package com.renvozo.business.ads.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.feature.openscreen.ui.OpenScreenAdvertiseActivity;

import java.util.List;

import common.SessionManager;
import logging.Logger2;
import util.StartupBundleHelper;

/** Starts the ad pages and answers questions about the running activities. */
public final class ActivityUtils2 {
    private static final String TAG = "ActivityUtils2";

    private ActivityUtils2() {
    }

    /** The activity behind a context, unwrapping context wrappers; null when there is none. */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Whether an activity of the class is in one of the first maxNum tasks of this app. */
    public static boolean isActivityRunning(Context context, int maxNum, Class<?> activityClass) {
        if (context == null || activityClass == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(maxNum);
        if (tasks == null) {
            return false;
        }
        String name = activityClass.getName();
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if ((task.topActivity != null && name.equals(task.topActivity.getClassName()))
                    || (task.baseActivity != null && name.equals(task.baseActivity.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the url in the system browser. */
    public static void openBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /** Starts the activity of that class name; an unknown class starts nothing. */
    public static void startActivityByClassName(Context context, String className) {
        try {
            Intent intent = new Intent(context, Class.forName(className));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Logger2.logException(e);
        }
    }

    /** Starts the splash ad page over the activity; the page takes the bundle from the session. */
    public static void startAdActivityFromActivity(Activity activity, Bundle bundle) {
        if (activity == null) {
            Logger2.warn(TAG, "startAdActivityFromActivity: no activity");
            return;
        }
        SessionManager.getInstance().setSessionData(bundle);
        activity.startActivity(new Intent(activity, AdActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    /** Starts the splash ad page from a non-activity context (hot start). */
    public static void startAdActivityFromApplication(Context context, Bundle bundle) {
        if (context == null) {
            return;
        }
        SessionManager.getInstance().setSessionData(bundle);
        Intent intent = new Intent(context, AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts the page that plays the webp open-screen animation with the bundle. */
    public static void startWebpAnimAdActivity(Context context, Bundle bundle) {
        if (context == null) {
            return;
        }
        StartupBundleHelper.getInstance().setBundle(bundle);
        Intent intent = new Intent(context, OpenScreenAdvertiseActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
