/*
 * Sure-button handler of the bind-failure dialog: it resends association without allow_update, and
 * the dialog stays open unless a success response dismisses it.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.view.View;

class BindFailRetryListener implements View.OnClickListener {
    final BindFailDialogTask dialogTask;

    BindFailRetryListener(BindFailDialogTask task) {
        this.dialogTask = task;
    }

    @Override
    public void onClick(View v) {
        dialogTask.presenter.requestPhoneLogin(dialogTask.activity, dialogTask.countryCode, dialogTask.phone, dialogTask.verifyCode, false, dialogTask.bindUIMode);
    }
}
