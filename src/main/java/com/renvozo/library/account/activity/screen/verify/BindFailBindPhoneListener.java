/*
 * Cancel-button handler of the bind-failure dialog: it closes the dialog through the manager,
 * opens the bind-phone dialog activity in the same bind mode and finishes the current activity.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.view.View;

import com.renvozo.library.account.activity.screen.bind.AccountSdkBindPhoneDialogActivity;

class BindFailBindPhoneListener implements View.OnClickListener {
    final BindFailDialogTask dialogTask;

    BindFailBindPhoneListener(BindFailDialogTask task) {
        this.dialogTask = task;
    }

    @Override
    public void onClick(View v) {
        dialogTask.presenter.dismissBindFailDialog();
        AccountSdkBindPhoneDialogActivity.startFromActivity(dialogTask.activity, dialogTask.bindUIMode);
        dialogTask.activity.finish();
    }
}
