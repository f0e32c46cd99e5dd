/*
 * Reports whether the device has a usable network, or a Wi-Fi one, using the active NetworkInfo
 * from a ConnectivityManager that is looked up once and kept in a static field.
 */
package com.renvozo.community.album.base.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager

/**
 * 网络连接状态的辅助类
 */
@SuppressLint("StaticFieldLeak")
object NetworkUtil {
    private var connectivityManager: ConnectivityManager? = null

    /**
     * The first caller's context supplies the manager; once it is cached, later contexts are
     * ignored.
     */
    private fun getConnectivityManager(applicationContext: Context): ConnectivityManager {
        var manager = connectivityManager
        if (manager == null) {
            manager =
                applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager = manager
        }

        return manager
    }

    /**
     * 当前网络是否可用
     *
     * @return true为可用
     */
    fun isNetworkConnected(applicationContext: Context): Boolean {
        val cm = getConnectivityManager(applicationContext)
        val netInfo = cm.activeNetworkInfo
        // With no active network, netInfo is null and the result is false; otherwise the network
        // must be both connected and available.
        return netInfo != null && netInfo.isConnected && netInfo.isAvailable
    }

    /**
     * 是否是wifi网络
     *
     * @return true为wifi网络
     */
    fun isWifiConnected(applicationContext: Context): Boolean {
        val cm = getConnectivityManager(applicationContext)
        val netInfo = cm.activeNetworkInfo
        return netInfo != null
                && netInfo.isConnected && netInfo.isAvailable
                && netInfo.type == ConnectivityManager.TYPE_WIFI
    }
}
