/*
 * Shows, on the UI thread, the dialog raised when associating a phone number returns meta code
 * 40801. It keeps the request's country code, number and verification code so that a retry can
 * resend them. Cancel closes the dialog and finishes the activity. Confirm hands this task to
 * AssocFailRetryListener, which repeats the association with allow_update set.
 */
package com.renvozo.library.account.util;

import android.view.View;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import dialog.DialogBuilder;

final class AssocFailDialogTask implements Runnable {

    /**
     * These fields are final and package-visible because AssocFailRetryListener reads them to
     * rebuild the same request.
     */
    final BaseAccountSdkActivity activity;
    final String phoneCc;
    final String phone;
    final String verifyCode;

    AssocFailDialogTask(BaseAccountSdkActivity activity, String phoneCc, String phone, String verifyCode) {
        this.activity = activity;
        this.phoneCc = phoneCc;
        this.phone = phone;
        this.verifyCode = verifyCode;
    }

    @Override
    public void run() {
        // Rebuilt on each show so its listeners hold this task. Any earlier one is dismissed first,
        // so it never stacks duplicate dialogs.
        if (PhoneBindHelper.assocFailDialog != null) {
            PhoneBindHelper.assocFailDialog.dismiss();
        }
        // The dialog is stored in PhoneBindHelper's static field so the retry listener and the
        // next run can reach it and dismiss it. It is not cancelable, so back and outside taps do
        // not close it and only its two buttons act.
        PhoneBindHelper.assocFailDialog = new DialogBuilder.Builder(activity)
                .setTitle(activity.getString(R.string.accountsdk_login_dialog_title))
                .setUserName("")
                .setAvatarUrl("")
                .setContent(activity.getString(R.string.accountsdk_assoc_fail_dialog_content))
                .setCancelText(activity.getString(R.string.accountsdk_cancel))
                .setSureText(activity.getString(R.string.accountsdk_assoc_fail_dialog_sure))
                .setCancelable(false)
                .setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneBindHelper.assocFailDialog.dismiss();
                        activity.finish();
                    }
                })
                .setOnSureClickListener(new AssocFailRetryListener(this))
                .create();
        PhoneBindHelper.assocFailDialog.show();
    }

}
