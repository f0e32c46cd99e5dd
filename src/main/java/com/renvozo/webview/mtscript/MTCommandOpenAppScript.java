/*
 * Handles the openapp request by downloading the app, opening a scheme URI or launching the
 * installed package, depending on whether the target package is installed and new enough. A needed
 * download takes priority over the scheme, and the scheme over a plain launch. Downloads need
 * write-storage permission, which is requested through the web view's listener when missing.
 * Whether an APK URL is downloaded or sent to the app market depends on the web view setting read
 * at construction, and the download helper chosen depends on the static sDownloadApkHelperEnable
 * flag.
 */
package com.renvozo.webview.mtscript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadApkHelper;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import app.system.android.AppUtils;

/**
 * 通用JS交互-打开应用ScriptHandler
 */
public class MTCommandOpenAppScript extends MTScript {
    public static final String MT_SCRIPT = "openapp";

    /**
     * package : openapp 下载的包名
     * url : openapp 下载的apk地址
     * version :openapp 下载apk的版本号
     * md5：openapp 下载的apk包的md5
     */
    public static class Model implements UnProguard {
        @SerializedName("package")
        public String packageName;

        public String scheme;
        public String url;
        public int version;
        public String push_title;
        public String push_installed;
        public String push_not_installed;
        public String md5;
    }

    /**
     * 为 true 时 apk 始终用 DownloadApkHelper 下载
     */
    public static boolean sDownloadApkHelperEnable;
    /**
     * 为 false 时 apk 地址不下载，改为跳转应用市场
     */
    private boolean mCanDownloadApk = true;

    public MTCommandOpenAppScript(final Activity activity,
                                  final CommonWebView webView, final Uri url) {
        super(activity, webView, url);
        if (webView != null) {
            // Read once here; a null web view keeps the default true.
            mCanDownloadApk = webView.isCanDownloadApk();
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(final Model model) {
                MTCommandOpenAppScript.this.execute(model);
            }
        });

        return true;
    }

    protected boolean execute(final Model model) {
        final String packageName = model.packageName;
        String scheme = model.scheme;

        final Activity activity = getActivity();
        final CommonWebView webView = getWebView();
        if (webView == null) {
            return false;
        }

        // Example: a package installed at version code 5, with model.version 6, takes this branch;
        // version 0 never forces a download for an installed app.
        if (isNeedDownloadApk(model)) {
            final MTCommandScriptListener commandScriptListener = webView.getMTCommandScriptListener();
            if (Utils.checkPermissionLowerThanP(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                download(activity, webView, model);
            } else {
                commandScriptListener.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        grantResults -> download(activity, webView, model));
            }
            // Returns before any permission result arrives, so the scheme and launch steps are
            // never tried on the download path.
            return true;
        }

        if (activity != null && !TextUtils.isEmpty(scheme)) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(scheme));
                // The listener may take the intent itself; the activity starts it only when there
                // is no listener or the listener returns false.
                if (mCommandScriptListener == null || !mCommandScriptListener.onOpenActivity(activity, intent)) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        if (!TextUtils.isEmpty(packageName)) {
            // An uninstalled package has already taken the download branch, so this check normally
            // passes here.
            boolean installedOfficialApp = AppUtils.isPackageInstalled(packageName);
            if (installedOfficialApp) {
                AppUtils.launchApp(activity, packageName);
            }
        }

        return true;
    }

    protected void loadUrl(CommonWebView webView, String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void download(final Context context, CommonWebView webView, Model model) {
        String url = model.url;
        if (!TextUtils.isEmpty(url)) {
            boolean isApkFile = Utils.isApkFile(url);

            if (isApkFile) {
                if (mCanDownloadApk) {
                    // The plain DownloadHelper is used only when no md5 is given and the static
                    // flag is off; otherwise DownloadApkHelper runs with the md5.
                    if (TextUtils.isEmpty(model.md5) && !sDownloadApkHelperEnable) {
                        DownloadHelper.downloadApk(url);
                    } else {
                        DownloadApkHelper.downloadApk(context, url, true, true, model.md5);
                    }
                } else {
                    Utils.startAppMarket(context, model.packageName);
                }
            } else {
                // A URL that is not an APK is loaded in the web view instead of downloaded.
                loadUrl(webView, url);
            }
        } else {
            // With no URL at all, the app market page for the package is opened.
            Utils.startAppMarket(context, model.packageName);
        }
    }

    /**
     * 是否需要下载Apk
     */
    private boolean isNeedDownloadApk(Model model) {
        if (TextUtils.isEmpty(model.packageName)) {
            return false;
        }

        if (!AppUtils.isPackageInstalled(model.packageName)) {
            return true;
        }

        // An installed app needs a download only when a positive required version is higher than
        // the installed version code.
        return model.version > 0 && Utils.getAppVersionCode(model.packageName) < model.version;
    }
}
