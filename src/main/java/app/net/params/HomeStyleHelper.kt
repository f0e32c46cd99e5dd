/*
 * Works out a country code for picking the home style. getRegionOrIpCode asks getRegionCode first
 * and falls back to AppConfig's first-IP nation code only when that result is null or empty.
 * getRegionCode uses the app's configured country only while the config override flag is on;
 * otherwise it reads the SIM country. The SIM lookup drops to the device locale when no
 * TelephonyManager is available or reading it throws. The object keeps no state, so its calls can
 * come in any order.
 */
package app.net.params

import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.util3.AppTools
import com.renvozo.common.AppConfigDialog
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pug.core.PugLog
import prefs.PrefsHelper
import java.util.Locale

object HomeStyleHelper {
    private const val TAG = "HomeStyleHelper"

    /**
     * try get region, if empty, using first ip check.
     */
    fun getRegionOrIpCode(): String? {
        var code = getRegionCode()
        PugLog.logDefaultFormat(TAG, "getRegionThenFirstIpNationCode region=%s", code)
        // A SIM with no country ISO gives an empty string, which also sends the lookup to the IP
        // code.
        if (TextUtils.isEmpty(code)) {
            code = AppConfig.getFirstIpNationCode()
            if (code != null) {
                PugLog.logDefaultFormat(TAG, "getRegionThenFirstIpNationCode ip region=%s", code)
            }
        }
        return code
    }

    /**
     * get home style region code
     * priority: local config, sim country
     */
    fun getRegionCode(): String? {
        var regionCode: String? = AppTools.getAppCountryCode()
        // A non-null app country code is still discarded when the override flag is off, so the SIM
        // or locale value is used instead.
        if (AppConfigDialog.configOverrideEnabled && regionCode != null) {
            PugLog.printLevel1Format(TAG, "config code=$regionCode")
        } else {
            regionCode = getSimRegion()
            PugLog.printLevel1Format(TAG, "sim card code=$regionCode")
        }

        return regionCode
    }

    private fun getLocaleRegion(): String {
        val locale: Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, the first entry of the user's locale list is used rather
            // than the default locale.
            locale = LocaleList.getDefault().get(0)
        } else {
            locale = Locale.getDefault()
        }
        val country = locale.country
        PugLog.logDefaultFormat(TAG, "getRegionByLocale country=%s", country)
        return country
    }

    private fun getSimRegion(): String {
        val telephonyManager = BaseApplication.getApplication().getSystemService(
            Context.TELEPHONY_SERVICE
        ) as? TelephonyManager
        return if (telephonyManager != null) {
            try {
                val simCountryIso = telephonyManager.simCountryIso
                // Uppercasing turns an ISO value such as "us" into "US", the same case
                // Locale.country gives.
                val result = simCountryIso.toUpperCase()
                PugLog.logDefaultFormat(TAG, "getRegionBySim simCountryIso=%s", result)
                result
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure while reading the SIM falls back to the locale country.
                getLocaleRegion()
            }
        } else {
            getLocaleRegion()
        }
    }

    fun getSavedHomeStyle(): Int {
        return PrefsHelper.getInt(TAG, "key_for_current_home_style")
    }

}
