/*
 * Shows, on the UI thread, the dialog raised when the phone number is already registered, with
 * that account's screen name and avatar. It keeps the country code, number and verification code
 * so that confirming can associate the phone instead, through BindPhoneRetryListener. Cancelling
 * sets result code 19 with an empty Intent and finishes the activity.
 */
package com.renvozo.library.account.util;

import android.content.Intent;
import android.view.View;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean;
import dialog.DialogBuilder;

final class BindPhoneFailDialogTask implements Runnable {

    final BaseAccountSdkActivity activity;
    final AccountSdkIsRegisteredBean.UserData userData;
    final String phoneCc;
    final String phone;
    final String verifyCode;

    BindPhoneFailDialogTask(BaseAccountSdkActivity activity, AccountSdkIsRegisteredBean.UserData userData, String phoneCc, String phone, String verifyCode) {
        this.activity = activity;
        this.userData = userData;
        this.phoneCc = phoneCc;
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    public void run() {
        if (PhoneBindHelper.bindPhoneFailDialog != null) {
            PhoneBindHelper.bindPhoneFailDialog.dismiss();
        }
        // Kept in PhoneBindHelper's static field because the confirm handler leaves the dialog
        // open. handleLoginResponse closes it through dismissBindPhoneFailDialog only after the
        // association succeeds.
        PhoneBindHelper.bindPhoneFailDialog = new DialogBuilder.Builder(activity)
                .setTitle(activity.getString(R.string.accountsdk_login_dialog_title))
                .setUserName(userData.getScreen_name())
                .setAvatarUrl(userData.getAvatar())
                .setContent(activity.getString(R.string.accountsdk_bindphone_fail_dialog_content))
                .setCancelText(activity.getString(R.string.accountsdk_bindphone_fail_dialog_cancel))
                .setSureText(activity.getString(R.string.accountsdk_bindphone_fail_dialog_sure))
                .setCancelable(false)
                .setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneBindHelper.bindPhoneFailDialog.dismiss();
                        // The result is set before finish so the calling activity receives it.
                        activity.setResult(19, new Intent());
                        activity.finish();
                    }
                })
                .setOnSureClickListener(new BindPhoneRetryListener(this))
                .create();
        PhoneBindHelper.bindPhoneFailDialog.show();
    }

}
