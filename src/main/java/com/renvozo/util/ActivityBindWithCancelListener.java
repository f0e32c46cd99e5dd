/*
 * Listener for the skippable suggest-bind dialog. Confirming starts the same bind follow-up as
 * ActivityBindListener, but through ContinueBindWithSkipCallback. Cancelling still reports the
 * phone as ready, so the caller's action goes ahead without a bound phone.
 */
package com.renvozo.util;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.mtcommunity.accounts.ContinueActionAfterBindPhoneHelper;
import com.renvozo.util.BindPhoneUtil.BindDialogListener;
import com.renvozo.util.BindPhoneUtil.BindPhoneCallback;

class ActivityBindWithCancelListener implements BindDialogListener {

    final Activity activity;
    final boolean useCachedData;
    final BindPhoneCallback callback;

    ActivityBindWithCancelListener(final Activity activity, final boolean useCachedData,
            final BindPhoneCallback callback) {
        this.activity = activity;
        this.useCachedData = useCachedData;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ContinueActionAfterBindPhoneHelper.getInstance()
                .action((AppCompatActivity) activity,
                        new ContinueBindWithSkipCallback(this));
    }

    @Override
    public void onCancel() {
        callback.onBindPhoneReady();
    }
}
