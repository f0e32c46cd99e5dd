/*
 * Reacts to a broadcast by checking the login state. When logged in it only writes a log line;
 * when not, it calls AccountSdkFacade.getSessionCallback and then logs. Both log lines are written
 * only when the debug level is not NONE.
 */
package com.renvozo.library.account.webauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.library.account.util.AccountSdkLog;

import java.util.concurrent.atomic.AtomicBoolean;

import account.eventbus.AccountSdkFacade;

public class AccountSdkTokenBroadcastReceiver extends BroadcastReceiver {

    private static final AtomicBoolean isRegistered = new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AccountSdkFacade.isLoggedIn()) {

            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.error("----- AccountSdkTokenBroadcastReceiver onReceive() isValid ! ");
            }
        } else {
            AccountSdkFacade.getSessionCallback();

            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.error("----- AccountSdkTokenBroadcastReceiver onReceive() listener is null ");
            }
        }
    }
}
