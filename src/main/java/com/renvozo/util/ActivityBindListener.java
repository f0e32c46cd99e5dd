/*
 * Listener for the mandatory bind-phone dialog. Confirming hands the activity to
 * ContinueActionAfterBindPhoneHelper, with a ContinueBindCallback that reads this object's fields.
 * Cancelling does nothing, so the caller's BindPhoneCallback is not called from here.
 */
package com.renvozo.util;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.mtcommunity.accounts.ContinueActionAfterBindPhoneHelper;
import com.renvozo.util.BindPhoneUtil.BindDialogListener;
import com.renvozo.util.BindPhoneUtil.BindPhoneCallback;

class ActivityBindListener implements BindDialogListener {
    final Activity activity;
    final boolean useCachedData;
    final BindPhoneCallback callback;

    ActivityBindListener(final Activity activity, final boolean useCachedData,
            final BindPhoneCallback callback) {
        this.activity = activity;
        this.useCachedData = useCachedData;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        // A finishing or destroyed activity gets no follow-up, and the cast below requires the
        // activity to be an AppCompatActivity.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ContinueActionAfterBindPhoneHelper.getInstance()
                .action((AppCompatActivity) activity,
                        new ContinueBindCallback(this));
    }

    @Override
    public void onCancel() {

    }
}
