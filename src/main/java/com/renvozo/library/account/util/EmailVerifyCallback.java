/*
 * Handles the reply to a send-verify request made by
 * AccountEmailVerifyHelper.requestSendEmailVerify. The host is dismissed on every reply. Code 0
 * hides loading and starts the countdown. A captcha error goes to CaptchaDialogHelper with an
 * EmailCaptchaListener that resends with the entered captcha. Anything else ends in a toast
 * through AccountEmailVerifyHelper.showError. The fields are package-visible so
 * EmailCaptchaListener can read them when it builds the resend.
 */
package com.renvozo.library.account.util;

import android.widget.ImageView;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyEmailActivity;
import com.renvozo.library.account.bean.AccountSdkResponseBaseBean;

import app.net.download.StringResponseHandler;
import account.config.JsonUtils;

import java.util.List;
import java.util.Map;

final class EmailVerifyCallback extends StringResponseHandler {
    /**
     * Held as plain references, not through WeakReferences, for as long as the request and any
     * captcha listener built from this object are held.
     */
    final AccountSdkVerifyEmailActivity activity;
    final ImageView view;
    final String email;
    final String password;

    EmailVerifyCallback(AccountSdkVerifyEmailActivity activity, ImageView view, String email, String password) {
        super();
        this.activity = activity;
        this.view = view;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onException(HttpRequest2 request, Exception e) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            e.printStackTrace();
        }
        AccountSdkLoginUtils.dismissHost(activity);
        AccountEmailVerifyHelper.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
    }

    @Override
    public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
        // Dismissed first, so every reply clears the host whatever its status.
        AccountSdkLoginUtils.dismissHost(activity);
        if (statusCode == 200) {
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.debug("requestSendEmailVerify:" + responseStr);
            }
            try {
                AccountSdkResponseBaseBean bean = JsonUtils.fromJson(responseStr, AccountSdkResponseBaseBean.class);
                if (bean == null || bean.getMeta() == null) {
                    // A null parse result or missing meta block shows the generic request-error text.
                    activity.hideLoading();
                    AccountEmailVerifyHelper.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    return;
                }
                AccountSdkResponseBaseBean.MetaBean metaBean = bean.getMeta();
                if (metaBean != null && metaBean.getCode() == 0) {
                    activity.hideLoading();
                    AccountEmailVerifyHelper.startCountdown(activity);
                } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), view, new EmailCaptchaListener(this))) {
                    // Reached only when handleCaptchaErrorCode returns false. When it returns
                    // true, the helper owns the code, EmailCaptchaListener will resend later, and
                    // no toast is shown.
                    activity.hideLoading();
                    AccountEmailVerifyHelper.showError(activity, metaBean.getMsg());
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();
                AccountEmailVerifyHelper.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        } else {
            // A non-200 status shows the generic text without parsing the body. Unlike the
            // null-bean branch, this branch does not call hideLoading.
            AccountEmailVerifyHelper.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }
    }
}
