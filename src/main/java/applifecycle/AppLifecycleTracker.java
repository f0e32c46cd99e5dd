/*
 * Turns per-activity lifecycle callbacks into app-level events by counting activities under one
 * shared lock. The first created activity triggers onAppStart, and the created count returning to
 * zero triggers onAppStop. The first started activity triggers onAppResume, which also asks
 * ABTestingManager for the A/B testing code, and the last stopped one triggers onAppPause. Apart
 * from that request, the four on-App methods only write a debug log.
 */
package applifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import abtest.ABTestingManager;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final Object lock = new Object();
    /**
     * Starts at -1 and is set to 0 on the first create; two activities created and then both
     * destroyed take it through 1 (onAppStart), 2, 1 and 0 (onAppStop).
     */
    private int createdCount = -1;
    private int startedCount = -1;

    /**
     * Registering here means only activities created after construction are counted, so build the
     * tracker before the first activity is created.
     */
    public AppLifecycleTracker(Application context) {
        context.registerActivityLifecycleCallbacks(this);
    }

    public void onAppPause() {
        TeemoLog.d("ApplicationLifecycle", "onAppPause: ");
    }

    public void onAppResume(Activity activity) {
        TeemoLog.d("ApplicationLifecycle", "onAppResume: ");
        ABTestingManager.requestABTestingCode(activity, false);
    }

    public void onAppStart() {
        TeemoLog.d("ApplicationLifecycle", "onAppStart: ");
    }

    public void onAppStop() {
        TeemoLog.d("ApplicationLifecycle", "onAppStop: ");
    }

    // 第一个Activity创建时回调onAppStart
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (lock) {
            if (createdCount == -1) {
                createdCount = 0;
            }
            ++createdCount;
            if (createdCount == 1) {
                onAppStart();
            }
        }
    }

    // 屏幕翻转会回调
    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (lock) {
            --createdCount;
            if (createdCount == 0) {
                onAppStop();
            }
        }
    }

    // 第一个Activity启动时回调onAppResume
    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (lock) {
            if (startedCount == -1) {
                startedCount = 0;
            }
            ++startedCount;
            if (startedCount == 1) {
                onAppResume(activity);
            }
        }
    }

    // 最后一个Activity停止时回调onAppPause
    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (lock) {
            --startedCount;
            if (startedCount == 0) {
                onAppPause();
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
