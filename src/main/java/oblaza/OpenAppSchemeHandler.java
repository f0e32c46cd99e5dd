package oblaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.Utils;
import com.renvozo.mtxx.global.config.AppConfig;

import app.system.android.AppUtils;
import app.util3.AppTools;
import logging.Logger2;

/**
 * 唤醒某个app
 */
public class OpenAppSchemeHandler implements SchemeHandler {

    @Override
    public boolean handle(Activity activity, CommonWebView webView, Uri uri) {
        if (uri == null) {
            return false;
        }

        //  打开某个app的协议
        if ("mtcommand".equalsIgnoreCase(uri.getScheme()) &&
                "openapp".equalsIgnoreCase(uri.getHost())) {
            //  包名
            String packageName = uri.getQueryParameter("package");
            //  下载地址
            String downloadUrl = uri.getQueryParameter("url");
            //  打开scheme
            String openScheme = uri.getQueryParameter("scheme");
            //  版本号
            int versionCode = 0;
            // A missing or non-numeric version leaves versionCode at 0, so any installed copy
            // counts as new enough; Integer.valueOf(null) also throws NumberFormatException.
            try {
                versionCode = Integer.valueOf(uri.getQueryParameter("version"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Logger2.d("cannot convert string to int!");
            }

            //  版本过低
            boolean isVersionTooLow = !TextUtils.isEmpty(packageName) &&
                    (!AppUtils.isPackageInstalled(packageName) ||
                            AppTools.getPackageVersionCode(BaseApplication.getApplication(), packageName) < versionCode);

            // Example: version=50 with the package installed at 40, or not installed at all, takes
            // this branch; installed at 60 goes to the open branch.
            if (!TextUtils.isEmpty(packageName) && isVersionTooLow) {
                // 未安装或者版本过低
                if (!TextUtils.isEmpty(downloadUrl)) {
                    if (Utils.isApkFile(downloadUrl)) {
                        //  下载apk类型
                        if (webView != null ? webView.isCanDownloadApk() : !AppConfig.isAppMarketPreferred()) {
                            DownloadHelper.downloadApk(downloadUrl);
                        } else {
                            // 打开Android应用商店
                            Utils.startAppMarket(activity == null ? BaseApplication.getApplication() : activity, packageName);
                        }
                    } else {
                        //  如果不是下载apk类型，则认为是一个可打开的网页，则在当前webView进行跳转
                        if (webView != null) {
                            webView.loadUrl(downloadUrl);
                        } else {
                            //  如果原webView==null，直接打开这个链接
                            Context context = activity == null ? BaseApplication.getApplication() : activity;
                            Intent intent = new Intent(context, WebviewH5Activity.class);
                            // Starting an activity from the application context needs
                            // FLAG_ACTIVITY_NEW_TASK, so the flag is added only when no Activity
                            // is available.
                            if (activity == null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            intent.putExtra("tag_key_should_show_top_menu", true);
                            intent.putExtra("EXTRA_ONLINE_HTML_FILE", downloadUrl);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // 打开Android应用商店
                    Utils.startAppMarket(activity == null ? BaseApplication.getApplication() : activity, packageName);
                }
                // Returns true in every install-or-upgrade path, whatever was shown.
                return true;
            }
            // 有目标app
            else {
                // 安装成功，版本没有过低
                if (activity != null && !TextUtils.isEmpty(openScheme)) {
                    //  尝试打开scheme
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(openScheme));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failure to open the scheme is only logged, and the URI still counts as
                    // handled.
                    return true;
                }
                //  如果没有提供scheme，则采用系统打开app的方法
                else if (!TextUtils.isEmpty(packageName) && AppUtils.isPackageInstalled(packageName)) {
                    // Launch by package name, the fallback when there is no Activity or no scheme.
                    AppUtils.launchApp(activity, packageName);
                    return true;
                }
            }
        }
        // Reached for other URIs, or when the app is new enough but neither a usable scheme nor an
        // installed package is given.
        return false;
    }
}
