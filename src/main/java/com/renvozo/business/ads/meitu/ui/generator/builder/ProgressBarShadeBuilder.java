/*
 * Builds an ad's download progress button by inflating a layout that holds a progress bar, a text
 * label, a shadow overlay and an installed icon, then drives that layout from download states.
 * initData parses app details from the element's link_instructions URI and restores the button
 * from the DownloadManager's cached record. It also registers a local broadcast receiver, which is
 * tracked in a global map by key. Taps arrive through clickCallback, which starts, pauses,
 * installs or launches according to the current status and reports click events. DownloadReceiver
 * copies each broadcast status into mAppInfo and updates the view. createView must run before
 * initData, initActions and addView, because all three use the views it looks up.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.CustomToast;
import com.renvozo.business.ads.meitu.ui.widget.EntranceAdViewTouchListener;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.meitu.ui.widget.MtbProgress;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtcpdownload.entity.AppInfo;

import ads.analytics.AdAnalytics;
import callback.DownloadClickCallback;
import mtb.widget.MtbWidgetHelper;
import layout.AdLayoutParams;
import com.renvozo.debug.Logger;
import report.AdEventReporter;
import display.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 进度条按钮样式建造者
 */
public class ProgressBarShadeBuilder extends BaseBuilder<RelativeLayout> implements DownloadClickCallback {

    /**
     * Debug logging in this class is gated on Logger.DEBUG, so when it is off none of the log
     * strings are built.
     */
    protected static final boolean DEBUG = Logger.DEBUG;
    private static final String TAG = "ProgressBarBuilder";

    /** 下载提示toast是否已弹出（全局只弹出一次） */
    public static boolean mToastShow = false;

    /**
     * Horizontal progress bar from the inflated layout; its context is used for resources and for
     * the DownloadManager query, download, pause, install and launch calls.
     */
    private MtbProgress mProgressBar;
    private TextView mTvText;
    /**
     * Progress drawable of the bar, cast to LayerDrawable; each state is shown by recoloring its
     * android.R.id.progress and android.R.id.background layers with SRC color filters.
     */
    private LayerDrawable mLayerDrawable;
    private DownloadManager mDownloadManager;
    private AdDataBean.ElementsBean mAdItemBean;
    /**
     * Parsed link_instructions URI; its query parameters supply the download details and ad type,
     * and it is handed to the internal browser on click.
     */
    private Uri mLinkInstructionsUri;
    private RelativeLayout mRootLayout;
    /**
     * Starts false and is set to true in initData; while true, the shadow overlay and separate
     * text view are shown, clicks try the internal browser, and an install swaps the bar for the
     * installed icon.
     */
    private boolean mShowShadow;
    private View mShadowLayout;
    private String mPackageName = "";
    private String mName = "";
    /**
     * Stays -1 when version_code cannot be parsed, and is still written into mAppInfo and so into
     * the receiver key.
     */
    private int mVersion = -1;
    /**
     * Created in initData; showToast displays it at most once across all instances, because its
     * guard is the static mToastShow.
     */
    private CustomToast mToastCustom;
    /**
     * Load parameters from the builder args; the ad position id feeds the receiver key, the global
     * clicked-position id and analytics.
     */
    private SyncLoadParams mAdParams;
    // 已安装提示标志
    private ImageView mInstalledImg;
    /**
     * Download record for this ad, created fresh on each initData call; clickCallback reads its
     * status and DownloadReceiver overwrites that status from broadcasts, so both act on the same
     * state.
     */
    private AppInfo mAppInfo;
    /**
     * Set when this instance starts a download or an install; together with the global
     * clicked-position id, it limits download_complete, install_page_show and install_complete
     * logging to the ad that was clicked.
     */
    private boolean mDownloadClick = false;
    private AdDataBean mAdDataBean;
    private KitRequest mAdLoadBean;
    /**
     * Ad display type parsed from the URI; it stays 0 when parsing fails and is passed with every
     * click report.
     */
    private int mAdType = 0;

    /**
     * 是否已注册广播
     */
    private boolean mIsRegister;
    /**
     * Current receiver of this instance, also stored in
     * GlobalAdConfig.sProgressBarShadeDownloadReceivers under the key built in register.
     */
    private DownloadReceiver mReceiver;
    /** 是否是第一次点击*/
    private boolean mIsFirstClick = true;

    /**
     * Shows the download-started toast on the first download click; because the flag is static,
     * later clicks on this or any other builder of this class skip it, and this class never resets
     * the flag.
     */
    private void showToast() {
        if (DEBUG) {
            Logger.debug(TAG, "download begin, toastShow() called mToastShowed :" + mToastShow + ",mToastCustom:" + mToastCustom);
        }
        /*当点击下载后，会弹出toast提示,且只弹出一次*/
        if (!mToastShow && mToastCustom != null) {
            mToastShow = true;
            mToastCustom.show();
        }
    }

    /**
     * 解除广播接收者
     */
    private void unregister() {
        // Unregisters only from LocalBroadcastManager and clears mIsRegister; the entry in the
        // global receiver map stays until register replaces it or the view's detach listener
        // removes it.
        if (DEBUG) {
            Logger.debug(TAG, "unRegister() called with ");
        }
        mIsRegister = false;
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).unregisterReceiver(mReceiver);
        }
    }


    /**
     * Built from the application context and centred on screen; showToast decides whether it is
     * actually shown.
     */
    private void initToast() {
        if (DEBUG) {
            Logger.debug(TAG, "initToast() called");
        }
        mToastCustom = CustomToast.create(GlobalAdConfig.getApplication(), "已开始下载，可在“我的”中查看", Toast.LENGTH_SHORT);
        mToastCustom.setGravity(Gravity.CENTER, 0, 0);
    }

    /**
     * True only when shadow mode is off and the click came from the progress bar itself;
     * clickCallback opens the internal browser whenever this is false, so with mShowShadow true
     * every click tries the browser first.
     */
    private boolean notOpenInternalBrowser(View v) {
        if (DEBUG) {
            Logger.debug(TAG, "notOpenInternalBrowser() called with: v = [" + v + "], mShowShadow = " + mShowShadow);
        }
        return !mShowShadow && v == mProgressBar;
    }

    /**
     * Keeps one live receiver per download URL, package, version code and ad position; for
     * example, URL u, package p, version 3 and position 12 concatenate to the key "up312", and a
     * null part appears as the text null.
     */
    private void register() {
        if (DEBUG) {
            Logger.debug(TAG, "register() called with mIsRegister = " + mIsRegister);
        }

        // 如果map中包含相同的id的广播，则移除原来的广播
        final String downloadReceiversKey =
                mAppInfo.getUrl() + mAppInfo.getPackageName() + mAppInfo.getVersionCode() + mAdParams.getAdPositionId();
        // A receiver already stored under the same key, from this instance or another builder with
        // the same key, is unregistered and dropped, and mIsRegister is cleared so the block below
        // registers a new one; a key mapped to null is left as is and blocks registration.
        if (GlobalAdConfig.sProgressBarShadeDownloadReceivers.containsKey(downloadReceiversKey)) {
            final DownloadReceiver downloadReceiver = GlobalAdConfig.sProgressBarShadeDownloadReceivers.get(downloadReceiversKey);
            if (downloadReceiver != null) {
                LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).unregisterReceiver(downloadReceiver);
                GlobalAdConfig.sProgressBarShadeDownloadReceivers.remove(downloadReceiversKey);
                mIsRegister = false;
            }
        }

        // 针对同一个ad id只注册一次广播
        if (!GlobalAdConfig.sProgressBarShadeDownloadReceivers.containsKey(downloadReceiversKey) && !mIsRegister) {
            // Runs after the removal above, so each call, including one per click, replaces the
            // receiver with a new instance listening for action_download_broad_cast.
            mIsRegister = true;
            mReceiver = new DownloadReceiver();
            GlobalAdConfig.sProgressBarShadeDownloadReceivers.put(downloadReceiversKey, mReceiver);
            LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).
                    registerReceiver(mReceiver, new IntentFilter("action_download_broad_cast"));
        }
    }

    /**
     * Handles taps forwarded by the container. It shows the root, re-registers the receiver and
     * records this ad position as the globally clicked one. Unless notOpenInternalBrowser says
     * otherwise, it opens the internal browser, and the result isStartApp makes statuses 3 and 6
     * stop after reporting instead of pausing or installing. Status 0 and statuses 2, 4, 5 and 8
     * go on to start the download; 3 pauses, 6 installs, 7 launches the app, and any other value
     * does nothing more. Any Throwable is logged and swallowed, and earlier view changes stay in
     * place.
     */
    @Override
    public void clickCallback(View v, Map<String, String> params) {
        if (DEBUG) {
            Logger.debug(TAG, "clickCallback() called mAppInfo = [" + mAppInfo + "], v = " + v);
        }
        mRootLayout.setVisibility(View.VISIBLE);
        register();

        // DownloadReceiver reads this back, so completion and install analytics are logged only
        // for the position that was clicked.
        GlobalAdConfig.setClickAdPositionId(mAdParams.getAdPositionId());
        boolean isStartApp = false;
        if (!notOpenInternalBrowser(v)) {
            ReportInfoBean reportInfoBean = null;
            if (mAdDataBean != null) {
                reportInfoBean = mAdDataBean.report_info;
            }
            isStartApp = MtbWidgetHelper.launchInternalBrowserByWebSdk2(mProgressBar.getContext(),
                    mLinkInstructionsUri, mAdParams.getAdPositionId(), mAdParams.getAdIdeaId(), "", mAdParams.getAdId(), mAdParams.getUUId(), reportInfoBean);
        }
        try {
            int status = mAppInfo.getStatus();
            if (status != 0) {
                switch (status) {
                    case 2:
                    case 4:
                    case 5:
                    case 8:
                        break;
                    case 3:
                        // 下载中点击，暂停下载
                        AdEventReporter.reportClick("14002", mIsFirstClick ? "1" : "10", mAdType, mAdDataBean, mAdLoadBean, params, mAdLoadBean.getDspId(), mAdParams);
                        // The second report field is "1" for this instance's first reported click
                        // and "10" afterwards; the flag is cleared only after a report has been
                        // sent.
                        mIsFirstClick = false;
                        if (isStartApp) {
                            return;
                        }
                        // The button switches to the paused style and continue color on the tap
                        // itself, before pause is requested, rather than waiting for a broadcast.
                        mProgressBar.updateTextAndView(1, mTvText);
                        mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                                mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                        mDownloadManager.pause(mProgressBar.getContext(), mAppInfo.getUrl());
                        return;
                    case 6:
                        // Marks this instance as the one that asked for the install, which lets
                        // later status broadcasts log install analytics.
                        mDownloadClick = true;
                        // 处理状态为下载完成时点击安装按钮
                        AdEventReporter.reportClick("14004", mIsFirstClick ? "1" : "10", mAdType, mAdDataBean, mAdLoadBean, params, mAdLoadBean.getDspId(), mAdParams);
                        mIsFirstClick = false;
                        if (isStartApp) {
                            return;
                        }
                        mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                                mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                        mDownloadManager.install(mProgressBar.getContext(), mAppInfo);
                        return;
                    case 7:
                        // Unlike statuses 3 and 6, launching is not skipped when isStartApp is
                        // true, and the click is reported after the launch call.
                        mDownloadManager.launchApp(mProgressBar.getContext(), mAppInfo);
                        AdEventReporter.reportClick("14005", mIsFirstClick ? "1" : "10", mAdType, mAdDataBean,
                                mAdLoadBean, params, mAdLoadBean.getDspId(), mAdParams);
                        mIsFirstClick = false;
                        return;
                    // Any status outside the listed values ends the click without a download.
                    default:
                        return;
                }
            }
            // 未下载或暂停等状态下点击，开始或继续下载
            showToast();
            // Reached from status 0 or from statuses 2, 4, 5 and 8; the button takes the
            // downloading text and colors before download is requested.
            mDownloadClick = true;
            mProgressBar.updateTextAndView(2, mTvText);
            mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                    mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_style_download_continue_color), PorterDuff.Mode.SRC);
            mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                    mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);

            mDownloadManager.download(mProgressBar.getContext(), mAppInfo);
            // The status is read after download returns: 4 reports 14003, and anything else logs
            // download_start and reports 14001. For example, if download leaves it unchanged, a
            // record still at 4 gives 14003 and a new record at 0 gives 14001.
            if (4 != mAppInfo.getStatus()) {
                AdAnalytics.logDownload2(mAdParams, "download_start");
                AdEventReporter.reportClick("14001", mIsFirstClick ? "1" : "10", mAdType, mAdDataBean, mAdLoadBean, params, mAdLoadBean.getDspId(), mAdParams);
            } else {
                AdEventReporter.reportClick("14003", mIsFirstClick ? "1" : "10", mAdType, mAdDataBean, mAdLoadBean, params, mAdLoadBean.getDspId(), mAdParams);
            }
            mIsFirstClick = false;
        } catch (Throwable t) {
            // Exceptions from the download calls or reports, such as a null mAdLoadBean at
            // getDspId, are only logged; the receiver registered above stays in place.
            Logger.printStackTrace(t);
            if (DEBUG) {
                Logger.error(TAG, "ProgressBarBuilder clickCallback Throwable = " + t);
            }
        }
    }

    /**
     * Inflates mtb_kit_progress_bar_shade without attaching it and caches its child views. The
     * container must be an MtbAdSingleMediaViewGroup, which receives this builder as its download
     * click callback, and the bar's progress drawable must be a LayerDrawable, or the casts throw.
     */
    @Override
    protected RelativeLayout createView(BuilderArgs args) {
        RelativeLayout relativeLayout;
        // 建造者作为点击回调者
        ((MtbAdSingleMediaViewGroup) args.getContainer()).setDownloadClickCallback(this);
        relativeLayout = (RelativeLayout) LayoutInflater.from(args.getContainer().getContext()).
                inflate(R.layout.mtb_kit_progress_bar_shade, args.getContainer(), false);
        mRootLayout = relativeLayout;
        mProgressBar = relativeLayout.findViewById(R.id.horizontal_progress);
        mShadowLayout = mRootLayout.findViewById(R.id.view_shadow);
        mTvText = mRootLayout.findViewById(R.id.tv_text);
        mLayerDrawable = (LayerDrawable) mProgressBar.getProgressDrawable();
        mDownloadManager = DownloadManager.getInstance(GlobalAdConfig.getApplication());
        mInstalledImg = mRootLayout.findViewById(R.id.imgView_installed);
        return relativeLayout;
    }

    /**
     * Keeps the base actions and adds a touch listener on the progress bar, built from the same ad
     * data, request, element and load params; the listener reports clicks to the container, which
     * must implement EntranceAdViewTouchListener.OnAdClickListener.
     */
    @Override
    protected void initActions(RelativeLayout relativeLayout, BuilderArgs args) {
        if (DEBUG) {
            Logger.debug(TAG, "initActions() called with: relativeLayout = [" + relativeLayout + "], args = [" + args + "]");
        }
        super.initActions(relativeLayout, args);
        EntranceAdViewTouchListener mentranceAdOnTouchListener = new EntranceAdViewTouchListener(mProgressBar,
                args.getAdData(), args.getKitRequest(), args.getElement(), args.getLoadParams());
        mentranceAdOnTouchListener.setOnAdClickListener((EntranceAdViewTouchListener.OnAdClickListener) args.getContainer());
        mProgressBar.setOnTouchListener(mentranceAdOnTouchListener);
    }

    /**
     * Non-static inner receiver, so it reads and writes this builder's mAppInfo and views
     * directly; register creates a new instance each time it registers.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        /**
         * Ignores intents without an action, other actions, a missing extra_app_info, and a
         * package name that differs from mAppInfo's. mAppInfo's package is "" when none was
         * parsed, so it then matches only broadcasts whose package is also "". A matching
         * broadcast copies its status into mAppInfo before the view is updated, so the next click
         * acts on the newest state.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) {
                Logger.debug(TAG, "onReceive() called with context = [" + context + "], intent = [" + intent + "], action = " + action + "");
            }
            if (action != null) {
                if (action.equals("action_download_broad_cast")) {
                    AppInfo tmpInfo = intent.getParcelableExtra("extra_app_info");
                    if (DEBUG) {
                        Logger.debug(TAG, "onReceive() called with adPositionId = [-1], tmpInfo = [" + tmpInfo + "]");
                    }
                    if (tmpInfo == null) {
                        return;
                    }
                    // A null package in mAppInfo counts as no match, so the broadcast is dropped.
                    final boolean isEqualsAppInfoPackageName = mAppInfo.getPackageName() != null ? mAppInfo.getPackageName().equals(tmpInfo.getPackageName()) : false;
                    //当应用的PackageName不为空，且PackageName属性相等时处理数据
                    if (isEqualsAppInfoPackageName) {
                        mAppInfo.setStatus(tmpInfo.getStatus());
                        // 当前下载状态
                        int downloaadStaus = tmpInfo.getStatus();
                        if (DEBUG) {
                            Logger.debug(TAG, "onReceive() called with downloadStatus = [" + downloaadStaus + "]");
                        }
                        switch (downloaadStaus) {
                            case 4:
                                // A paused broadcast restyles the bar only when the bar does not
                                // already report isPaused, which avoids drawing the paused style
                                // twice.
                                if (!mProgressBar.isPaused()) {
                                    if (DEBUG) {
                                        Logger.debug(TAG, "onReceive() called with AppInfo.STATUS_PAUSED error for something");
                                    }
                                    mProgressBar.updateTextAndView(1, mTvText);
                                    mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                                            mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                                }
                                break;
                            case 6:
                                // Analytics fire only when this instance started the download and
                                // its position is the last clicked one; extra status 11 logs
                                // install_page_show and any other value logs download_complete,
                                // and the view is updated either way.
                                if (mDownloadClick && mAdParams.getAdPositionId().equals(GlobalAdConfig.getClickAdPositionId())) {
                                    if (11 == tmpInfo.getExtrStatus()) {
                                        AdAnalytics.logDownload2(mAdParams, "install_page_show");
                                    } else {
                                        AdAnalytics.logDownload2(mAdParams, "download_complete");
                                    }
                                }
                                mProgressBar.updateProgressAndText(tmpInfo.getProgress(), mTvText);
                                mProgressBar.updateTextAndView(3, mTvText); // 下载完成后，需要点击安装
                                break;
                            case 3:
                                // Extra status 21 logs download_connected, and every status-3
                                // broadcast also pushes its progress into the bar.
                                if (21 == tmpInfo.getExtrStatus()) {
                                    AdAnalytics.logDownload2(mAdParams, "download_connected");
                                }
                                if (DEBUG) {
                                    Logger.debug(TAG, "onReceive() called with mpInfo.getProgress() = [" + tmpInfo.getProgress() + "]");
                                }
                                mProgressBar.updateProgressAndText(tmpInfo.getProgress(), mTvText);
                                break;
                            case 5:
                                // 处理状态为下载出错
                                mProgressBar.updateTextAndView(6, mTvText);
                                Drawable drawable = mLayerDrawable.findDrawableByLayerId(android.R.id.background);
                                Resources resources = mProgressBar.getContext().getResources();
                                // The same color resource is applied to both the background and
                                // the progress layers.
                                int color = R.color.mtb_btn_download_now_color;
                                int downloadNowColor = resources.getColor(color);
                                drawable.setColorFilter(downloadNowColor, PorterDuff.Mode.SRC);
                                mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                                        mProgressBar.getContext().getResources().getColor(color), PorterDuff.Mode.SRC);
                                if (DEBUG) {
                                    Logger.debug(TAG, "onReceive AppInfo.STATUS_DOWNLOAD_ERROR");
                                }
                                break;
                            case 7:
                                if (DEBUG) {
                                    Logger.debug(TAG, "onReceive AppInfo.STATUS_INSTALLED mShowShadow:" + mShowShadow);
                                }
                                // With the shadow, the shadow layer and the bar fade from alpha 1
                                // to 0 over 200 ms and are set GONE, while the installed icon
                                // scales from 0 to 1.2 about its centre over the same time.
                                if (mShowShadow) {
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                                    alphaAnimation.setDuration(200);
                                    mShadowLayout.setAnimation(alphaAnimation);
                                    mProgressBar.setAnimation(alphaAnimation);
                                    mShadowLayout.setVisibility(View.GONE);
                                    mProgressBar.setVisibility(View.GONE);

                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f,
                                            Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(200);
                                    mInstalledImg.startAnimation(scaleAnimation);
                                    mInstalledImg.setVisibility(View.VISIBLE);
                                } else {
                                    // Without the shadow, the bar itself shows the installed text
                                    // and its background is recolored.
                                    mProgressBar.setText(4);
                                    mLayerDrawable.findDrawableByLayerId(android.R.id.background).
                                            setColorFilter(mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_style_download_continue_color), PorterDuff.Mode.SRC);
                                }

                                //应用安装后注销广播
                                unregister();
                                //仅对点击的广告位上报安装完成
                                if (mDownloadClick && mAdParams.getAdPositionId().equals(GlobalAdConfig.getClickAdPositionId())) {
                                    AdAnalytics.logDownload2(mAdParams, "install_complete");
                                }
                                break;
                            case 1:
                                mProgressBar.updateTextAndView(5, mTvText);
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        }
    }


    /**
     * Prepares state for a new binding. A new AppInfo and toast are created first, so they exist
     * even when args or the element is missing and the method returns early. It then parses the
     * link URI, restores the view from the DownloadManager record and registers the receiver.
     * Finally it hooks attach and detach, so registration follows the view's window lifetime.
     */
    @Override
    protected void initData(RelativeLayout relativeLayout, BuilderArgs args) {
        if (DEBUG) {
            Logger.debug(TAG, "initData() called with: relativeLayout = [" + relativeLayout + "], args = [" + args + "]");
        }
        mAppInfo = new AppInfo();
        initToast();
        if (args == null || args.getElement() == null) {
            if (DEBUG) {
                Logger.debug(TAG, "initData() called with: args==null||args.getData()==null");
            }
            return;
        }
        String downloadUrl = null;
        this.mAdParams = args.getLoadParams();
        this.mAdDataBean = args.getAdData();
        this.mAdLoadBean = args.getKitRequest();
        this.mAdItemBean = args.getElement();
        AppInfo tmpInfo = null;
        try {
            // These steps share one try, so one failure skips the rest; for example, a missing
            // version_code makes parseInt throw, which leaves mAppInfo without a URL, tmpInfo null
            // and mAdType at its earlier value.
            String linkInstructions = mAdItemBean.link_instructions;
            mLinkInstructionsUri = Uri.parse(linkInstructions);
            //从清单URL中拿到downloadUrl、包名、应用名称等信息
            downloadUrl = mLinkInstructionsUri.getQueryParameter("download_url");
            mPackageName = mLinkInstructionsUri.getQueryParameter("package_name");
            mName = mLinkInstructionsUri.getQueryParameter("app_name");
            mVersion = Integer.parseInt(mLinkInstructionsUri.getQueryParameter("version_code"));

            if (DEBUG) {
                Logger.debug(TAG, "initData linkInstructions = " + linkInstructions + " downloadUrl = " + downloadUrl + " packageName = " + mPackageName
                        + " versionCode = " + mVersion);
            }

            mAppInfo.setUrl(downloadUrl);
            //根据下载地址从DownloadManager的缓存表中读取下载信息，是否已经有相同的下载
            tmpInfo = mDownloadManager.query(mProgressBar.getContext(), downloadUrl, mPackageName, mVersion, "");
            // 清单URL上面拼接了广告展示类型的字段，在此解析
            String type = mLinkInstructionsUri.getQueryParameter("type_v3");
            // type_v3 is used only when it is non-empty and listed in SUPPORTED_TYPES, then
            // type_v2 under the same test, and otherwise plain type without any check; for
            // example, an unsupported type_v3 "x", no type_v2 and type "3" give mAdType 3, while a
            // missing type makes parseInt throw.
            if (TextUtils.isEmpty(type) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
                type = mLinkInstructionsUri.getQueryParameter("type_v2");
                if (TextUtils.isEmpty(type) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(type)) {
                    type = mLinkInstructionsUri.getQueryParameter("type");
                }
            }
            // 拿到广告展示类型
            int adType = Integer.parseInt(type);
            mAdType = adType;
        } catch (Throwable t) {
            // Parse errors are only logged; the view is still set up below with whatever fields
            // were filled in.
            Logger.printStackTrace(t);
            if (DEBUG) {
                Logger.debug(TAG, "initData Exception args.getData().link_instructions = " + mAdItemBean.link_instructions + " t = " + t.toString());
            }
        }

        // mShowShadow is always true after this assignment, so the shadow overlay and the separate
        // text view are shown and the bar hides its own text.
        mShowShadow = true;
        if (DEBUG) {
            Logger.debug(TAG, "initData() called with: showShadow = [" + mShowShadow + "]");
        }
        //判断是否使用阴影遮罩层
        if (mShowShadow) {
            mShadowLayout.setVisibility(View.VISIBLE);
            mTvText.setVisibility(View.VISIBLE);
            mProgressBar.setShowText(false);
        } else {
            mShadowLayout.setVisibility(View.GONE);
            mTvText.setVisibility(View.GONE);
            mProgressBar.setShowText(true);
        }
        // The installed icon starts hidden; only status 7 in shadow mode shows it.
        mInstalledImg.setVisibility(View.GONE);

        if (DEBUG) {
            Logger.debug(TAG, "initData downloadInfo = [" + tmpInfo + "] downloadUrl = " + downloadUrl);
        }
        // 判断下载缓存的下载数据是否为空，如果为空将View隐藏，否则设置相关的举行
        if (tmpInfo == null) {
            // With no cached record the root is INVISIBLE, which keeps its layout space, until
            // clickCallback sets it VISIBLE.
            mAppInfo.setStatus(0);
            mRootLayout.setVisibility(View.INVISIBLE);
        } else {
            mRootLayout.setVisibility(View.VISIBLE);
            // The copied status, progress and name restore the button below; the title copied here
            // is replaced by mName further down.
            mAppInfo.setStatus(tmpInfo.getStatus());
            mAppInfo.setProgress(tmpInfo.getProgress());
            mAppInfo.setName(tmpInfo.getName());
            mAppInfo.setTitle(tmpInfo.getTitle());
        }

        //如果名称或package名为空，直接置为空字符串
        if (mPackageName == null) {
            mPackageName = "";
        }

        if (mName == null) {
            mName = "";
        }
        // Together with the URL set during parsing, these values form the receiver key, and the
        // package also serves as the filter in DownloadReceiver.
        mAppInfo.setPackageName(mPackageName);
        mAppInfo.setVersionCode(mVersion);
        mAppInfo.setTitle(mName);
        HashMap<String, String> extraMap = new HashMap<>();
        // ad_join_id carries the load UUID along with the download record.
        extraMap.put("ad_join_id", mAdParams.getUUId());
        mAppInfo.setExtraMap(extraMap);

        // 进行广播注册
        register();
        // Re-registers when the view is reattached without a live receiver. On detach it
        // unregisters and removes this instance's receiver from the global map by value, so a
        // detached view leaves no map entry pointing at its receiver.
        mRootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!mIsRegister) {
                    register();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregister();
                GlobalAdConfig.sProgressBarShadeDownloadReceivers.values().remove(mReceiver);
            }
        });
        // Restores the button from the cached status. Status 1 has no break and falls into the
        // status-3 branch, so both recolor to the downloading look and call download again.
        // Statuses 2, 4 and 5 show the saved progress in the paused style and call
        // setPaused(false).
        switch (mAppInfo.getStatus()) {
            case 1:
                mProgressBar.updateTextAndView(5, mTvText);
            case 3:
                mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_style_download_continue_color), PorterDuff.Mode.SRC);
                mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);
                mDownloadManager.download(mProgressBar.getContext(), mAppInfo);
                break;
            //都把下载进度按钮的样式更新成暂停下载的样式
            case 2:
            case 4:
            case 5:
                mProgressBar.updateProgressAndText(mAppInfo.getProgress(), mTvText);
                mProgressBar.updateTextAndView(1, mTvText);
                mProgressBar.setPaused(false);
                mLayerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);
                break;
            case 6:
                //下载类型，且下载完成了，显示安装
                mProgressBar.updateTextAndView(3, mTvText);
                mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_style_download_continue_color), PorterDuff.Mode.SRC);
                break;
            //安装类型的
            case 7:
                if (DEBUG) {
                    Logger.debug(TAG, "initData() called with: onstants.DOWNLOAD.STATUS_INSTALLED mShowShadow = [" + mShowShadow + "]");
                }
                // In shadow mode the bar, text and shadow are hidden and the installed icon is
                // shown; the background filter set after the if replaces the one set in the else
                // branch.
                if (mShowShadow) {
                    mProgressBar.setVisibility(View.GONE);
                    mTvText.setVisibility(View.GONE);
                    mShadowLayout.setVisibility(View.GONE);
                    mInstalledImg.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setText(4);
                    mLayerDrawable.findDrawableByLayerId(android.R.id.background).
                            setColorFilter(mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                }
                mLayerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(
                        mProgressBar.getContext().getResources().getColor(R.color.mtb_btn_style_download_continue_color), PorterDuff.Mode.SRC);
                break;
            // Status 8 and any unlisted status only pick a text and view through
            // updateTextAndView.
            case 8:
                mProgressBar.updateTextAndView(7, mTvText);
                break;
            default:
                mProgressBar.updateTextAndView(0, mTvText);
                break;
        }
    }

    /**
     * Sizes the bar from the element's position string, using the parsed width and height, and
     * turns x and y into its left and top margins; the text then gets a top margin 30 dp above y,
     * and the root, inflated unattached in createView, is added to the container last.
     */
    @Override
    protected void addView(RelativeLayout relativeLayout, BuilderArgs args) {
        AdDataBean.ElementsBean itemBean = args.getElement();
        AdLayoutParams adLayoutParams = AdLayoutParams.parse(itemBean.position);
        int height = adLayoutParams.getHeight();
        int width = adLayoutParams.getWidth();
        int x = adLayoutParams.getX();
        int y = adLayoutParams.getY();
        if (DEBUG) {
            Logger.debug(TAG, "setLayoutParams() called with: x = [" + x + "], y = [" + y + "], w = [" + width + "], h = [" + height + "]");
        }
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
        lp2.setMargins(x, y, 0, 0);
        mProgressBar.setLayoutParams(lp2);
        RelativeLayout.LayoutParams lp4 = ((RelativeLayout.LayoutParams) mTvText.getLayoutParams());
        // For example, y of 200 with dpToPx(30) returning 90 gives a top margin of 110; a y
        // smaller than the converted value gives a negative margin.
        lp4.setMargins(0, y - DensityUtils.dpToPx(30.0f), 0, 0);
        mTvText.setLayoutParams(lp4);
        args.getContainer().addView(mRootLayout);
    }

}
