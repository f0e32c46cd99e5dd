/*
 * Shows the startup splash ad, then ends it by opening a saved default activity or by simply
 * finishing. onCreate reads the ad data from session data and renders it through one of three
 * paths: direct ad data, a live CPM agent, or a cached CPM agent. If none applies, it goes
 * straight to the render-fail handling. A countdown callback schedules jumpTask on the main
 * handler, and skip, render failure and dismiss reschedule it to run earlier. Pausing cancels the
 * pending jump, and coming back to the foreground after a pause jumps at once instead of resuming
 * the ad.
 */
package com.renvozo.business.ads.core.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbSkipFinishCallback;
import com.renvozo.business.ads.core.callback.MtbStartAdLifecycleCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.CpmAgentManager;
import com.renvozo.business.ads.core.cpm.CpmCacheAgent;
import com.renvozo.business.ads.core.cpm.CpmCacheManager;
import com.renvozo.business.ads.core.dsp.Dsp;
import com.renvozo.business.ads.core.dsp.adconfig.DspAdConfig;
import com.renvozo.business.ads.core.utils.ActivityUtils2;
import com.renvozo.business.ads.core.utils.FeatureSwitch;
import com.renvozo.business.ads.core.utils.SplashImageHelper;
import com.renvozo.business.ads.core.view.CountDownCallback;
import com.renvozo.business.ads.core.view.VideoBaseLayout;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import logging.Logger2;
import common.WindowUtils;
import app.analytics2.DeviceInfo;
import events.EventCenter;
import ha.Observer2;
import leak.LeakData;
import leak.LeakManager;
import app.prefs.PreferenceUtils;
import app.settings.SettingsManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 开屏承载的Activity
 */
public final class AdActivity extends BaseActivity {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 是否为冷启动
     */
    private boolean isColdStartup;

    /*  跳转的默认页Activity类  */
    private Class defJumpClass;

    /**
     * All jump scheduling goes through this one main-looper handler, so removeCallbacks(jumpTask)
     * reliably cancels any earlier pending jump.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ensures resumePlayer runs only in the first onStop, while releasePlayerView still runs on
     * every stop.
     */
    private boolean stopped; //是否已执行过onStop中的处理

    /**
     * Set in onPause. Whichever of onStart or onResume runs first on return clears it and calls
     * jumpDirectly, so the jump happens once per return.
     */
    private boolean paused = false;

    //倒计时结束后的跳转任务
    public final Runnable jumpTask = new JumpTask(this);

    /**
     * Registered in onCreate, unregistered in onPause, registered again on return, and
     * unregistered in cleanup.
     */
    private ActivityObserver observer = new ActivityObserver(this);

    /**
     * 广告渲染成功后的倒计时回调
     */
    private final CountDownCallback countDownCallback = new CountDownCallback() {
        // Removing before posting leaves at most one pending jump; for example, 5000 ms posts a
        // jump 5 s later unless skip, pause or dismiss replaces it.
        @Override
        public void onCountDown(long startupCountMills) {
            mainHandler.removeCallbacks(jumpTask);
            if (DEBUG) {
                Logger2.info("AdActivity", "[CountDown3]"+"[onRenderSuccess] startupCountMills:" + startupCountMills);
            }
            //倒计时结束后执行跳转
            mainHandler.postDelayed(jumpTask, startupCountMills);
            if (isColdStartup) {
                // Only on a cold start does it prefetch the main-page ad positions in the
                // background while the countdown runs.
                AsyncExecutor.execute("AdActivity", new FetchMainAdsTask());
            }
        }

        @Override
        public void dismiss(long delayMills) {
            // Replaces the pending jump with one after delayMills.
            mainHandler.removeCallbacks(jumpTask);
            mainHandler.postDelayed(jumpTask, delayMills);
        }
    };


    /**
     * Static, so the background task holds no reference to the activity; blank position ids are
     * skipped and an empty list does nothing.
     */
    private static class FetchMainAdsTask implements Runnable {

        @Override
        public void run() {
            List<String> mainAdPositionList = SettingsManager.getStartupPreloadPositionIds();
            if (CollectionUtils.isEmpty(mainAdPositionList)) {
                if (DEBUG) {
                    Logger2.warn("AdActivity", "FetchMainAdsTask run mainAdPositionList is empty");
                }
                return;
            } else {
                if (DEBUG) {
                    Logger2.warn("AdActivity", "FetchMainAdsTask run mainAdPositionList size = " + mainAdPositionList.size());
                }
            }
            for (String adPositionId : mainAdPositionList) {
                if (!TextUtils.isEmpty(adPositionId)) {
                    if (DEBUG) {
                        Logger2.debug("AdActivity", "FetchMainAdsTask run mainAdPositionList, adPositionId : " + adPositionId);
                    }
                    MtbDataManager.Prefetch.prefetchAdByPositionId(adPositionId);
                }
            }
        }
    }

    /**
     * AD 可能渲染失败
     */
    private final DisplayCallback displayCallback = new DisplayCallback() {
        // Failure ends the splash through onRenderFail; success needs no action because the
        // countdown callback drives the jump.
        @Override
        public void onDisplayFailed() {
            if (DEBUG) {
                Logger2.debug("AdActivity", "SplashDisplayCallback AdActivity onCreate() render failed!");
            }
            //显示广告如果发生了异常情况、走跳默认界面逻辑
            onRenderFail();
        }

        @Override
        public void onDisplaySuccess() {
        }
    };

    public static void notifyStartAdCreate() {
        if (DEBUG) {
            Logger2.info("AdActivity", "notifyStartAdCreate");
        }
        // The isEmpty check outside the lock is a quick exit; the iteration itself holds the class
        // lock.
        if (lifecycleCallbacks.isEmpty()) {
            return;
        }
        synchronized (AdActivity.class) {
            for (MtbStartAdLifecycleCallback callback : lifecycleCallbacks) {
                callback.onStartAdActivityCreate();
            }
        }
    }

    public static void notifyStartAdDestroy() {
        if (DEBUG) {
            Logger2.info("AdActivity", "notifyStartAdDestroy");
        }
        // Same pattern as the create notification, calling onStartAdActivityDestroy on each
        // callback.
        if (lifecycleCallbacks.isEmpty()) {
            return;
        }
        synchronized (AdActivity.class) {
            for (MtbStartAdLifecycleCallback callback : lifecycleCallbacks) {
                callback.onStartAdActivityDestroy();
            }
        }
    }

    /**
     * 当前是否可以跳转默认页：
     * 冷启动、默认页类存在、当前为任务根或默认页未在运行、且当前Activity可用
     *
     * @return true 是跳原始页可用
     */
    private boolean canJumpToDefClass() {
        // For example: a cold start with defJumpClass loaded and not the task root still passes if
        // isActivityRunning, given the limit 30, does not find defJumpClass. A warm start always
        // returns false.
        final boolean isRootTask = isTaskRoot();
        if (DEBUG) {
            Logger2.info("AdActivity", "isColdStartup:" + isColdStartup + ",isTaskRoot():" + isRootTask + ",DefJumpClassName:" + defJumpClass);
        }
        return isColdStartup
                && defJumpClass != null
                && (isRootTask
                || !ActivityUtils2.isActivityRunning(this, 30, defJumpClass))
                && ActivityUtils.isActivityValid(this);
    }

    /**
     * 起跳的默认类
     */
    private void initDefJumpClass() {
        //读取默认跳转页的类名
        final String className = PreferenceUtils.getString(this, "def_startup_class_name");
        // An empty name or a ClassNotFoundException leaves defJumpClass null, so canJumpToDefClass
        // fails and the splash only finishes.
        if (!TextUtils.isEmpty(className)) {
            try {
                defJumpClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * 从client中获取数据,判断是否为冷启动
     */
    private void getIntentData() {
        // Run from initViews, and again from onNewIntent, so every later cold/warm decision reads
        // this value.
        isColdStartup = sessionData.getBoolean("bundle_cold_start_up");

        if (DEBUG) {
            Logger2.warn("AdActivity", "getIntentData 从client中获取是否是冷启动， isColdStartup : " + isColdStartup);
        }
    }

    /**
     * 先释放player，
     * 接着startActivity，
     * 最后finish
     */
    private void jumpDirectly() {
        // Used when returning from the background; unlike jumpToDefClass it sets no fade
        // transition, and finish runs whether or not the default page is started.
        if (DEBUG) {
            Logger2.info("AdActivity", "AdActivity jumpDirectly, 先释放player, 接着startActivity，最后finish");
        }
        // The player is released before the next activity starts.
        videoLayout.releasePlayer();
        if (canJumpToDefClass()) {
            if (DEBUG) {
                Logger2.info("AdActivity", "AdActivity jumpDirectly, allowDefJump, startActivity");
            }
            startActivity(new Intent(this, defJumpClass));
        }
        finish();
    }

    /**
     * 结束开屏跳转
     */
    private void jumpToDefClass() {
        // Only JumpTask calls this, after canJumpToDefClass has confirmed that defJumpClass is
        // non-null.
        if (DEBUG) {
            LeakManager
                    .records
                    .add(new LeakData(System.currentTimeMillis(), videoLayout.getAdPositionId(), "show_startup_end",
                            GlobalAdConfig.
                                    getApplication().
                                    getString(R.string.mtb_show_startup_end)));
        }
        startActivity(new Intent(this, defJumpClass));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 可以跳转时跳转默认页，然后关闭开屏
     */
    private static class JumpTask implements Runnable {
        /**
         * A weak reference, so a jump still queued on the main handler does not keep a destroyed
         * activity alive; cleanup also removes it.
         */
        private final WeakReference<AdActivity> activityRef;

        JumpTask(AdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (DEBUG) {
                Logger2.info("AdActivity", "[CountDown3]"+"AdActivity JumpTask run");
            }
            final AdActivity adActivity = activityRef.get();
            if (adActivity != null) {
                if (adActivity.canJumpToDefClass()) {
                    if (DEBUG) {
                        Logger2.info("AdActivity", "[CountDown3]"+"AdActivity JumpTask run, jumpToDefClassPage : " + activityRef.get().isColdStartup);
                    }
                    adActivity.jumpToDefClass();
                }
                if (DEBUG) {
                    Logger2.info("AdActivity", "[CountDown3]"+"AdActivity JumpTask 准备调 finish");
                }
                // Finishes even when no jump was allowed, so a warm start just closes the splash
                // over the page beneath it.
                adActivity.finish();
            }
        }
    }

    /**
     * 监听渲染失败的通知
     */
    private static class ActivityObserver implements Observer2 {
        private final WeakReference<AdActivity> activityRef;

        ActivityObserver(AdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNotify(String action, Object[] objects) {
            if (isDebug()) {
                Logger2.debug("AdActivity", "AdActivity notifyAll action = " + action);
            }
            // Acts only when the first argument is a String naming an enabled FeatureSwitch; every
            // other notification is ignored.
            if (CollectionUtils.isEmptyArray(objects)) {
                return;
            }
            Object object = objects[0];
            if (!(object instanceof String) || !FeatureSwitch.isEnabled((String) object)) {
                return;
            }
            if (isDebug()) {
                Logger2.debug("AdActivity", "AdActivity mAdActivityvRef.get() != null = " + (activityRef.get() != null));
            }
            if (activityRef.get() != null) {
                if (isDebug()) {
                    Logger2.info("AdActivity", "AdActivity [nextRoundTest] "
                            + "action:" + action + ","
                            + "objects:" + Arrays.toString(objects) + ","
                            + "isColdStartup:" + activityRef.get().isColdStartup);
                }
                // Only the render-fail action is handled; it ends the splash through onRenderFail.
                switch (action) {
                    case "mtb.observer.render_fail_action":
                        activityRef.get().onRenderFail();
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * When skip is clicked, the jump is scheduled at once through scheduleJump.
     */
    private static class SkipFinishListener implements MtbSkipFinishCallback {
        final WeakReference<AdActivity> activityRef;

        SkipFinishListener(AdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            //点击跳过，立刻跳转，Activity可能已被回收，所以一定判空
            if (DEBUG) {
                Logger2.info("AdActivity", "AdActivity SkipFinishCallback onFinish， mAdActivityRef.get() : " + activityRef.get());
            }
            if (activityRef.get() != null) {
                activityRef.get().scheduleJump();
            }
        }
    }


    static boolean isDebug() {
        return DEBUG;
    }

    /**
     * 开屏Activity生命周期回调
     */
    private static HashSet<MtbStartAdLifecycleCallback> lifecycleCallbacks = new HashSet<>();

    /**
     * Every render path in onCreate needs this to be non-null; without it the activity goes to
     * onRenderFail.
     */
    private SyncLoadParams loadParams;

    private VideoBaseLayout videoLayout;

    /**
     * 立即在主线程执行跳转任务
     */
    private void scheduleJump() {
        // Cancels the countdown jump and queues jumpTask to run next on the main thread, after the
        // current callback returns.
        mainHandler.removeCallbacks(jumpTask);
        mainHandler.post(jumpTask);
    }

    /**
     * 渲染失败，跳转到默认页面，其实就是结束了开屏流程
     */
    private void onRenderFail() {
        if (DEBUG) {
            Logger2.debug("AdActivity", "onRenderFail() called");
        }
        // Passes true on a warm start and false on a cold start before ending the splash.
        MtbDataManager.HotStartupState.setResumeFlag(!isColdStartup);
        scheduleJump();
    }

    @Override
    public void initViews() {
        // Also called from onNewIntent, so a new intent refreshes the cold-start flag and the
        // default class.
        getIntentData();
        initDefJumpClass();
    }

    @Override
    public void initData() {
        // videoLayout is created here, and onCreate, the lifecycle methods and cleanup all
        // dereference it.
        videoLayout = new VideoBaseLayout(this);
        videoLayout.setBackgroundColor(Color.WHITE);
        videoLayout.setSkipFinishCallback(new SkipFinishListener(this));
    }

    @Override
    public void finish() {
        if (DEBUG) {
            Logger2.debug("AdActivity", "finish() called");
        }
        super.finish();
        // Called after super.finish so the exit runs with no animation.
        overridePendingTransition(0, 0);
    }


    /**
     * super is not called, so the back key does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
        if (DEBUG) {
            Logger2.debug("AdActivity", "onBackPressed:" + isColdStartup);
        }
        //开屏期间屏蔽返回键
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Suppresses the enter animation before the activity is created.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        if (DEBUG) {
            LeakManager
                    .records
                    .add(new LeakData(System.currentTimeMillis(), videoLayout.getAdPositionId(), "enter_ad_activity",
                            GlobalAdConfig.
                                    getApplication().
                                    getString(R.string.mtb_enter_ad_activity)));
        }
        if (DEBUG) {
            Logger2.warn("AdActivity", "AdActivity onCreate 是否是冷启动 : " + isColdStartup);
        }
        if (GlobalAdConfig.isMtBrowser()) {
            if (DEBUG) {
                Logger2.debug("AdActivity", "onCreate isMtBrowser, need init NavigationBar.");
            }
            // Applied after super.onCreate but before setContentView, so it still affects the
            // inflated window.
            setTheme(R.style.StartUpAdPageNavigationBar);
        }

        WindowUtils.configureWindow(getWindow());

        setContentView(videoLayout);

        // An empty config means no DSP list and no DSP lookups; its request id is the startup
        // position id.
        videoLayout.setDspAgent(new EmptyDspAdConfig());
        videoLayout.setClickCallback(StartupAdClient.getInstance().getClickCallback());
        videoLayout.setDefaultCallback(StartupAdClient.getInstance().getDefaultCallback());

        EventCenter.getInstance().register(observer);

        String dspName = sessionData.getString("startup_dsp_name");

        loadParams = (SyncLoadParams) sessionData.getSerializable("startup_ad_params");
        AdDataBean adDataBean = (AdDataBean) sessionData.getSerializable("startup_ad_data");

        if (DEBUG) {
            Logger2.debug("AdActivity", "adDataBean = " + adDataBean);
        }

        // Registers this activity and the countdown callback with StartupAdClient; onDestroy
        // clears the activity again.
        StartupAdClient.getInstance().setAdActivity(this);

        String adPositionId = StartupAdClient.getInstance().getPositionId();
        StartupAdClient.getInstance().setAdView(countDownCallback);

        // Path one: full ad data was passed in, so it is displayed directly and the hot-start
        // state is recorded.
        if (loadParams != null && adDataBean != null) {
            videoLayout.setCountDownCallback(countDownCallback);
            videoLayout.display(loadParams, adDataBean, displayCallback);

            MtbDataManager.HotStartupState.recordHotStartup(!isColdStartup);
        } else if (loadParams != null && !TextUtils.isEmpty(dspName)) { // CPM渲染
            videoLayout.setCountDownCallback(countDownCallback);

            CpmAgent cpmAgent = CpmAgentManager.getInstance().getAgent(adPositionId);
            if (DEBUG) {
                Logger2.debug("AdActivity", "[CPMTest] AdActivity onCreate() cpmAgent : " + cpmAgent + ", dspName = " + dspName);
            }
            if (cpmAgent != null) {
                MtbDataManager.HotStartupState.recordHotStartup(!isColdStartup);

                videoLayout.displayWithCpm(loadParams, cpmAgent, dspName, displayCallback);
            } else {
                onRenderFail();
            }

            // The agent is removed whether or not it was found, so each one serves at most one
            // display.
            CpmAgentManager.getInstance().removeAgent(adPositionId);
        } else {
            String cacheDspName = sessionData.getString("startup_cache_dsp_name");
            if (DEBUG) {
                Logger2.debug("AdActivity", "[AdActivity] onCreate(): cacheDsp = " + cacheDspName);
            }
            // 读取CPM缓存
            if (!DeviceInfo.isNetworkConnected(GlobalAdConfig.getApplication()) || loadParams == null || TextUtils.isEmpty(cacheDspName)) {
                if (DEBUG) {
                    Logger2.debug("AdActivity", "[CPMTest] AdActivity onCreate() render failed!");
                }
                onRenderFail();
            } else {
                videoLayout.setCountDownCallback(countDownCallback);
                if (DEBUG) {
                    Logger2.debug("AdActivity", "[CPMTest] AdActivity onCreate() adPositionId : " + adPositionId);
                }

                MtbDataManager.HotStartupState.recordHotStartup(!isColdStartup);

                CpmCacheAgent cacheAgent = CpmCacheManager.getInstance().getCacheAgent(adPositionId);
                if (cacheAgent != null) {
                    videoLayout.displayWithCpmCache(loadParams, cacheAgent, cacheDspName, displayCallback);
                } else {
                    if (DEBUG) {
                        Logger2.debug("AdActivity", "[CPMTest] AdActivity onCreate() render failed!");
                    }
                    onRenderFail();
                }

                // As with the live agent, the cache entry is dropped after one attempt, whether it
                // succeeded or not.
                CpmCacheManager.getInstance().removeCacheAgent(adPositionId);
            }
        }

        // Runs on every path, including right after a render failure.
        notifyStartAdCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Logger2.info("AdActivity", "AdActivity onDestroy， isColdStartup : " + isColdStartup);
        }
        // Runs after super.onDestroy; releases the player, removes the pending jump and
        // unregisters the observer.
        cleanup();
        StartupAdClient.getInstance().clearAdActivity();
        notifyStartAdDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG) {
            Logger2.info("AdActivity", "AdActivity onPause， isColdStartup : " + isColdStartup);
        }
        //退后台暂停AD播放
        paused = true;
        // Pausing cancels the jump so a backgrounded splash never opens the default page; the
        // return path in onStart or onResume handles it instead.
        videoLayout.pause();
        videoLayout.pausePlayer();
        EventCenter.getInstance().unregister(observer);

        //移除跳转任务
        mainHandler.removeCallbacks(jumpTask);
        SplashImageHelper.getInstance().clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DEBUG) {
            LeakManager
                    .records
                    .add(new LeakData(System.currentTimeMillis(), videoLayout.getAdPositionId(), "show_startup_start",
                            GlobalAdConfig.
                                    getApplication().
                                    getString(R.string.mtb_show_startup_start)));
        }

        if (DEBUG) {
            Logger2.info("AdActivity", "AdActivity onResume，isColdStartup : " + isColdStartup);
        }

        if (paused) {
            paused = false;
            EventCenter.getInstance().register(observer);
            if (DEBUG) {
                Logger2.info("AdActivity", "AdActivity onResume， 开屏走过了onPause, 需要直接跳转， jumpDirectly");
            }
            jumpDirectly();
        }
    }

    @Override
    protected void onStart() {
        if (DEBUG) {
            Logger2.debug("AdActivity", "onStart() called");
        }

        super.onStart();

        // On a return from stop, onStart runs before onResume and clears paused, so onResume does
        // not call jumpDirectly a second time.
        if (paused) {
            paused = false;
            EventCenter.getInstance().register(observer);
            if (DEBUG) {
                Logger2.info("AdActivity", "AdActivity onStart， 开屏走过了onPause, 需要直接跳转， jumpDirectly");
            }
            jumpDirectly();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) {
            Logger2.info("AdActivity", "AdActivity onStop， isColdStartup : " + isColdStartup);
        }
        if (!stopped) {
            videoLayout.resumePlayer();
            stopped = true;
        }
        // 这里是先释放资源
        videoLayout.releasePlayerView();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (DEBUG) {
            Logger2.debug("AdActivity", "onWindowFocusChanged() called with: hasFocus = [" + hasFocus + "]");
        }
        // The player starts each time the window gains focus.
        if (hasFocus && videoLayout != null) {
            videoLayout.startPlayer();
        }
    }


    //释放播放器和跳转任务，并注销观察者
    public void cleanup() {
        // Also reached through onDestroy, so unregistering here may repeat the unregister already
        // done in onPause.
        videoLayout.releasePlayer();
        videoLayout.setSkipFinishCallback(null);
        videoLayout.destroy();
        mainHandler.removeCallbacks(jumpTask);
        EventCenter.getInstance().unregister(observer);
    }


    /**
     * An inner (non-static) class; it returns no DSPs and uses the startup position id as its
     * request id.
     */
    private class EmptyDspAdConfig implements DspAdConfig {

        @Override
        public List<Dsp> getDspList() {
            return null;
        }

        @Override
        public Dsp findDsp(String dspName) {
            return null;
        }

        @Override
        public void destroy() {

        }

        @Override
        public String getRequestId() {
            return StartupAdClient.getInstance().getPositionId();
        }
    }

}
