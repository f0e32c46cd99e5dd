/*
 * Keeps one pending reward-video ad as process-wide singleton state and shows it. setAdData stores
 * the load parameters and ad data and starts pre-downloading the ad's video. showRewardAd then
 * either opens the reward video activity, handing it that data through StateBundleCache, or falls
 * back to a DSP schedule registered for the position through addDspSchedule. clear() runs on every
 * path through showRewardAd, so each loaded ad or schedule is used at most once. saveBannerClicked
 * and saveVideoSeek add values to the same cached bundle.
 */
package app.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.cpm.callback.IExecutable;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.view.MeituRewardVideoActivity;

import util.StateBundleCache;
import com.renvozo.debug.Logger;
import listener.AdShowCallback;
import app.video.cache.VideoCacheManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频广告管理器Manager
 */
public class RewardVideoAdManager {
    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * Keyed by ad position id. A second addDspSchedule for the same id replaces the first, and
     * clear() empties the map.
     */
    private Map<String, DspScheduleInfo.DspSchedule> dspSchedules = new HashMap<>();

    /**
     * Held weakly so the manager does not keep a Context alive. getContext() returns null once the
     * context is collected or after clear().
     */
    private WeakReference<Context> contextRef;
    private SyncLoadParams syncLoadParams;
    private AdDataBean adDataBean;
    /**
     * Set only when showRewardAd opens the activity. clear() does not reset it, so getCallback()
     * still returns it after showRewardAd returns, until the next launch replaces it.
     */
    private AdShowCallback callback;

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and JVM class
     * initialization makes sure only one is built.
     */
    private static class InstanceHolder {
        private static final RewardVideoAdManager instance = new RewardVideoAdManager();
    }

    public static RewardVideoAdManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Does nothing when no ad data is set or the bean has no video URL.
     */
    private void preloadVideo() {
        if (adDataBean != null) {
            String url = AdDataBean.getVideoUrl(adDataBean);
            if (!TextUtils.isEmpty(url)) {
                // 开始预下载
                VideoCacheManager.getInstance().startPreDownload2(AdDataBean.getVideoUrl(adDataBean));
            }
        }
    }


    public void addDspSchedule(String adPositionId, DspScheduleInfo.DspSchedule dspSchedule) {
        if(DEBUG) Logger.debug("MtbRewardVideoAdManager", "addDspSchedule() called with: adPositionId = [" + adPositionId + "], schedule = [" + dspSchedule + "]");
        dspSchedules.put(adPositionId, dspSchedule);
    }


    public void clear() {
        if(DEBUG) Logger.debug("MtbRewardVideoAdManager", "clear() called");
        dspSchedules.clear();
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = null;
        adDataBean = null;
        syncLoadParams = null;
    }

    public Context getContext(){
        if (contextRef != null) {
            if (contextRef.get() != null) {
                return contextRef.get();
            }
        }
        return null;
    }

    public AdShowCallback getCallback() {
        return callback;
    }

    /**
     * Passing null still wraps it, so getContext() then returns null.
     */
    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Both arguments must be non-null for showRewardAd to take the direct activity path. Otherwise
     * it falls back to the DSP schedule.
     */
    public void setAdData(SyncLoadParams params, AdDataBean adDataBean) {
        this.syncLoadParams = params;
        this.adDataBean = adDataBean;
        preloadVideo();
    }


    public void showRewardAd(Activity activity, String adPositionId, AdShowCallback callback) {
        if(DEBUG) Logger.debug("MtbRewardVideoAdManager", "showRewardAd() called with: activity = [" + activity + "], adPositionId = [" + adPositionId + "], callback = [" + callback + "] mAdDataBean = ["+ adDataBean+"] mSyncLoadParams = ["+syncLoadParams+"]");
        // With no activity, all state is cleared and the callback is never notified.
        if (activity == null) {
            clear();
            return;
        }

        // Loaded ad data takes precedence over any DSP schedule. The bundle goes into
        // StateBundleCache, not into the intent's extras.
        if (adDataBean != null && syncLoadParams != null) {
            // The callback is not put into the intent. It is kept here for getCallback().
            this.callback = callback;

            Intent intent = new Intent(activity, MeituRewardVideoActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("SYNC_LOAD_PARAMS", syncLoadParams);
            args.putSerializable("AD_DATA_BEAN", adDataBean);
            // This replaces whatever StateBundleCache held, so values saved earlier with
            // saveBannerClicked or saveVideoSeek are dropped at launch.
            StateBundleCache.getInstance().setData(args);
            activity.startActivity(intent);
        } else {
            // A missing schedule or a schedule without an executable both report error -1003 with
            // the same message.
            DspScheduleInfo.DspSchedule dspSchedule = dspSchedules.get(adPositionId);
            if (dspSchedule != null) {
                IExecutable executable = dspSchedule.getExecutable();
                if (executable != null) {
                    executable.showRewardAd(activity, callback);
                } else {
                    if(DEBUG) Logger.debug("MtbRewardVideoAdManager", "showRewardAd() called with: executable is null");
                    CallbackUtil.notifyFailure(callback, -1003, "未加载广告" );
                }
            } else {
                CallbackUtil.notifyFailure(callback, -1003, "未加载广告" );
            }
        }
        // Because state is cleared after every outcome, a second call without a new setAdData or
        // addDspSchedule ends in the -1003 failure.
        clear();
    }


    /**
     * Merges into the bundle held by StateBundleCache, creating one if none is stored, so keys
     * already saved there stay.
     */
    public void saveBannerClicked(boolean isBannerClick) {
        // Assumes that whatever StateBundleCache holds is a Bundle.
        Bundle args = (Bundle) StateBundleCache.getInstance().getData();
        if (args == null)
            args = new Bundle();
        args.putBoolean("reward_banner_clicked", isBannerClick);
        if (DEBUG) {
            Logger.debug("MtbRewardVideoAdManager", "[RewardPlayer] toSaveBannerClickedForRepoart. isClicked:" + isBannerClick);
        }
        StateBundleCache.getInstance().setData(args);
    }

    /**
     * Uses the same merge pattern as saveBannerClicked, under the key "video_video_seek". The
     * value is stored exactly as passed.
     */
    public void saveVideoSeek(long duration) {
        Bundle args = (Bundle) StateBundleCache.getInstance().getData();
        if (args == null)
            args = new Bundle();
        args.putLong("video_video_seek", duration);
        if (DEBUG) {
            Logger.debug("MtbRewardVideoAdManager", "[RewardPlayer] toSaveVideoSeekPos. seekPos:" + duration);
        }
        StateBundleCache.getInstance().setData(args);
    }



}
