/*
 * Confirm-button handler for the association-failure dialog: it closes the dialog and resends the
 * association from the task's saved values, with allow_update set to 1.
 */
package com.renvozo.library.account.util;

import android.view.View;

class AssocFailRetryListener implements View.OnClickListener {

    final AssocFailDialogTask task;

    AssocFailRetryListener(AssocFailDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        PhoneBindHelper.assocFailDialog.dismiss();
        PhoneBindHelper.requestAssocPhone(task.activity, task.phoneCc, task.phone, task.verifyCode, true);
    }

}
