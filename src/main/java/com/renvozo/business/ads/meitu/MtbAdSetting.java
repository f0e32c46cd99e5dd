/*
 * Holds process-wide ad settings in a single instance reached through getInstance, and listens for
 * observer actions. The settings-update action resets ShowSuccessRecorder; any other action is
 * only logged. In this class only adPositionId has a setter, and Meitu.renderNativePage reads it
 * for native loads. The other getters return their initial values or, for the share callback,
 * delegate to StartupAdClient.
 */
package com.renvozo.business.ads.meitu;

import androidx.annotation.Keep;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.callback.MtbShareCallback;
import com.renvozo.business.ads.core.callback.backgroundcallback.MtbAdDataDownloadCallback;

import utils.MtbLog;

import recorder.ShowSuccessRecorder;

import callback.AppJumpCallback;
import callback.MiniProgramCallback;
import callback.InternalJumpCallback;
import callback.DeeplinkInterceptor;

import ha.Observer2;

public class MtbAdSetting implements Observer2 {
    private static final boolean DEBUG = MtbLog.DEBUG;
    private String adPositionId;
    private String[] pageIds;
    /**
     * The timeouts, splash duration and reload count start at 0 and the flags at false. None of
     * them is assigned elsewhere in this class.
     */
    private int requestTimeout = 0;
    private int loadTimeout = 0;
    private int splashDuration = 0;
    private int reloadCount = 0;
    private boolean preloadEnabled;
    private boolean debugEnabled;
    private AppJumpCallback config;
    private MtbAdDataDownloadCallback dataDownloadCallback;
    private InternalJumpCallback dspSettings;
    private DeeplinkInterceptor loadConfig;
    private MiniProgramCallback cacheConfig;

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * only once, by class initialization.
     */
    public static MtbAdSetting getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onAction(String action, Object[] objs) {
        if (DEBUG) {
            MtbLog.d("MtbAdSetting", "MtbAdSetting notifyAll action:" + action);
        }
        // A settings update clears the recorded show successes; the isPreloadFetchSuccess state is
        // only logged.
        if ("mtb.observer.fetch_settings_api_update_data_action".equals(action)) {
            //settings更新
            ShowSuccessRecorder.getInstance().reset();
            if (DEBUG) {
                MtbLog.i("MtbAdSetting", "[notifyAll][PreloadTest] setting update isPreloadFetchSuccess:" + StartupAdClient.getInstance().isPreloadFetchSuccess());
            }
        }
    }

    public MtbAdDataDownloadCallback getDataDownloadCallback() {
        return dataDownloadCallback;
    }

    public AppJumpCallback getConfig() {
        return config;
    }

    public InternalJumpCallback getDspSettings() {
        return dspSettings;
    }

    public DeeplinkInterceptor getLoadConfig() {
        return loadConfig;
    }

    public MiniProgramCallback getCacheConfig() {
        return cacheConfig;
    }

    @Keep
    public String[] getBusinessHosts() {
        return new String[]{"http://daily.adui.tg.example",
                "http://pre.adui.tg.example",
                "https://adui.tg.example",
        };
    }

    public MtbShareCallback getShareCallback() {
        // Not stored here; it is read from StartupAdClient on every call.
        return StartupAdClient.getInstance().getShareCallback();
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public String[] getPageIds() {
        return pageIds;
    }

    public int getSplashDuration() {
        return splashDuration;
    }

    public int getReloadCount() {
        return reloadCount;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getLoadTimeout() {
        return loadTimeout;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    private static class InstanceHolder {
        private static final MtbAdSetting instance = new MtbAdSetting();
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private MtbAdSetting() {
    }
}
