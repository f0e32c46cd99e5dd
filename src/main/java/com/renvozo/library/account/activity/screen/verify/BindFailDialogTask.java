/*
 * Builds and shows the bind-failure dialog on the UI thread when the is-registered check reports
 * that the phone already has an account. The task captures the activity, that account's user data,
 * the bind mode, phone, country code and verify code, and both button listeners read them back
 * through it. The dialog lives in the manager's bindFailDialog field, so dismissBindFailDialog can
 * close it later, including after a successful retry. Sure retries association without
 * allow_update; cancel goes to the bind-phone screen.
 */
package com.renvozo.library.account.activity.screen.verify;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean;
import com.renvozo.library.account.common.enums.BindUIMode;

import dialog.DialogBuilder;

class BindFailDialogTask implements Runnable {
    final PhoneVerifyManager presenter;
    final BaseAccountSdkActivity activity;
    final AccountSdkIsRegisteredBean.UserData userData;
    final BindUIMode bindUIMode;
    final String countryCode;
    final String phone;
    final String verifyCode;

    BindFailDialogTask(PhoneVerifyManager manager, BaseAccountSdkActivity activity, AccountSdkIsRegisteredBean.UserData userData, BindUIMode bindUIMode, String phoneCc, String phone, String verifyCode) {
        this.presenter = manager;
        this.activity = activity;
        this.userData = userData;
        this.bindUIMode = bindUIMode;
        this.countryCode = phoneCc;
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    public void run() {
        // The earlier dialog is dismissed before the field is replaced, so a repeated check does
        // not leave an unreachable dialog showing.
        if (presenter.bindFailDialog != null) {
            presenter.bindFailDialog.dismiss();
        }
        presenter.bindFailDialog = new DialogBuilder.Builder(activity).setTitle(activity.getString(R.string.accountsdk_login_dialog_title))
                .setScreenName(userData.getScreen_name())
                .setAvatar(userData.getAvatar())
                .setContent(activity.getString(R.string.accountsdk_bindphone_fail_dialog_content))
                .setCancelText(activity.getString(R.string.accountsdk_bindphone_fail_dialog_cancel))
                .setSureText(activity.getString(R.string.accountsdk_bindphone_fail_dialog_sure))
                .setCancelable(false)
                .setCancelClickListener(new BindFailBindPhoneListener(this))
                .setSureClickListener(new BindFailRetryListener(this))
                .create();
        presenter.bindFailDialog.show();
    }
}
