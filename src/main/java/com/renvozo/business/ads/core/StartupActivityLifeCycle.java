/*
 * Tracks the app's activities through an Application lifecycle callback to tell cold starts from
 * hot starts, and uses the result to drive startup ads and launch analytics. init registers one
 * listener, and only in the main process; the listener's constructor consumes the shared
 * cold-start flag once. Each onActivityStarted increments a counter of started activities keyed by
 * the activity's toString, and each matching stop decrements it, so a count of zero means the app
 * is in the background. A start that arrives at zero after a stop is treated as a hot start: it
 * reports the background duration, may renew the launch session and may show a hot-startup ad. A
 * destroy seen at zero resets the shared ad caches and sessions.
 */
package com.renvozo.business.ads.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.utils.ReferrerUtils;
import com.renvozo.business.ads.core.view.ShareDialog;

import ads.analytics.AdAnalytics;
import ads.analytics.AdReportCountCache;
import common.DateUtil;
import common.LocationHelper;
import logging.Logger2;
import common.ProcessUtils;
import app.analytics2.EntityUtils;
import recorder.ShowSuccessRecorder;
import startup.StartupState;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.renvozo.business.ads.core.agent.AdSessionPool;
import com.renvozo.business.ads.core.agent.syncload.AdsPrefetchCache;
import com.renvozo.business.ads.core.utils.VideoUtils;

/**
 * get builds a new instance on every call, but the last background time and the backstage flag are
 * static, so all instances share them.
 */
public final class StartupActivityLifeCycle implements Serializable {
    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "StartupActivityLifeCycle";
    private static final long serialVersionUID = -2070802545167109596L;
    private final Application mContext;
    private ShowSuccessRecorder.ShownListener shownListener;
    private ActivityManager mActivityManager;
    private String mPkgName;
    private boolean mNetworkStateReceiverTag = false;
    private final String mDefJumpClassName;
    /**
     * Number of activities currently between onStart and onStop; zero means no page of the app is
     * visible.
     */
    private int activityCount;
    /**
     * Set on every stop and cleared only when a destroy arrives at a zero count; together with a
     * zero count it means the app went to the background rather than being launched fresh.
     */
    private boolean isCallbackStop;
    /**
     * True after a cold start until the first onActivityStarted that takes the non-hot branch
     * clears it; while it is true, a hot start keeps the cold-start session id instead of making a
     * new one.
     */
    private boolean isPassColdStartup;
    /**
     * Keys are activity.toString() values, and an entry exists only between a start and its stop,
     * so a stop for an activity that was never counted leaves the counter unchanged.
     */
    private final Map<String, Boolean> mMapActivityPassOnStart = new HashMap<>();
    /**
     * Wall time in milliseconds of the last move to the background; after clearLastBackTime it is
     * zero, so getBackgroundDuration then returns the current time itself.
     */
    private static long mLastBackTime;
    /**
     * True while the app is in the background; every start and every resume clears it.
     */
    private static boolean isBackstage;

    public static void clearLastBackTime() {
        mLastBackTime = 0;
    }

    private StartupActivityLifeCycle(Application context, String defJumpClassName) {
        mContext = context;
        mDefJumpClassName = defJumpClassName;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mPkgName = mContext.getPackageName();
    }

    /**
     * Callers must call init on the result before any lifecycle events are tracked.
     */
    public static StartupActivityLifeCycle get(Application mApplication, String defJumpClassName) {
        return new StartupActivityLifeCycle(mApplication, defJumpClassName);
    }

    /**
     * Milliseconds since recordLastBackTime; for example, a move to the background at 1000 and a
     * return at 6000 give 5000.
     */
    public static long getBackgroundDuration() {
        return DateUtil.getNowMillis() - mLastBackTime;
    }

    public static boolean getBackstage() {
        return isBackstage;
    }

    /**
     * 用户注册Application的生命周期监听接口
     */
    private final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        public ActivityLifecycleListener() {
            initOnColdStartUp2();
        }

        /**
         * Runs when init creates the listener. If the shared startup state still reports a cold
         * start, it clears that flag so that no later listener treats the launch as cold, starts a
         * new launch session, sets startup mode 1 and logs a launch with a background duration of
         * -1.
         */
        private void initOnColdStartUp2() {
            if (DEBUG) {
                Logger2.i(TAG, "initOnColdStartUp() called。");
            }

            if (StartupState.getInstance().isColdStartup()) {
                isPassColdStartup = true;
                StartupState.getInstance().setColdStartup(false);
                EntityUtils.setLaunchSessionId(UUID.randomUUID().toString());
                MtbDataManager.HotStartupState.setStartupMode(1);
                AdAnalytics.logLaunch(1, -1);
                if (DEBUG) {
                    Logger2.d(TAG, "cold startup");
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityCreated() called with: activity = [" + activity + "], savedInstanceState = [" + savedInstanceState + "]");
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityStarted() called with: activity = [" + activity + "]");
            }
            if (DEBUG) {
                Logger2.d(TAG, "StartupLifecycle onActivityStarted，param list, 参数列表： " + "\n" + "activityCount : " + activityCount + "\n" + "isCallbackStop : " + isCallbackStop + "\n" + "isPassColdStartup : " + isPassColdStartup + "\n" + "isEnableHotStartup : " + StartupAdClient.getInstance().isHotStartupEnabled() + "\n" + "isFirstInstallOrUpdateStartup : " + StartupAdClient.getInstance().isStartupBlocked() + "\n" + "isUseNetwork : " + GlobalAdConfig.isEnableAds() + "\n" + " isAllPageDestroyed:" + StartupState.getInstance().isAllPageDestroyed());
            }
            isBackstage = false;
            // The referrer and the hot-start check must be read before activityCount is
            // incremented below, because both depend on a count of zero.
            String referrerPackageName = getReferrerPackageName(activity);
            //是否热启动
            boolean isHotStartupFlag = isAppHotStartUp(activity, referrerPackageName);

            // 热启动上报
            reportHotStartup(isHotStartupFlag);

            if (DEBUG) {
                Logger2.i(TAG, "referrerPackageName = [" + referrerPackageName + "]" + "\n" + "packageName : " + activity.getPackageName());
            }
            // This test is narrower than isAppHotStartUp: it needs a real stop, ignores the
            // all-pages-destroyed flag and ignores ReferrerUtils matching. For example, count 0,
            // isCallbackStop true and an empty referrer take this branch, while a start after all
            // pages were destroyed falls to the else branch.
            if (activityCount == 0 && isCallbackStop && (TextUtils.isEmpty(referrerPackageName) || isSameApp(referrerPackageName, activity.getPackageName()))) {
                if (DEBUG) {
                    Logger2.d(TAG, "hot startup");
                }
                //热启动
                MtbDataManager.HotStartupState.setStartupMode(2);

                //冷启动已通过时复用冷启动的session
                if (!isPassColdStartup) {
                    //热启动要更新session
                    EntityUtils.setLaunchSessionId(UUID.randomUUID().toString());
                }
                // The hot-startup ad is shown only when it is enabled, and it reports through the
                // listener given to init.
                if (StartupAdClient.getInstance().isHotStartupEnabled()) {
                    if (DEBUG) {
                        Logger2.d(TAG, "hot startup isEnableHotStartup");
                    }
                    ShowSuccessRecorder.getInstance().showHotStartupAd(activity, shownListener);
                }
            } else {
                // The first start after a cold launch lands here. Unless startup is blocked, it
                // tells the recorder that the cold start finished, then clears the flag so that
                // later starts skip this step.
                if (isPassColdStartup) {
                    if (!StartupAdClient.getInstance().isStartupBlocked()) {
                        ShowSuccessRecorder.getInstance().handleColdStartFinished();
                    }
                    isPassColdStartup = false;
                } else if (isHotStartupFlag) {
                    EntityUtils.setLaunchSessionId(UUID.randomUUID().toString());
                    if (DEBUG) {
                        Logger2.d(TAG, "hot startup ,refresh launch_session_id");
                    }
                }
            }

            if (DEBUG) {
                Logger2.i(TAG, "onActivityStarted pre ++ activityCount = " + activityCount);
            }
            // The counter is incremented only after the checks above, so they see the count from
            // before this activity.
            activityCount++;
            //每个Activity在onStart时计数加一，并在map中记录
            mMapActivityPassOnStart.put(activity.toString(), true);
            if (DEBUG) {
                Logger2.i(TAG, "StartupLifecycle onActivityStarted activityCount : " + activityCount + "\n" + "isCallbackStop : " + isCallbackStop + "\n" + "activity : " + activity.getClass().getSimpleName());
            }
            if (DEBUG) {
                Logger2.i(TAG, "onActivityStarted, END");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityResumed() called with: activity = [" + activity + "]");
            }
            // A weak reference is passed so that the client's copy does not keep the activity
            // reachable.
            StartupAdClient.getInstance().openDplinkDialog(new WeakReference<Activity>(activity));
            isBackstage = false;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityPaused() called with: activity = [" + activity + "]");
            }
            if (TextUtils.isEmpty(mDefJumpClassName)) {
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityStopped() called with: activity = [" + activity + "]");
            }
            // Records that at least one stop has happened, which both hot-start checks need.
            isCallbackStop = true;
            if (DEBUG) {
                Logger2.i(TAG, "onActivityStopped pre -- activityCount = " + activityCount);
            }
            //经过onStart的Activity在onStop时计数减一
            Boolean onStart = mMapActivityPassOnStart.remove(activity.toString());
            // Only activities recorded by onActivityStarted decrement the counter, so unmatched
            // stops cannot push it below the number of started activities.
            if (null != onStart && onStart) {
                activityCount--;
            }
            if (DEBUG) {
                Logger2.i(TAG, "onActivityStopped after -- activityCount = " + activityCount);
            }
            String className = activity.getClass().getSimpleName();
            if (DEBUG) {
                Logger2.d(TAG, "StartupLifecycle onActivityStopped activityCount : " + activityCount + "\n" + "isCallbackStop : " + isCallbackStop + "\n" + "activity : " + className);
            }
            //应用处于后台或者被reset(如进入桌面，进入其他应用)
            if (activityCount == 0) {
                // A zero count means the app has left the foreground. The time is stored here, and
                // the next hot start reports the elapsed time as the background duration.
                isBackstage = true;
                if (DEBUG) {
                    Logger2.d(TAG, "StartupLifecycle onActivityStopped Back to the background");
                }
                // The ad activity is excluded so that the stored activity name stays that of one
                // of the app's own pages.
                boolean isAdActivity = activity instanceof AdActivity;
                if (!isAdActivity) {
                    if (DEBUG) {
                        Logger2.d(TAG, "StartupLifecycle onActivityStopped 不是开屏Activity，设置name : " + className);
                    }
                    MtbDataManager.HotStartupState.setActivityName(className);
                }
                recordLastBackTime();
                if (!isAdActivity) {
                    if (DEBUG) {
                        Logger2.d(TAG, "StartupLifecycle onActivityStopped recordLastBackTime 不是开屏Activity，设置name : " + className);
                    }
                    MtbDataManager.HotStartupState.setActivityName(className);
                }
            }

            // A share dialog stored as a tag on the stopped activity's decor view is dismissed if
            // it is still showing, so it does not stay attached to a page that is no longer
            // visible.
            Object shareDialog = activity.getWindow().getDecorView().getTag(R.id.tag_mtb_mei_tu_ad_share_dialog);
            if (shareDialog != null && shareDialog instanceof ShareDialog) {
                ShareDialog dialog = (ShareDialog) shareDialog;
                if (dialog.isShowing()) {
                    if (DEBUG) {
                        Logger2.d(TAG, "share dialog is showing dismiss");
                    }
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (DEBUG) {
                Logger2.i(TAG, "onActivityDestroyed() called with: activity = [" + activity + "]");
            }

            // A destroy while no activity is started is taken to mean all pages are gone. Clearing
            // isCallbackStop and setting the all-pages-destroyed flag means the next start is
            // judged hot only by isAppHotStartUp, not by the ad-showing branch.
            if (activityCount == 0) {
                isCallbackStop = false;
                StartupState.getInstance().setAllPageDestroyed(true);
                //表示所有的activity都已经销毁了
                ShowSuccessRecorder.getInstance().onDestroyed();
                //将会重新记录lastBackTime
                clearLastBackTime();
                StartupAdClient.getInstance().setPreloadFetchSuccess(false); //重置为false
                // Clears prefetched ads, cached video first frames, report counts and the session
                // pool, so nothing from the finished run is reused.
                AdsPrefetchCache.clearAll();
                VideoUtils.clearFirstFrameCache();
                AdReportCountCache.clear();
                AdSessionPool.shutDown2();
                // 移除定位监听器
                GlobalAdConfig.removeLocationListener();
                if (DEBUG) {
                    Logger2.d(TAG, "onActivityDestroyed exit!");
                }
            }
        }
    }

    /**
     * 获取是否热启动
     *
     * @param activity        activity对象
     * @param referrerPackage referrerPackage
     * @return true 是热启动
     */
    private boolean isAppHotStartUp(Activity activity, String referrerPackage) {
        // Hot when no activity is started, the app was stopped before or had all pages destroyed,
        // and the referrer is empty, matches through ReferrerUtils, or equals this package. For
        // example, count 0, isCallbackStop false, all pages destroyed and a referrer equal to the
        // own package give true.
        return activityCount == 0 && (isCallbackStop || StartupState.getInstance().isAllPageDestroyed()) &&
                (TextUtils.isEmpty(referrerPackage) || ReferrerUtils.isReferrerMatch(activity, referrerPackage) || isSameApp(referrerPackage, activity.getPackageName()));
    }

    /**
     * 是否存在本应用的前台进程
     *
     * @return true 存在本应用的前台进程
     */
    private boolean isFromSameApp() {
        // Returns true at the first foreground process whose name starts with this package name,
        // which also matches processes whose names extend it; a null list or no match gives false.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (DEBUG) {
            Logger2.d(TAG, "isFromSameApp start. appProcesses : " + appProcesses);
        }
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess == null) {
                continue;
            }
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.startsWith(mPkgName)) {
                    if (DEBUG) {
                        Logger2.i(TAG, " isFromSameApp appProcess.processName = [" + appProcess.processName + "], mPkgName = [" + mPkgName + "]");
                    }
                    if (appProcess.processName.length() > mPkgName.length() && DEBUG) {
                        Logger2.d(TAG, "isFromSameApp return true. appProcess.processName : " + appProcess.processName);
                    }
                    return true;
                }
            }
        }
        if (DEBUG) {
            Logger2.d(TAG, "isFromSameApp return false. end.");
        }
        return false;
    }

    /**
     * 是否在同一个Application
     *
     * @param referrerPackageName 启动者包名
     * @param usingPackageName    使用者包名
     * @return true 同一Application
     */
    private boolean isSameApp(String referrerPackageName, String usingPackageName) {
        if (DEBUG) {
            Logger2.i(TAG, "isSameApp() called with: referrerPackageName = [" + referrerPackageName + "], usingPackageName = [" + usingPackageName + "]");
        }
        // The comparison ignores case, and a null referrer gives false rather than an exception,
        // because it is the argument.
        return usingPackageName.equalsIgnoreCase(referrerPackageName);
    }

    /**
     * 热启动重新定位
     */
    private void reInitLocationOnHotStartup() {
        // Location is re-initialised on a new, named thread so that the caller does not wait for
        // it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger2.d(TAG, "reInitLocationOnHotStartup!");
                }
                LocationHelper.getInstance(GlobalAdConfig.getApplication()).reinitLocation();
            }
        });
        thread.setName("mtb-thread-" + thread.getId() + "reinitLocationOnHotStartup");
        thread.start();
    }

    public static void recordLastBackTime() {
        StartupActivityLifeCycle.mLastBackTime = DateUtil.getNowMillis();
    }


    private String getReferrerPackageName(Activity activity) {
        // Reads the private mReferrer field of Activity by reflection. Any failure is logged and
        // gives an empty string, which the hot-start checks treat as having no referrer.
        try {
            Class<?> clazz = Class.forName("android.app.Activity");
            Field field = clazz.getDeclaredField("mReferrer");
            field.setAccessible(true);
            return (String) field.get(activity);
        } catch (Exception e) {
            Logger2.e(e);
        }

        return "";
    }

    /**
     * 应用状态为热启动时，计算上次应用退到后台的持续时间
     *
     * @param hotStartupFlag 是否热启动
     */
    private void reportHotStartup(boolean hotStartupFlag) {
        // Only on a hot start: clears the all-pages-destroyed flag so that only this start is
        // counted as the return after destruction, then logs launch mode 2 with the background
        // duration, such as 5000 ms.
        if (hotStartupFlag) {
            long durTime = getBackgroundDuration();
            if (DEBUG) {
                Logger2.d(TAG, "hot startup backgroundDuration : " + durTime);
            }

            StartupState.getInstance().setAllPageDestroyed(false);
            AdAnalytics.logLaunch(2, durTime);
        }
    }

    /**
     * 初始化监听器
     *
     * @param shownListener 冷启动广告显示监听器
     */
    public void init(ShowSuccessRecorder.ShownListener shownListener) {
        if (DEBUG) {
            Logger2.i(TAG, "init() called with: listener = [" + shownListener + "]");
        }
        // Only the main process registers, so the counters reflect only that process's activities.
        if (mContext == null || !ProcessUtils.isMainProcess(mContext)) {
            return;
        }
        // Stored before the listener is built, because hot starts pass it to showHotStartupAd.
        this.shownListener = shownListener;
        //监听生命周期
        ActivityLifecycleListener listener = new ActivityLifecycleListener();
        mContext.registerActivityLifecycleCallbacks(listener);
    }
}
