/*
 * Takes the icon grid's platform-filter result for the SMS login screen: getSelectedPlatforms
 * gives the grid the SMS and phone-password list. When the grid reports a non-empty filtered list,
 * the activity's ViewStub is inflated into passwordLoginView and its password-login link is shown
 * and pointed at PasswordLoginClickListener. enable starts true and turns false after the first
 * onPlatformsSelected call, whatever the list holds.
 */
package com.renvozo.library.account.activity.login;

import android.view.View;
import android.view.ViewStub;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.widget.AccountHighLightTextView;

import app.login.LoginIconGrid;

import java.util.List;

class PlatformCallback implements LoginIconGrid.PlatformSelector {

    private boolean enabled;

    final AccountSdkLoginSmsActivity activity;
    final ViewStub stub;
    final AccountSdkPhoneExtra extra;
    final List<AccountSdkPlatform> platforms;


    PlatformCallback(AccountSdkLoginSmsActivity activity, ViewStub stub, AccountSdkPhoneExtra extra, List<AccountSdkPlatform> selected) {
        this.activity = activity;
        this.stub = stub;
        this.extra = extra;
        this.platforms = selected;
        enabled = true;
    }

    @Override
    public void onPlatformsSelected(@Nullable List<AccountSdkPlatform> filtered) {
        enabled= false;
        if (filtered == null || filtered.isEmpty()) {
            return;
        }
        // The view is kept on the activity, so later calls reuse it and the stub is inflated only
        // once.
        if (activity.passwordLoginView == null) {
            activity.passwordLoginView = stub.inflate();
        }
        AccountHighLightTextView passwordLoginView = activity.passwordLoginView
                .findViewById(R.id.tv_with_password);
        passwordLoginView.setVisibility(View.VISIBLE);
        passwordLoginView.setOnClickListener(new PasswordLoginClickListener(this));
    }

    @Nullable
    @Override
    public List<AccountSdkPlatform> getSelectedPlatforms() {
        return platforms;
    }

    @Override
    public boolean enable() {
        return enabled;
    }
}
