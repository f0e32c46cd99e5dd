/*
 * Backs the banner shown with the reward video. It keeps the load params, material and click link
 * given by initData, logs playback events and routes clicks. handleClick expands system macros in
 * the link and reads a jump type from its query. Type 1 goes to the internal-browser helper and
 * type 3 to the app-feature jump. Download types 6 and 8 are only logged, and only once
 * parseParamBean has stored download info. After each taken branch the URLs from setTrackUrls are
 * reported. getPlayAction tags each log with whether the video has finished.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.presenter;

import ads.analytics.AdAnalytics;
import ads.analytics.MacroReplaceManager;

import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.mtdownload.bean.ParamBean;

import utils.CollectionUtils;

import logging.Logger2;

import report.AdEventReporter;

import mtb.widget.MtbWidgetHelper;

import mvp.BasePresenter;

import java.net.URLDecoder;
import java.util.List;

import contract.RewardVideoBannerContract;
import contract.RewardVideoBannerView;

/**
 * 激励视频广告展示
 *
 */
public class RewardVideoBannerViewPresenter extends BasePresenter<RewardVideoBannerView> implements RewardVideoBannerContract {
    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "RewardVideoBannerView";
    private AdDataBean mAdDataBean;
    private SyncLoadParams mSyncLoadParams;
    /**
     * The raw click link; its macros are expanded only when handleClick runs.
     */
    private String mClickAction;
    // 解析apk下载文件信息
    private ParamBean paramBean = null;
    // 点击监测
    private List<String> trackUrls;

    /**
     * 解析跳转url的type
     * @param uri 跳转的url
     * @return 跳转类型
     */
    private String getVideoType(Uri uri) {
        // Keys are tried in the order type_v3, type_v2, type. A newer key wins only if its value
        // is non-empty and in SUPPORTED_TYPES, while the last key is taken as is. For example,
        // with ?type_v3=99&type_v2=3, where 99 is unsupported and 3 is supported, the result is
        // "3".
        String type = uri.getQueryParameter("type_v3");
        // type兼容多版本
        if (TextUtils.isEmpty(type) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
            type = uri.getQueryParameter("type_v2");
            if (TextUtils.isEmpty(type) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
                type = uri.getQueryParameter("type");
            }
        }
        // A missing type becomes "" because switching on a null String throws; "" falls to the
        // default branch.
        if (TextUtils.isEmpty(type)) {
            type = "";
        }
        return type;
    }

    private String getPlayAction() {
        // With no view attached the video counts as finished, so the logs are tagged
        // reward_video_finish.
        boolean isVideoEnd = mView == null || mView.isVideoFinished();
        return isVideoEnd ? "reward_video_finish" : "reward_video_play";
    }

    private void reportMonitorUrls() {
        // A null or empty list reports nothing.
        if (!CollectionUtils.isEmpty(trackUrls)) {
            AdEventReporter.reportUrls(trackUrls, mSyncLoadParams, 0);
        }
    }

    @Override
    public void initData(SyncLoadParams syncLoadParams, AdDataBean adDataBean, String clickAction) {
        if (DEBUG) {
            Logger2.i(TAG, "initData:adDataBean[" + adDataBean + "]");
        }
        // Only stores the values; handleClick dereferences mSyncLoadParams, so this must run with
        // non-null params before any click.
        mSyncLoadParams = syncLoadParams;
        mAdDataBean = adDataBean;
        mClickAction = clickAction;
    }

    @Override
    public void reportPlayEnd() {
        // The action tag follows the view's finished flag at the moment of the call.
        AdAnalytics.logClick2(mSyncLoadParams, "43003", "10", getPlayAction(), "1");
    }

    @Override
    public void onVideoFinish(boolean playFinish) {
        boolean isVideoEnd = mView != null && mView.isVideoFinished();
        // playFinish only chooses between the two event codes; the action tag still comes from the
        // view's own finished flag.
        if (playFinish) {
            // 播放结束
            AdAnalytics.logClick2(mSyncLoadParams, "14002", "10", getPlayAction(), "1");
        } else {
            // 播放中断
            AdAnalytics.logClick2(mSyncLoadParams, "14003", "10", getPlayAction(), "1");
        }
    }

    /**
     * 处理视频广告跳转
     */
    @Override
    public void handleClick() {
        if (DEBUG) {
            Logger2.i(TAG, "handleClick:mClickAction[" + mClickAction + "]");
        }
        // With no link or no usable context, nothing is logged or opened.
        if (TextUtils.isEmpty(mClickAction) || !checkContextEnable()) return;

        Uri uri = Uri.parse(MacroReplaceManager.replaceSystemInfo2(mClickAction));
        if (DEBUG) {
            Logger2.i(TAG, "initData:mSyncLoadParams[" + mSyncLoadParams + "]");
        }
        // The ad position id is passed to the jump helpers as their request id.
        String adsRequestId = String.valueOf(mSyncLoadParams.getAdPositionId());
        if (DEBUG) {
            Logger2.i(TAG, "initData:mAdDataBean[" + mAdDataBean + "]");
        }
        // The report info is null when no material was set, and the helpers receive it as is.
        ReportInfoBean reportInfoBean = mAdDataBean != null ? mAdDataBean.report_info : null;

        // Each known branch logs its own event code and then reports the click monitors; any other
        // type, including "", does nothing.
        switch (getVideoType(uri)) {
            case "1":
                String adId = mSyncLoadParams.getAdId();
                String adIdea = mSyncLoadParams.getAdIdeaId();
                String uuid = mSyncLoadParams.getUUId();
                String eventId = uri.getQueryParameter("event_id");
                AdAnalytics.logClick2(mSyncLoadParams, "14040", "1", getPlayAction(), "1");
                MtbWidgetHelper.launchInternalBrowserByWebSdk2(getContext(), uri, adsRequestId, adIdea, eventId, adId, uuid, reportInfoBean);
                reportMonitorUrls();
                break;
            case "3":
                AdAnalytics.logClick2(mSyncLoadParams, "14050", "1", getPlayAction(), "1");
                MtbWidgetHelper.jumpAppFeature2(getContext(), adsRequestId, uri, mSyncLoadParams, reportInfoBean);
                reportMonitorUrls();
                break;
            case "6":
            case "8":
                // The download types act only after parseParamBean has stored download info;
                // otherwise the click is ignored.
                if (paramBean != null) {
                    AdAnalytics.logClick2(mSyncLoadParams, "14001", "1", getPlayAction(), "1");
                    reportMonitorUrls();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public ParamBean parseParamBean(String url) {
        // An empty url returns null without changing the stored paramBean.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String appName = uri.getQueryParameter("app_name");
            String packageName = uri.getQueryParameter("package_name");
            String versionCodeStr = uri.getQueryParameter("version_code");
            String downloadUrl = uri.getQueryParameter("download_url");

            if (TextUtils.isEmpty(downloadUrl)) {
                downloadUrl = "";
            }

            // A missing version code defaults to 0; a non-numeric value makes Integer.valueOf
            // throw, which lands in the catch.
            if (TextUtils.isEmpty(versionCodeStr)) {
                versionCodeStr = "0";
            }

            // URLDecoder.decode without a charset uses the platform default encoding.
            String downloadUrlValue = URLDecoder.decode(downloadUrl);
            // The result is kept in paramBean, which handleClick checks for types 6 and 8.
            paramBean = new ParamBean(appName, packageName, downloadUrlValue, Integer.valueOf(versionCodeStr), mSyncLoadParams);

        } catch (Exception e) {
            e.printStackTrace();
            // In debug builds a bad link raises an Error; otherwise the method returns whatever
            // paramBean currently holds.
            if (DEBUG) {
                throw new Error("LinkInstruction  param  invalide, please check it again.");
            }
        }
        return paramBean;
    }

    @Override
    public void setTrackUrls(List<String> trackUrls) {
        // Only the list reference is kept, and reportMonitorUrls reads it on each click.
        this.trackUrls = trackUrls;
    }
}
