/*
 * Confirm handler for the already-registered dialog: it sends the association without allow_update
 * and leaves the dialog showing until a successful response closes it.
 */
package com.renvozo.library.account.util;

import android.view.View;

class BindPhoneRetryListener implements View.OnClickListener {

    final BindPhoneFailDialogTask task;

    BindPhoneRetryListener(BindPhoneFailDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        PhoneBindHelper.requestAssocPhone(task.activity, task.phoneCc, task.phone, task.verifyCode, false);
    }

}
