package com.renvozo.library.abtesting.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import abtest.ABTestingManager;

/** When the network changes, asks for AB-testing codes if the device is connected. */
public class ABTestingNetworkBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ABTestingManager.requestIfConnected(context);
        }
    }
}
