/*
 * Runs on the UI thread after a failed credential check and takes one of three paths: request
 * codes accepted by isSpecialCode post result 4 and finish the activity, two specific error codes
 * fill in the local profile and open the account info screen, and anything else clears the session
 * and shows a toast.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import toast.ToastUtil;

class LoginFailureRunnable implements Runnable {

    final LoginCallback loginCallback;
    final ResponseBean responseBean;

    LoginFailureRunnable(LoginCallback loginCallback, ResponseBean responseBean){
        this.loginCallback = loginCallback;
        this.responseBean = responseBean;
    }

    @Override
    public void run() {
        LoginRequest loginRequest = loginCallback.loginRequest;
        Activity activity = loginCallback.activity;
        // The login dialog is dismissed first, whichever branch follows.
        loginRequest.dismissLoginDialog(activity);
        if (loginRequest.isSpecialCode()) {
            loginRequest.notifyLoginResult(4,loginCallback.isRegister);
            if (activity != null) {
                activity.finish();
                loginCallback.loginRequest.loginDialog = null;
            }
        } else if (responseBean.getError_code() == 2000002 || responseBean.getError_code() == 3040011) {
            loginRequest.syncSuggestedInfo(activity);
            loginRequest.dismissProgress();
            if (activity != null) {
                activity.finish();
                loginRequest.loginDialog = null;
            }
        } else {
            AccountLoginHelper.clearUserSession();
            // An empty server message falls back to the generic network error string.
            if (TextUtils.isEmpty(responseBean.getMsg())) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
            } else {
                ToastUtil.showShortToast(responseBean.getMsg());
            }
        }
    }

}
