package com.renvozo.library.abtesting.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import abtest.ABTestingManager;
import app.abtesting.ABTestingBroadcast;

/**
 * Answers the in-process AB-testing broadcasts: one asks for the current codes (sent back as
 * ACTION_ABTESTING_INFO), the other asks for fresh codes from the server.
 */
public class ABTestingBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if ("com.renvozo.library.abtesting.ACTION_GET_ABTESTING_CODE".equals(action)) {
            ABTestingBroadcast.sendCurrentABTestingCode(context);
        } else if ("com.renvozo.library.abtesting.ACTION_REQUEST_ABTESTING_CODE".equals(action)) {
            ABTestingManager.requestABTestingCode(context, false);
        }
    }
}
