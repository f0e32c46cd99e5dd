/*
 * Posts a NetworkChangedEvent on the default EventBus only when the Wi-Fi state differs from the
 * last state seen. The event carries the new Wi-Fi state and whether any network is connected.
 * Calling updateConnectionState before registering sets the baseline; without it, the first
 * broadcast compares against false.
 */
package com.renvozo.community.album.base.preview.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvozo.community.album.base.util.NetworkUtil
import org.greenrobot.eventbus.EventBus
import network.NetworkChangedEvent

/**
 * @description 网络变化广播
 */
class NetworkChangedReceiver : BroadcastReceiver() {

    private var connected = false

    fun updateConnectionState(applicationContext: Context) {
        connected = NetworkUtil.isWifiConnected(applicationContext)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val nowConnected = NetworkUtil.isWifiConnected(context.applicationContext)
        if(nowConnected != connected) {
            EventBus.getDefault()
                .post(NetworkChangedEvent(nowConnected, NetworkUtil.isNetworkConnected(context.applicationContext)))
        }
        connected = nowConnected
    }
}
