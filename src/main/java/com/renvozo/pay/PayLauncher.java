/*
 * Starts a payment by asking the server for the pay channels of a params string, then showing
 * PayChannelDialog with the result. handleUri reads params from the URI query and passes
 * shouldFinishProcess true; pay passes params directly with false. Errors and missing internet
 * permission end in a toast, preceded by ProcessUriActivity.finishActivity when the flag is true.
 */
package com.renvozo.pay;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.pay.network.ApiException;
import com.renvozo.pay.network.SimpleHttpResultCallback;
import com.renvozo.pay.network.bean.PayChannelInfo;
import com.renvozo.pay.network.request.PayChannelRequest;
import com.renvozo.pay.ui.ProcessUriActivity;

import pay.dialog.PayChannelDialog;
import pay.dialog.PayDialogFragment;

import utils.Preconditions;
import utils.PermissionUtils;
import utils.ToastUtils;

public class PayLauncher {

    static void showError(String message, boolean shouldFinishProcess) {
        showMessageAndFinish(message, shouldFinishProcess);
    }

    /**
     * The activity is finished before the toast is shown.
     */
    private static void showMessageAndFinish(String message, boolean shouldFinishProcess) {
        if (shouldFinishProcess) {
            ProcessUriActivity.finishActivity();
        }
        ToastUtils.showShort(message);
    }

    /**
     * While PayDialogFragment.showing is true, only the repeat-pay toast is shown and no request
     * is sent. For "...?params=abc" the content is "abc". Anything thrown, including from the
     * non-empty check in requestPayChannel, is caught and only printed.
     */
    public static void handleUri(@NonNull final FragmentActivity activity, @NonNull final Uri pay_uri) {
        try {
            if (PayDialogFragment.showing) {
                ToastUtils.showShort(activity.getString(R.string.mtpay_repeat_pay));
            } else {
                requestPayChannel(activity, pay_uri.getQueryParameter("params"), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike handleUri, there is no catch here, so whatever requestPayChannel throws reaches the
     * caller.
     */
    public static void pay(@NonNull final FragmentActivity activity, @NonNull String params) {
        requestPayChannel(activity, params, false);
    }

    /**
     * content is checked before the permission check, so an empty value never leads to a request.
     * The dialog also gets content and the flag, so later steps can finish the process the same
     * way.
     */
    private static void requestPayChannel(final FragmentActivity activity, final String content, final boolean shouldFinishProcess) {
        Preconditions.requireNonEmpty(content, "content not be null!");
        if (PermissionUtils.checkInternetPermission(activity)) {
            new PayChannelRequest(content).postPayChannel(activity, new SimpleHttpResultCallback<PayChannelInfo>() {

                @Override
                public void onNext(PayChannelInfo payChannelInfo) {
                    PayChannelDialog.newInstance(content, payChannelInfo, shouldFinishProcess)
                            .show(activity.getSupportFragmentManager(), PayChannelDialog.TAG);
                }

                @Override
                public void onApiError(ApiException e) {
                    PayLauncher.showError(e.msg, shouldFinishProcess);
                }

                @Override
                public void onError(Throwable e) {
                    PayLauncher.showError(e.getMessage(), shouldFinishProcess);
                }
            });
        } else {
            // Without internet permission, no request is made and only the message is shown.
            showMessageAndFinish(activity.getString(R.string.mtpay_internet_permission), shouldFinishProcess);
        }
    }

}
