/*
 * Acts as the platform selector that AccountSdkLoginActivity passes to LoginIconGrid: it supplies
 * the platform list, says whether it is enabled, and reveals an SMS login entry when platforms are
 * selected. enabled starts true and becomes false on the first onPlatformsSelected call, even when
 * the list is null or empty, in which case nothing is shown. Otherwise the stub is inflated once,
 * its text is set and shown, and a click opens SMS login with the stored phoneExtra.
 */
package com.renvozo.library.account.activity.login;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;

import app.login.LoginIconGrid;

import java.util.List;

class SmsEntryCallback implements LoginIconGrid.PlatformSelector {

    final AccountSdkLoginActivity activity;
    final ViewStub stub;
    final AccountSdkPhoneExtra phoneExtra;
    final List platforms;
    private boolean enabled;

    SmsEntryCallback(AccountSdkLoginActivity activity, ViewStub stub,
                     AccountSdkPhoneExtra phoneExtra, List platforms) {
        this.activity = activity;
        this.stub = stub;
        this.phoneExtra = phoneExtra;
        this.platforms = platforms;
        this.enabled = true;
    }

    @Override
    public void onPlatformsSelected(@Nullable List<AccountSdkPlatform> platformList) {
        // Cleared before the empty check, so enable returns false after any call, including one
        // that shows nothing.
        this.enabled = false;
        if (platformList == null || platformList.isEmpty()) {
            return;
        }
        // The inflated view is kept on the activity and reused, because a ViewStub can be inflated
        // only once.
        if (activity.smsEntryView == null) {
            activity.smsEntryView = stub.inflate();
        }
        ((TextView) activity.smsEntryView.findViewById(R.id.tv_with_sms)).setText(R.string.accountsdk_login_quick_dialog_sure_zh);
        activity.smsEntryView.findViewById(R.id.tv_with_sms).setVisibility(View.VISIBLE);
        activity.smsEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SMS screen is started with the activity as context and the phoneExtra given
                // to the constructor.
                AccountSdkLoginSmsActivity.launchSmsLogin(activity, phoneExtra);
            }
        });
    }

    @Nullable
    @Override
    public List<AccountSdkPlatform> getSelectedPlatforms() {
        return this.platforms;
    }

    @Override
    public boolean enable() {
        return this.enabled;
    }

}
