/*
 * Holds download info and report info per package name in two nullable maps. While a map is null,
 * reads return null and writes are dropped.
 */
package app.ads.download

import com.renvozo.business.ads.core.bean.AllReportInfoBean
import com.renvozo.mtcpdownload.entity.AppInfo

object AppInfoCache {

    private var appInfoCache: LinkedHashMap<String, AppInfo>? = null
    private var reportInfoCache: HashMap<String, AllReportInfoBean>? = null

    @JvmStatic
    fun getAppInfo(packageName: String): AppInfo? {
        return appInfoCache?.get(packageName)
    }

    /**
     * 缓存应用的上报信息
     *
     * @param packageName
     * @param reportInfo
     */
    fun cacheReportInfo(packageName: String, reportInfo: AllReportInfoBean) {
        reportInfoCache?.put(packageName, reportInfo)
    }
}
