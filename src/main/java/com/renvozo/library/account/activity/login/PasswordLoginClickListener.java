/*
 * Opens the phone login screen from the password-login link that PlatformCallback shows, reporting
 * a click event first and reusing the callback's activity and phone extra.
 */
package com.renvozo.library.account.activity.login;

import android.view.View;

import com.renvozo.library.account.common.enums.SceneType;

import account.api.StatisticsReporter;

class PasswordLoginClickListener implements View.OnClickListener {

    final PlatformCallback callback;

    PasswordLoginClickListener(PlatformCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        StatisticsReporter.reportEventWithValue(SceneType.FULL_SCREEN,
                "2", "2", "C2A2L12", "page=login");
        AccountSdkLoginPhoneActivity.start(callback.activity, callback.extra);
    }

}
