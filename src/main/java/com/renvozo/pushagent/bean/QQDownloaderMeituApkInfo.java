/*
 * Decides whether an app update can be handed to an external downloader package, named by
 * QQ_DOWNLOADER_PACKAGE_NAME, as a differential download, and launches it.
 * tryDiffDownloadApkAndInstall is the entry point: it runs canDiffDownloadApkAndInstall, then
 * starts the intent at once or, off Wi-Fi, asks the user first. The latest known version is shared
 * through a static field backed by the KEY_APK_VERSION preference, so setLatestAppVersion must
 * have stored the target before any check can pass.
 */
package com.renvozo.pushagent.bean;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import toast.ToastUtil;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import app.system.android.AppUtils;
import app.util3.AppTools;
import app.prefs.PreferenceUtils;
import utils.NetworkUtils;

public class QQDownloaderMeituApkInfo extends BaseBean {
    private static final String TAG = "QQDownloaderMeituApkInfo";

    /**
     * 应用宝包名
     */
    public static final String QQ_DOWNLOADER_PACKAGE_NAME = "com.tencent.android.qqdownloader";

    /**
     * 应用宝版本更新字段
     */
    public static final String KEY_APK_VERSION = "wechat_channel_lastest_version";

    /**
     * 应用宝差量更新的 via 参数
     */
    private static final String QQ_DOWNLOADER_DIFF_UPDATE_VIA = "ANDROIDYYB.UPDATE.MEITUXX";

    /**
     * 使用 -1 作为无效值
     */
    private static int sLatestAppVersion = -1;

    /**
     * 是否可以使用差量下载，并安装
     */
    public static boolean canDiffDownloadApkAndInstall(final int targetVersion) {
        // 判断是否为QQ渠道包，非QQ渠道包不可以使用差量更新
        if (!AppConfig.isQQChannel()) {
            // The checks run in order and stop at the first failure; the toasts appear only when
            // AppConfig.isNotRestricted() holds, otherwise failures are silent.
            if (AppConfig.isNotRestricted()) {
                ToastUtil.showShortToast("非应用宝渠道包");
            }
            return false;
        }

        // 判断系统是否已安装差量更新所需的应用服务
        if (!AppUtils.isPackageInstalled(QQ_DOWNLOADER_PACKAGE_NAME)) {
            if (AppConfig.isNotRestricted()) {
                ToastUtil.showShortToast("未安装应用宝服务");
            }
            return false;
        }

        // 判断 本地版本是否低于目标版本，而要下载的新版本是否 与目标版本一致
        final int localVersion = AppTools.getAppVersionCode(BaseApplication.getApplication());
        // Installed 900, latest 910, target 910 gives true; target 911, or installed 910, falls
        // through to the mismatch toast and false.
        if (getLatestAppVersion() == targetVersion && localVersion < targetVersion) {
            return true;
        }

        if (AppConfig.isNotRestricted()) {
            ToastUtil.showShortToast("应用宝服务最新版: " + getLatestAppVersion() + " 与目标版本: " + targetVersion + " 不匹配");
        }
        return false;
    }

    /**
     * 差量更新，下载并安装 apk
     */
    private static void diffDownloadApkAndInstallImpl(Context context) {
        // 调起应用宝进行差量更新
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The versioncode sent is the installed version, not the target; the package name is fixed
        // here.
        intent.setData(Uri.parse(
                "tmast://download?pname="
                        + "com.mt.mtxx.mtxx"
                        + "&versioncode=" + AppTools.getAppVersionCode(BaseApplication.getApplication())
                        + "&via=" + QQ_DOWNLOADER_DIFF_UPDATE_VIA
                        + "&oplist=1;2"
        ));
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ToastUtil.showShortToast("启动省流量更新服务");
        context.startActivity(intent);
    }

    public static int getLatestAppVersion() {
        // Only a positive cached value short-circuits; otherwise the preference is read with the
        // cached value as default, and the result is not cached, so each call reads preferences
        // until setLatestAppVersion runs.
        if (sLatestAppVersion > 0) {
            return sLatestAppVersion;
        }

        return PreferenceUtils.getIntWithDefault(
                BaseApplication.getApplication(), KEY_APK_VERSION, sLatestAppVersion
        );
    }

    public static void setLatestAppVersion(int latestAppVersion) {
        // Updates the in-memory copy and persists it, so the value outlives the process.
        sLatestAppVersion = latestAppVersion;
        PreferenceUtils.putInt(BaseApplication.getApplication(), KEY_APK_VERSION, sLatestAppVersion);
    }

    public static boolean tryDiffDownloadApkAndInstall(final Context context, int targetVersion, boolean hintWhenNonWifi) {
        if (!canDiffDownloadApkAndInstall(targetVersion)) {
            return false;
        }

        if (!hintWhenNonWifi) {
            // 不需要位于 非wifi 环境下弹窗提示
            diffDownloadApkAndInstallImpl(context);
        } else {
            // Off Wi-Fi with no network at all, shows the network error toast and returns false;
            // on another connection, asks first.
            if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication())) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    return false;
                }

                // 在下载非wifi环境下显示弹窗
                new Handler(context.getMainLooper()).post(
                        () -> AppTools.showTwoButtonDialog(
                                context,
                                context.getString(R.string.network_alert),
                                context.getString(R.string.non_wifi_alert),
                                context.getString(R.string.continue_download),
                                (dialog, which) -> {
                                    // Reached only from the continue button, while cancel just
                                    // dismisses; the dialog is posted to the context's main looper
                                    // so it is built on the UI thread whichever thread called
                                    // this.
                                    diffDownloadApkAndInstallImpl(context);
                                    dialog.dismiss();
                                },
                                context.getString(R.string.meitu_cancel),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                }
                        )
                );
            } else {
                diffDownloadApkAndInstallImpl(context);
            }
        }
        // True means the download started or a confirmation dialog was queued.
        return true;
    }
}
