/*
 * Reads app-download details out of ad data and acts on them. parseDownloadAndPackage looks for
 * download_url and package_name query parameters across up to four ad links in a fixed order.
 * installOrLaunch uses the cached AppInfo status from AppInfoCache to start an install or open an
 * installed app. prefetchImmersiveAds scans feed items for immersive ad ids and asks MTImmersiveAD
 * to prefetch each one.
 */
package app.ads.download

import android.app.Application
import android.net.Uri
import android.text.TextUtils
import androidx.core.util.Pair
import app.system.android.AppUtils
import com.renvozo.immersive.ad.MTImmersiveAD
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.common.bean.AdsBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcpdownload.DownloadManager

/**
 * 广告下载工具类
 */
object AdDownloadHelper {
    private const val VAR_DOWNLOAD_URL = "download_url"
    private const val VAR_PACKAGE_NAME = "package_name"

    /**
     * Only URLs containing type_v3=9 qualify. The URL is split on &, and the text after
     * immersive_id= in the first piece containing that key is returned, so
     * a=1&type_v3=9&immersive_id=55 gives 55. If that piece ends right after the key, the result
     * is empty, and prefetchImmersiveAds skips it.
     */
    private fun extractImmersiveId(url: String): String? {
        if (TextUtils.isEmpty(url)) return null
        return if (url.contains("type_v3=9")) {
            val params = url.split("&".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
            for (param in params) {
                if (param.contains("immersive_id=")) {
                    return param.substringAfter("immersive_id=")
                }
            }
            null
        } else null
    }

    /**
     * 从URL中提取出下载链接和包名
     *
     * @return Pair<downloadUrl, packageName>，如果没有则为null
     */
    fun parseDownloadAndPackage(adsBean: AdsBean?): Pair<String?, String?>? {
        // Only a null bean returns null. Otherwise a Pair always comes back, with both members
        // null when no link carries download_url.
        if (adsBean == null) {
            return null
        }
        var downloadUrl: String? = null
        var packageName: String? = null

        // Links are tried in order: cover, description, icon, then jump button. Each later link is
        // read only while downloadUrl is still null, so a link with package_name but no
        // download_url has its package name replaced by the next link's value.
        if (adsBean.cover_link != null && !TextUtils.isEmpty(adsBean.cover_link.sdk_url)) {
            try {
                val uri = Uri.parse(adsBean.cover_link.sdk_url)
                downloadUrl = uri.getQueryParameter(VAR_DOWNLOAD_URL)
                packageName = uri.getQueryParameter(VAR_PACKAGE_NAME)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (downloadUrl == null && adsBean.ad_desc != null && !TextUtils.isEmpty(adsBean.ad_desc.desc_link)) {
            try {
                val uri = Uri.parse(adsBean.ad_desc.desc_link)
                downloadUrl = uri.getQueryParameter(VAR_DOWNLOAD_URL)
                packageName = uri.getQueryParameter(VAR_PACKAGE_NAME)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (downloadUrl == null && adsBean.ad_icon != null && !TextUtils.isEmpty(adsBean.ad_icon.icon_link)) {
            try {
                val uri = Uri.parse(adsBean.ad_icon.icon_link)
                downloadUrl = uri.getQueryParameter(VAR_DOWNLOAD_URL)
                packageName = uri.getQueryParameter(VAR_PACKAGE_NAME)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (downloadUrl == null && adsBean.ad_tz_button != null && !TextUtils.isEmpty(adsBean.ad_tz_button.ad_tz_link)) {
            try {
                val uri = Uri.parse(adsBean.ad_tz_button.ad_tz_link)
                downloadUrl = uri.getQueryParameter(VAR_DOWNLOAD_URL)
                packageName = uri.getQueryParameter(VAR_PACKAGE_NAME)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return Pair(downloadUrl, packageName)
    }

    /**
     * 根据APP的下载状态进行安装或者直接打开的操作
     *
     * @param packageName APP的包名
     */
    fun installOrLaunch(packageName: String): Boolean {
        // Returns true only when an action was started. Status 6 installs from the cached url, and
        // status 7 launches the app if the package is on the device. An empty name, a missing
        // cache entry or any other status returns false.
        if (!TextUtils.isEmpty(packageName)) {
            val appInfo = AppInfoCache.getAppInfo(packageName)
            if (appInfo != null) {
                if (appInfo.status == 6) { // 安装
                    val application = BaseApplication.getApplication()
                    DownloadManager.getInstance(application)
                        .install(application, appInfo.url, appInfo.packageName, appInfo.versionCode)
                    return true
                } else if (appInfo.status == 7) {
                    if (AppUtils.isPackageInstalled(packageName)) {
                        val application = BaseApplication.getApplication()
                        DownloadManager.getInstance(application)
                            .launchApp(application, appInfo.url, appInfo.packageName, appInfo.versionCode)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * 原生沉浸式广告预拉取
     */
    fun prefetchImmersiveAds(list: List<HotBean>?) {
        if (list == null) {
            return
        }
        for (bean in list) {
            // Only items with item_type 4 and a cover link are checked. A null sdk_url skips the
            // item through continue in the elvis expression.
            if (bean.item_type == 4 && bean.adsBean != null) {
                if (bean.adsBean.cover_link == null) {
                    continue
                }
                val sdkUrl: String = bean.adsBean.cover_link.sdk_url ?: continue
                val immersiveId = extractImmersiveId(sdkUrl)
                if (!TextUtils.isEmpty(immersiveId)) {
                    // The !! is reached only after isEmpty has ruled out null.
                    MTImmersiveAD.prefetchImmersiveAdData(immersiveId!!)
                }
            }
        }
    }
}
