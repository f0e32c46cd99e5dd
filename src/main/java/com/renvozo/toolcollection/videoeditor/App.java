/*
 * The application class sets up the app's services when the process starts. attachBaseContext
 * installs MultiDex first. onCreate then installs the server redirect before super.onCreate and
 * publishes the instance. It also initializes paths, logging, preferences, albums, subscriptions,
 * ads, the web container and AB testing on the main thread. Native config, face detectors,
 * segmentation, engine libraries, analytics and crash reporting run in one background task, so
 * they may still be loading after onCreate returns. The instance also receives logout events from
 * EventBus and session and gid callbacks from the analytics SDK.
 */
package com.renvozo.toolcollection.videoeditor;

import album.share.AlbumSdk;
import album.share.HostAlbumService;
import android.content.Context;

import androidx.multidex.MultiDex;

import abtest.ABTestingManager;
import app.ads.AdManager;
import appserver.ServerRedirect;
import app.net.params.JniConfigHelper;
import logging.Logger2;
import prefs.Prefs;
import app.update.AdFetchTask;
import app.download2.ThreadDispatcher;
import toast.ToastUtil;

import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.community.album.util.AlbumConfig;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupActivityLifeCycle;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.immersive.ad.MTImmersiveAD;
import com.renvozo.core.MteApplication;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.image_process.FaceManager;
import com.renvozo.library.analytics.GidChangedListener;
import com.renvozo.library.analytics.LogLevel;
import com.renvozo.library.analytics.SessionListener;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularcloudfilter.api.ZaldeMexApi;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.mtxx.global.config.BitmapSaver;
import com.renvozo.mtcpweb.MTCPWebHelper;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model2.ActivityWrapper;

public class App extends BaseApplication implements GidChangedListener,
        SessionListener {

    private static String buglyAppId = "YOUR_BUGLY_APP_ID";

    /**
     * This is null until onCreate assigns it, so code that runs earlier, such as
     * attachBaseContext, gets null from getInstance.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    /** How many pictures one private album takes (ModuleBridge): the album config's upload limit. */
    public static int getMelveBexMediaLimit() {
        return AlbumConfig.INSTANCE.getAlbumUploadLimit();
    }

    /** Lets the analytics SDK upload, once the user allowed the network (ModuleBridge). */
    public static void enableAllRequest() {
        Teemo.switchOn(Switcher.NETWORK);
    }

    private void setupTeemo(String processName) {
        Teemo.Config config = Teemo.setup(this)
                .setDefaultNetworkSwitcher(true)
                .setInDebug(true) // 调试模式
                .setLogFileLevel(LogLevel.ERROR)
                .setSessionListener(this)
                .setGidChangedListener(this)
                .setActivityPageRecordTag(0);

        if (AppConfig.isNotRestricted()) {
            config.setLogConsoleLevel(LogLevel.DEBUG);
        } else {
            config.setLogConsoleLevel(LogLevel.OFF);
        }
        config.start();
    }

    /**
     * This does a read-then-write of a persisted counter: the first launch stores 1 and the next
     * stores 2. It runs once per onCreate, from the background task, so it counts process starts.
     */
    private void recordAppOpenCount() {
        String key = "key.times.user.open.app";
        int count = Prefs.getInt(key, 0);
        Prefs.putInt(key, count + 1);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context attaches and before onCreate, so
        // classes in secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Stand-in plumbing: the app's ".example" server hosts go to the local AppServer when the
        // system property app.server names one; without it nothing changes.
        ServerRedirect.install();
        // The redirect is installed before super.onCreate, so it is already active for whatever
        // the base class starts.
        super.onCreate();
        instance = this;
        BitmapSaver.setAppContext(this);
        AppPaths.initDirectories(this);
        Logger2.init(this);
        // the engines' native libraries load through the app's loader (app.log.Logger2.load)
        app.log.Logger2.init(this);
        // Prefs is initialized on the main thread before the background task is queued.
        // recordAppOpenCount in that task depends on it.
        Prefs.init(this);
        AlbumSdk.INSTANCE.init(this, new HostAlbumService());
        ZaldeMexApi.init();
        // This call only creates the shared subscription manager with this context, and its return
        // value is discarded.
        SubscriptionManager.getInstance(this);
        AdManager.getInstance().initAdMob(this);
        // What the ad SDK, the web container, its scheme processors and the AB-testing tracker
        // expect to have been started, once; hot-start ads jump to the home afterwards.
        GlobalAdConfig.init(this);
        MTImmersiveAD.init(this);
        CommonWebView.initEnvironmentWithSystemCore(this);
        MTCPWebHelper.init(this);
        ABTestingManager.initApplication(this);
        StartupActivityLifeCycle.get(this, MainActivity.class.getName()).init(null);
        StartupAdClient.getInstance().openHotStartup();
        // Hears the account SDK's logout for the whole run, also when the sign-in is from an earlier run.
        EventBus.getDefault().register(this);

        // Everything inside run executes on a background thread in this order. Only the
        // MteApplication block catches failures here, so an exception in an earlier step skips all
        // the steps after it.
        ThreadDispatcher.runInBackground(new Runnable() {
            @Override
            public void run() {
                JniConfigHelper.setContext2(App.this);
                JniConfigHelper.initNdk();

                // These getters are called only to create the shared detectors early, and their
                // results are discarded.
                FaceManager.getImageFaceDetectorInstance();
                FaceManager.getVideoFaceDetectorInstance();
                MTPhotoSegment.loadSegmentLibrary(App.this);
                recordAppOpenCount();

                new AdFetchTask().run();
                // The config is created here, before setupTeemo consults
                // AppConfig.isNotRestricted.
                AppConfig.getInstance();
                setupTeemo("");

                // Catching Throwable also covers native-library linkage errors, so a failed engine
                // load does not stop the steps after it.
                try {
                    MteApplication.getInstance().init(App.this);
                    MteApplication.getInstance().loadLibrary();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                com.renvozo.pug.core.a_2.k(new com.renvozo.pug.core.b_2.b_3(App.this)
                        .k("")
                        .j("log")
                        .l("gid")
                        .m(-1)
                        .n(5)
                        .i());

                // Crash reporting is set up last in the task, and only when DebugFlags.enabled is
                // false.
                if (!DebugFlags.enabled) {
                    CrashReport.initCrashReport(App.this, buglyAppId, true);
                }
            }
        });

        // This runs on the main thread right after the task is queued, so it can run before the
        // background steps finish.
        ToastUtil.setContext(this);
    }

    /** The account page's logout (LogoutProtocol) signs the app's account out too. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityWrapper activityWrapper) {
        // Any ActivityWrapper posted on the bus triggers the logout, whatever the wrapper holds.
        // The handler runs on the main thread and passes null.
        AccountLoginHelper.logout(null);
    }

    @Override
    public void onGidChanged(String gid, int status) {
    }

    @Override
    public void onSessionEnded(String sessionId) {
        // Every analytics session end empties the feed refresh counts, so counting starts from
        // zero in the next session.
        FeedEventReporter.refreshCounts.clear();
    }

    @Override
    public void onSessionStarted(String sessionId) {
    }
}
