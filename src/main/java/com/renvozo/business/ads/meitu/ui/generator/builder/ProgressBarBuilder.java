/*
 * Builds a download progress button for an app-download ad element and keeps it in step with that
 * download. createView inflates the progress view, takes its LayerDrawable and the
 * DownloadManager, and sets this object as the container's download click callback. initData then
 * reads download_url, package_name, version_code and a type from the element's link instructions,
 * queries any existing download record, and paints the view for that status. A local broadcast
 * receiver, tracked in a global map per download and ad position, updates text, colors and
 * progress as broadcasts arrive, while clickCallback starts, pauses, installs or launches
 * depending on the shared appInfo status and reports the click.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.meitu.KitRequest;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.meitu.ui.widget.MtbProgress;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtcpdownload.entity.AppInfo;

import ads.analytics.AdAnalytics;
import callback.DownloadClickCallback;
import logging.Logger2;
import report.AdEventReporter;
import mtb.widget.MtbWidgetHelper;

import java.util.HashMap;
import java.util.Map;

public class ProgressBarBuilder extends BaseBuilder<MtbProgress> implements DownloadClickCallback {
    protected static final boolean DEBUG = Logger2.isEnabled;
    private MtbProgress progressView;
    /**
     * Recreated in each initData; its status is read by clickCallback and overwritten by
     * DownloadReceiver with the latest broadcast status for the same package.
     */
    private AppInfo appInfo;
    /**
     * Parsed from link_instructions in initData and handed to the internal-browser launcher on
     * every click.
     */
    private Uri linkUri;
    private AdDataBean adDataBean;
    /**
     * Stays non-null: initData replaces a missing package_name query parameter with "".
     */
    private String packageName = "";
    /**
     * Remains -1 if version_code is missing or unparsable, because parseInt throws before the
     * assignment.
     */
    private int versionCode = -1;
    /**
     * Progress drawable of the view; its background and progress layers are recolored to show each
     * state.
     */
    private LayerDrawable layerDrawable;
    private SyncLoadParams syncLoadParams;
    /**
     * Set when a click starts a download or install; the receiver logs download_complete,
     * install_page_show and install_complete only while this is true.
     */
    private boolean installStarted = false;
    private DownloadReceiver downloadReceiver;
    private DownloadManager downloadManager;
    /**
     * Stays 0 when no usable type parameter parses; passed with every click report.
     */
    private int downloadType = 0;
    private KitRequest adSession;
    /**
     * Chooses the click connect type: "1" on the first click of this builder, "10" afterwards.
     */
    private boolean firstClick = true;
    private AdDataBean.ElementsBean elementsBean;
    /**
     * Whether this builder believes its receiver is registered; checked by registerReceiver2 and
     * the attach listener.
     */
    private boolean isRegistered;

    /**
     * Applies download broadcasts to this builder's view and appInfo; broadcasts for other
     * packages are ignored.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DEBUG) {
                Logger2.log("ProgressBarBuilder", "onReceive() called with context = [" + context + "], intent = [" + intent + "], action = " + action);
            }
            // Only the single action this receiver is registered for is handled; a null action is
            // skipped.
            if (action != null && action.equals("action_download_broad_cast")) {
                AppInfo tmpInfo = intent.getParcelableExtra("extra_app_info");
                String adPositionId = "-1";

                if (DEBUG) {
                    Logger2.log("ProgressBarBuilder", "onReceive() called with adPositionId = [" + adPositionId + "], tmpInfo = [" + tmpInfo + "]");
                }

                // A broadcast without an AppInfo extra changes nothing.
                if (tmpInfo == null) {
                    return;
                }

                // Only the package name is compared, so a broadcast for the same package updates
                // this view whatever its URL or version code; a null package name on appInfo
                // matches nothing.
                boolean samePackageName = appInfo.getPackageName() != null && appInfo.getPackageName().equals(tmpInfo.getPackageName());
                if (samePackageName) {
                    // Copied first so the next click acts on the latest broadcast status.
                    appInfo.setStatus(tmpInfo.getStatus());
                    int downloadStatus = tmpInfo.getStatus();
                    if (DEBUG) {
                        Logger2.log("ProgressBarBuilder", "onReceive() called with downloadStatus = [" + downloadStatus + "]");
                    }

                    switch (downloadStatus) {
                        case 1:
                            progressView.setText(5);
                            break;
                        case 3:
                            // An extra status of 21 on a status-3 broadcast additionally logs
                            // download_connected before the progress is applied.
                            if (21 == tmpInfo.getExtrStatus()) {
                                AdAnalytics.logDownload2(syncLoadParams, "download_connected");
                            }

                            if (DEBUG) {
                                Logger2.log("ProgressBarBuilder", "onReceive() called with mpInfo.getProgress() = [" + tmpInfo.getProgress() + "]");
                            }
                            progressView.setProgress(tmpInfo.getProgress());
                            break;
                        // The text and continue color are applied only if the view is not already
                        // paused, so a repeated paused broadcast does not repaint it.
                        case 4:
                            // AppInfo.STATUS_PAUSED
                            if (!progressView.isPaused()) {
                                if (DEBUG) {
                                    Logger2.log("ProgressBarBuilder", "onReceive() called with AppInfo.STATUS_PAUSED error for something");
                                }
                                progressView.setText(1);
                                layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                            }
                            break;
                        case 5:
                            // AppInfo.STATUS_DOWNLOAD_ERROR
                            progressView.setText(6);
                            // On error both background and progress layers take the download-now
                            // color.
                            Drawable background = layerDrawable.findDrawableByLayerId(android.R.id.background);
                            background.setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_now_color), PorterDuff.Mode.SRC);
                            layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_now_color), PorterDuff.Mode.SRC);

                            if (DEBUG) {
                                Logger2.log("ProgressBarBuilder", "onReceive AppInfo.STATUS_DOWNLOAD_ERROR");
                            }
                            break;
                        case 6:
                            // Logged only when this builder started the download and its ad
                            // position is the last one clicked, so another view of the same
                            // package at a different position does not log the same event.
                            if (installStarted && syncLoadParams.getAdPositionId().equals(GlobalAdConfig.getClickAdPositionId())) {
                                if (11 == tmpInfo.getExtrStatus()) {
                                    AdAnalytics.logDownload2(syncLoadParams, "install_page_show");
                                } else {
                                    AdAnalytics.logDownload2(syncLoadParams, "download_complete");
                                }
                            }

                            progressView.setProgress(tmpInfo.getProgress());
                            progressView.setText(3);
                            break;
                        case 7:
                            // AppInfo.STATUS_INSTALLED
                            if (DEBUG) {
                                Logger2.log("ProgressBarBuilder", "onReceive() called with: " + "STATUS_INSTALLED");
                            }
                            // After the installed state is painted the receiver is unregistered,
                            // so this view takes no further broadcasts until it is registered
                            // again.
                            progressView.setText(4);
                            layerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                            unregisterReceiver2();
                            if (installStarted && syncLoadParams.getAdPositionId().equals(GlobalAdConfig.getClickAdPositionId())) {
                                AdAnalytics.logDownload2(syncLoadParams, "install_complete");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * 注册监听器
     */
    private void registerReceiver2() {
        if (DEBUG) {
            Logger2.log("ProgressBarBuilder", "register() called with mIsRegister = " + isRegistered);
        }

        // One id per download and ad slot, built by plain concatenation, e.g. url "u", package
        // "p", version 3, position "7" give "up37".
        String receiverId = appInfo.getUrl() + appInfo.getPackageName() + appInfo.getVersionCode() + syncLoadParams.getAdPositionId();

        // A receiver left in the map under the same id, for example by an earlier builder for the
        // same slot, is unregistered and dropped, so only the newest receiver for an id listens.
        if (GlobalAdConfig.sProgressBarDownloadReceivers.containsKey(receiverId)) {
            DownloadReceiver cacheDownloadReceiver = GlobalAdConfig.sProgressBarDownloadReceivers.get(receiverId);
            if (cacheDownloadReceiver != null) {
                LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).unregisterReceiver(cacheDownloadReceiver);
                GlobalAdConfig.sProgressBarDownloadReceivers.remove(receiverId);
                isRegistered = false;
            }
        }

        // Reached with the id absent unless the map held it with a null value, in which case
        // nothing new is registered.
        if (!GlobalAdConfig.sProgressBarDownloadReceivers.containsKey(receiverId)) {
            if (!isRegistered) {
                isRegistered = true;
                downloadReceiver = new DownloadReceiver();
                GlobalAdConfig.sProgressBarDownloadReceivers.put(receiverId, downloadReceiver);
                LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).registerReceiver(downloadReceiver, new IntentFilter("action_download_broad_cast"));
            }
        }
    }


    /**
     * 取消注册监听
     */
    private void unregisterReceiver2() {
        if (DEBUG) {
            Logger2.log("ProgressBarBuilder", "unRegister() called with ");
        }
        // The global map entry is left in place here; the detach listener removes it.
        isRegistered = false;
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(GlobalAdConfig.getApplication()).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Invoked by the container when the button is clicked; re-registers the receiver first so
     * status broadcasts reach this view even after an earlier unregister.
     */
    @Override
    public void clickCallback(View v, Map<String, String> analyticsMap) {
        if (DEBUG) {
            Logger2.log("ProgressBarBuilder", "clickCallback() called mAppInfo = [" + appInfo + "], v = " + v);
        }

        registerReceiver2();

        // Recorded before any branch so the receiver's analytics checks compare against this
        // position.
        GlobalAdConfig.setClickAdPositionId(syncLoadParams.getAdPositionId());

        ReportInfoBean reportInfoBean = adDataBean != null ? adDataBean.report_info : null;
        // Launched before the status switch; its result only decides whether the pause and install
        // branches stop right after reporting the click.
        boolean isIntenalBrowserOpen = MtbWidgetHelper.launchInternalBrowserByWebSdk2(progressView.getContext(), linkUri, syncLoadParams.getAdPositionId(), syncLoadParams.getAdIdeaId(), "", syncLoadParams.getAdId(), syncLoadParams.getUUId(), reportInfoBean);
        try {
            String clickConnectType = firstClick ? "1" : "10";
            // Acts on the status last stored in appInfo from initData or the receiver; an unlisted
            // status does nothing and reports nothing.
            switch (appInfo.getStatus()) {
                // These statuses, including paused and error, all repaint the button and ask the
                // download manager to download.
                case 0:
                case 2:
                case 4:
                case 5:
                case 8:
                    installStarted = true;
                    progressView.setText(2);
                    layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                    layerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);
                    downloadManager.download(progressView.getContext(), appInfo);

                    // A paused download, status 4, reports 14003 and skips download_start; every
                    // other status in this group reports 14001.
                    if (4 != appInfo.getStatus()) {
                        AdAnalytics.logDownload2(syncLoadParams, "download_start");
                        AdEventReporter.reportClick("14001", clickConnectType, downloadType, adDataBean, adSession, analyticsMap, adSession.getReportTag(), syncLoadParams);
                    } else {
                        AdEventReporter.reportClick("14003", clickConnectType, downloadType, adDataBean, adSession, analyticsMap, adSession.getReportTag(), syncLoadParams);
                    }
                    firstClick = false;
                    break;
                // Status 3 always reports 14002, but the pause is skipped when the internal
                // browser opened.
                case 3:
                    AdEventReporter.reportClick("14002", clickConnectType, downloadType, adDataBean, adSession, analyticsMap, adSession.getReportTag(), syncLoadParams);
                    firstClick = false;
                    if (isIntenalBrowserOpen) {
                        return;
                    }

                    progressView.setText(1);
                    layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                    downloadManager.pause(progressView.getContext(), appInfo.getUrl());
                    break;
                // Download complete: reports 14004 and marks the install as started even when the
                // browser opened, so later install broadcasts are still logged.
                case 6:
                    AdEventReporter.reportClick("14004", clickConnectType, downloadType, adDataBean, adSession, analyticsMap, adSession.getReportTag(), syncLoadParams);
                    firstClick = false;
                    installStarted = true;
                    if (isIntenalBrowserOpen) {
                        return;
                    }

                    layerDrawable.findDrawableByLayerId(android.R.id.background).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                    downloadManager.install(progressView.getContext(), appInfo);
                    break;

                // Installed: launches the app and then reports 14005; the browser result is not
                // checked.
                case 7:
                    downloadManager.launchApp(progressView.getContext(), appInfo);
                    AdEventReporter.reportClick("14005", clickConnectType, downloadType, adDataBean, adSession, analyticsMap, adSession.getReportTag(), syncLoadParams);
                    firstClick = false;
                    break;
                default:
                    break;
            }

        } catch (Throwable throwable) {
            // Any throwable from the switch is logged and swallowed, so a click never passes an
            // exception to the container.
            Logger2.logThrowable(throwable);
            if (DEBUG) {
                Logger2.logError("ProgressBarBuilder", "ProgressBarBuilder clickCallback Throwable = " + throwable);
            }
        }
    }

    /**
     * Must run before initData, which uses the progressView, layerDrawable and downloadManager set
     * here.
     */
    @Override
    protected MtbProgress createView(BuilderArgs builderArgs) {
        // The container is cast to MtbAdSingleMediaViewGroup, so any other container type fails
        // here with a ClassCastException.
        View view = builderArgs.getContainer();
        ((MtbAdSingleMediaViewGroup) view).setDownloadClickCallback(this);
        // Inflated against the container for layout parameters but not attached to it.
        progressView = (MtbProgress) LayoutInflater.from(builderArgs.getContainer().getContext()).inflate(R.layout.mtb_kit_progress_bar, builderArgs.getContainer(), false);
        // The layout's progress drawable is expected to be a LayerDrawable exposing
        // android.R.id.background and android.R.id.progress layers.
        layerDrawable = (LayerDrawable) progressView.getProgressDrawable();
        downloadManager = DownloadManager.getInstance(GlobalAdConfig.getApplication());
        return progressView;
    }

    @Override
    protected void initData(MtbProgress progress, BuilderArgs builderArgs) {
        // A fresh AppInfo per initData, so no status from a previous element survives.
        appInfo = new AppInfo();
        syncLoadParams = builderArgs.getLoadParams();
        adDataBean = builderArgs.getAdData();
        adSession = builderArgs.getKitRequest();
        elementsBean = builderArgs.getElement();

        String linkInstructions = "";
        String downloadUrl = null;
        AppInfo downloadInfo = null;


        // A failure anywhere in this block stops the remaining steps; for example a missing
        // version_code leaves downloadUrl parsed but skips the query, so downloadInfo stays null
        // and the status becomes 0.
        try {
            linkInstructions = elementsBean.link_instructions;
            linkUri = Uri.parse(linkInstructions);
            downloadUrl = linkUri.getQueryParameter("download_url");
            packageName = linkUri.getQueryParameter("package_name");
            versionCode = Integer.parseInt(linkUri.getQueryParameter("version_code"));

            if (DEBUG) {
                Logger2.log("ProgressBarBuilder", "initData linkInstructions = " + linkInstructions + " downloadUrl = " + downloadUrl + " packageName = " + packageName + " versionCode = " + versionCode);
            }

            appInfo.setUrl(downloadUrl);
            // Looks up an existing download record for this url, package and version; null means
            // no record.
            downloadInfo = downloadManager.query(progressView.getContext(), downloadUrl, packageName, versionCode, "");

            // 元素上的下载类型参数，依次取 type_v3、type_v2、type
            String downLoadType = linkUri.getQueryParameter("type_v3");
            // Example: type_v3 missing and type_v2 "x" not in SUPPORTED_TYPES, so the plain type
            // parameter is used, and that one is not checked against SUPPORTED_TYPES.
            if (TextUtils.isEmpty(downLoadType) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(downLoadType)) {
                downLoadType = linkUri.getQueryParameter("type_v2");
                if (TextUtils.isEmpty(downLoadType) || !MtbAdSingleMediaViewGroup.SUPPORTED_TYPES.contains(downLoadType)) {
                    downLoadType = linkUri.getQueryParameter("type");
                }
            }
            // A null or non-numeric type throws here and leaves downloadType at its previous
            // value.
            downloadType = Integer.parseInt(downLoadType);


        } catch (Throwable t) {
            Logger2.logThrowable(t);
            if (DEBUG) {
                Logger2.log("ProgressBarBuilder", "initData Exception args.getData().link_instructions = " + linkInstructions + " t = " + t.toString());
            }
        }

        if (DEBUG) {
            Logger2.log("ProgressBarBuilder", "initData downloadInfo = [" + downloadInfo + "] downloadUrl = " + downloadUrl);
        }

        // With no record the view starts at status 0 and falls to the default text below.
        if (downloadInfo == null) {
            appInfo.setStatus(0);
        } else {
            appInfo.setStatus(downloadInfo.getStatus());
            appInfo.setProgress(downloadInfo.getProgress());
            appInfo.setName(downloadInfo.getName());
        }

        // getQueryParameter returns null for a missing parameter; packageName is normalized so the
        // receiver's package comparison and setPackageName get a string.
        if (packageName == null) {
            packageName = "";
        }

        appInfo.setPackageName(packageName);
        appInfo.setVersionCode(versionCode);

        HashMap<String, String> extraMap = new HashMap<>();
        // Tags the download with this ad's UUID under ad_join_id.
        extraMap.put("ad_join_id", syncLoadParams.getUUId());
        appInfo.setExtraMap(extraMap);

        // 初始化背景状态， 刷新后保持下载状态
        registerReceiver2();
        // Keeps registration tied to the view: re-attaching registers again if it was dropped, and
        // detaching unregisters and removes this receiver's entry from the global map.
        progressView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!isRegistered) {
                    registerReceiver2();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregisterReceiver2();
                // Removes the map entry by value, since the id string is not kept in a field.
                GlobalAdConfig.sProgressBarDownloadReceivers.values().remove(downloadReceiver);
            }
        });
        // Restores the button from the stored status so a refreshed view shows the current
        // download state.
        switch (appInfo.getStatus()) {
            // Status 1 sets its own text and then falls through into the status 3 branch, so both
            // statuses recolor and call download again.
            case 1:
                progressView.setText(5);
            case 3:
                layerDrawable.findDrawableByLayerId(android.R.id.progress)
                        .setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                layerDrawable.findDrawableByLayerId(android.R.id.background)
                        .setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);
                downloadManager.download(progressView.getContext(), appInfo);
                break;
            // Statuses 2, 4 and 5 show the saved progress with the continue color and clear the
            // paused flag.
            case 2:
            case 4:
            case 5:
                progressView.setProgress(appInfo.getProgress());
                progressView.setText(1);
                progressView.setPaused(false);
                layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(progressView.getContext().getResources().getColor(R.color.mtb_btn_download_continue_color), PorterDuff.Mode.SRC);
                layerDrawable.findDrawableByLayerId(android.R.id.background)
                        .setColorFilter(progress.getContext().getResources().getColor(R.color.mtb_btn_download_background_color), PorterDuff.Mode.SRC);
                break;
            case 6:
                // 下载完成
                progressView.setText(3);
                layerDrawable.findDrawableByLayerId(android.R.id.background)
                        .setColorFilter(progress.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                break;
            case 7:
                // 安装完成
                progressView.setText(4);
                layerDrawable.findDrawableByLayerId(android.R.id.background)
                        .setColorFilter(progress.getContext().getResources().getColor(R.color.mtb_btn_download_install_color), PorterDuff.Mode.SRC);
                break;
            case 8:
                progressView.setText(7);
                break;
            // Covers status 0, set above when no download record exists, and any status not
            // listed.
            default:
                progressView.setText(0);
                break;
        }
    }
}
