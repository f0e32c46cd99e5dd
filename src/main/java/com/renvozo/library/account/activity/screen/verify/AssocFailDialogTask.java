/*
 * Builds and shows the association-failure dialog on the UI thread after PhoneVerifyManager gets
 * meta code 40801 from the association request. The task carries the activity, bind mode, phone,
 * country code and verify code, and both button listeners read them back through it. The dialog is
 * stored in the manager's assocFailDialog field, and each listener dismisses it from there before
 * acting. Sure retries with allow_update; cancel moves to the bind-phone screen.
 */
package com.renvozo.library.account.activity.screen.verify;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.common.enums.BindUIMode;

import dialog.DialogBuilder;

class AssocFailDialogTask implements Runnable {
    final BaseAccountSdkActivity activity;
    final BindUIMode bindUIMode;
    final String countryCode;
    final String phone;
    final String verifyCode;
    final PhoneVerifyManager phoneVerifyManager;

    AssocFailDialogTask(PhoneVerifyManager manager, BaseAccountSdkActivity activity, BindUIMode bindUIMode, String phoneCc, String phone, String verifyCode) {
        this.phoneVerifyManager = manager;
        this.activity = activity;
        this.bindUIMode = bindUIMode;
        this.countryCode = phoneCc;
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    public void run() {
        // Rebuilt on each show so its listeners hold this task. Any earlier one is dismissed first,
        // so it never stacks duplicate dialogs.
        if (phoneVerifyManager.assocFailDialog != null) {
            phoneVerifyManager.assocFailDialog.dismiss();
        }
        // Screen name and avatar are empty, unlike the bind-failure dialog, because no user data
        // reaches this task.
        phoneVerifyManager.assocFailDialog = new DialogBuilder.Builder(activity).setTitle(activity.getString(R.string.accountsdk_login_dialog_title))
                .setScreenName("")
                .setAvatar("")
                .setContent(activity.getString(R.string.accountsdk_assoc_fail_dialog_content))
                .setCancelText(activity.getString(R.string.accountsdk_cancel))
                .setSureText(activity.getString(R.string.accountsdk_assoc_fail_dialog_sure))
                .setCancelable(false)
                .setCancelClickListener(new AssocFailBindPhoneListener(this))
                .setSureClickListener(new AssocFailAllowUpdateListener(this))
                .create();
        phoneVerifyManager.assocFailDialog.show();
    }
}
