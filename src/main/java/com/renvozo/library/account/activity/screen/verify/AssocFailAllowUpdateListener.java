/*
 * Sure-button handler of the association-failure dialog, which retries association with the phone
 * data the task captured.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.view.View;

class AssocFailAllowUpdateListener implements View.OnClickListener {
    final AssocFailDialogTask dialogTask;

    AssocFailAllowUpdateListener(AssocFailDialogTask task) {
        this.dialogTask = task;
    }

    @Override
    public void onClick(View v) {
        dialogTask.phoneVerifyManager.assocFailDialog.dismiss();
        // Passing true makes requestPhoneLogin add allow_update=1 to the params. The dialog is
        // dismissed first, so it is not left over the new request.
        dialogTask.phoneVerifyManager.requestPhoneLogin(dialogTask.activity, dialogTask.countryCode, dialogTask.phone, dialogTask.verifyCode, true, dialogTask.bindUIMode);
    }
}
