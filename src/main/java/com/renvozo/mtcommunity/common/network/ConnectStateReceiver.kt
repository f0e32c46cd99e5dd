/*
 * Tracks whether mobile data and Wi-Fi are each connected, and posts a ToggleState event when
 * either one changes. initConnectStateReceiver seeds the two shared flags from NetworkUtils.
 * onReceive then compares each new reading with those flags, updates them and posts only when
 * something differs. The flags live in the companion object, so every receiver instance reads and
 * writes the same state. If init has not run, the first comparison starts from false for both.
 */
package com.renvozo.mtcommunity.common.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.routingannotation.ExportedMethod
import app.util4.ToggleState
import events.EventDispatcher
import com.renvozo.debug.Logger
import utils.NetworkUtils

class ConnectStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION || intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            // A missing NetworkInfo counts as disconnected, so a device with no mobile radio
            // always reads false here.
            val isMobileConnect = netInfoMobile?.isConnected ?: false
            var hasChange = false
            // Only a flip against the stored flag counts as a change, so repeated broadcasts with
            // the same state post nothing.
            if (isMobileConnect != mobileConnected) {
                mobileConnected = isMobileConnect
                hasChange = true
            }

            val netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val isWifiConnect = netInfoWifi?.isConnected ?: false
            var hasChangeWifi = false
            if (isWifiConnect != wifiConnected) {
                wifiConnected = isWifiConnect
                hasChangeWifi = true
            }

            Logger.log(
                logTag,
                "mobile=$isMobileConnect wifi=$isWifiConnect hasChanged=$hasChange"
            )

            // The event carries both current states plus which of them changed; for example, if
            // Wi-Fi drops while mobile stays up, it is ToggleState(true, false, false, true).
            if (hasChange || hasChangeWifi) {
                EventDispatcher.getInstance()
                    .post(ToggleState(isMobileConnect, hasChange, isWifiConnect, hasChangeWifi))
            }
        }
    }

    companion object {

        private val logTag = ConnectStateReceiver::class.java.name

        // Mark true if Network is in connecting status
        var mobileConnected: Boolean = false
            private set

        var wifiConnected: Boolean = false
            private set

        @ExportedMethod
        @JvmStatic
        fun initConnectStateReceiver() {

            wifiConnected = NetworkUtils.isWifiConnected(BaseApplication.getApplication())
            val isNetworkConnected = NetworkUtils.isNetworkConnected(BaseApplication.getApplication())
            // While Wi-Fi is connected, mobile is recorded as false, so a generic "network
            // connected" reading is credited to mobile only when Wi-Fi is off.
            mobileConnected =
                if (wifiConnected) false else isNetworkConnected

        }
    }
}
