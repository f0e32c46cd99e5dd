/*
 * Cancel-button handler of the association-failure dialog: it reports a failed result, closes the
 * dialog, opens the bind-phone dialog activity in the same bind mode and finishes the current
 * activity.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.view.View;

import com.renvozo.library.account.activity.screen.bind.AccountSdkBindPhoneDialogActivity;

import app.model2.FlagHolder;

import org.greenrobot.eventbus.EventBus;

class AssocFailBindPhoneListener implements View.OnClickListener {
    final AssocFailDialogTask dialogTask;

    AssocFailBindPhoneListener(AssocFailDialogTask manager) {
        this.dialogTask = manager;
    }

    @Override
    public void onClick(View v) {
        // The failure event is posted here because handleAssocPhoneResponse skips its own event
        // when it shows this dialog, so without this line listeners would get no result.
        EventBus.getDefault().post(new FlagHolder(1, false));
        dialogTask.phoneVerifyManager.assocFailDialog.dismiss();
        AccountSdkBindPhoneDialogActivity.startFromActivity(dialogTask.activity, dialogTask.bindUIMode);
        dialogTask.activity.finish();
    }
}
