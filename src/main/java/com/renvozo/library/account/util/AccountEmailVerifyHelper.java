/*
 * Drives the email side of account verification. requestSendEmailVerify asks the server to send a
 * code to an address, and requestAccountCreate submits a register token with the entered code to
 * create the account and log in. Both build a signed request from AccountApi.newParams against the
 * facade's API host and pass it to the shared HTTP client. The send reply goes to
 * EmailVerifyCallback and the create reply to an inline handler. Replies become UI work through
 * showError, startCountdown and clearCodeInput, which run on the activity's UI thread. lastEmail
 * and lastPassword are static, so every caller shares them and each send request overwrites them.
 */
package com.renvozo.library.account.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyEmailActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.common.enums.SceneType;

import api.AccountApi;
import events.EventDispatcher;
import app.net.download.StringResponseHandler;
import app.model2.ReadOnlyText;
import app.login.AccountAppealHelper;
import app.login.LoginSuccessUtil;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import account.api.StatisticsReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountEmailVerifyHelper {

    // Email and password of the last send-verify request
    public static String lastEmail;
    public static String lastPassword;

    /**
     * Posts the message as a ReadOnlyText event on the default EventDispatcher at once, then shows
     * it as a toast through runOnUiThread, so reply handlers can call it from whatever thread they
     * run on.
     */
    public static void showError(final AccountSdkVerifyEmailActivity activity, final String msg) {
        EventDispatcher.getDefault().post(new ReadOnlyText(msg));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(msg);
            }
        });
    }

    /**
     * Only cancels the activity's countdown, on the UI thread. requestAccountCreate calls it when
     * the create reply carries code 21328.
     */
    public static void clearCodeInput(final AccountSdkVerifyEmailActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelCountDown();
            }
        });
    }

    /**
     * Starts the activity's countdown with the value 60 on the UI thread. EmailVerifyCallback
     * calls it when a send request returns code 0.
     */
    public static void startCountdown(final AccountSdkVerifyEmailActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startCountDown(60L);
            }
        });
    }

    /**
     * Submits the register token and entered code to the account-create endpoint. sceneType is
     * used only to pick the statistics event in onLoginSucceeded.
     */
    public static void requestAccountCreate(final AccountSdkVerifyEmailActivity activity, final String registerToken, final String verifyCode, SceneType sceneType) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("requestAccountCreate");
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.ACCOUNT_CREATE_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("register_token", registerToken);
        params.put("verify_code", verifyCode);
        AccountApi.signRequest(request, false, "", params, false);
        AccountApi.getHttpClient().execute(request, new StringResponseHandler() {

            @Override
            public void onException(HttpRequest2 request, Exception e) {
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    e.printStackTrace();
                }
                AccountSdkLoginUtils.dismissHost(activity);
                showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }

            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
                // The host is dismissed before the status is checked, so every reply clears it.
                AccountSdkLoginUtils.dismissHost(activity);
                if (statusCode == 200) {
                    if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                        AccountSdkLog.debug("requestAccountCreate: response received");
                    }
                    try {
                        AccountSdkLoginResponseBean bean = JsonUtils.fromJson(responseStr, AccountSdkLoginResponseBean.class);
                        // A body that parses to null ends here with no message, since the host was
                        // already dismissed above.
                        if (bean == null) {
                            return;
                        }

                        AccountSdkLoginResponseBean.MetaBean metaBean;
                        metaBean = bean.getMeta();
                        // Code 0 completes login. 21328 shows the server text and cancels the
                        // countdown. Any other code shows its text only when it is non-empty, so a
                        // null meta or an empty message leaves the screen unchanged.
                        if (metaBean != null && metaBean.getCode() == 0) {
                            onLoginSucceeded(activity, bean, sceneType);
                        } else if (metaBean != null && metaBean.getCode() == 21328) {
                            showError(activity, metaBean.getMsg());
                            clearCodeInput(activity);
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                            showError(activity, metaBean.getMsg());
                        }
                    } catch (com.google.gson.JsonSyntaxException e) {
                        e.printStackTrace();
                        showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                } else {
                    showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        });
    }

    public static void requestSendEmailVerify(final AccountSdkVerifyEmailActivity activity,
                                              final String email,
                                              final String password,
                                              final String type, final String captcha, final ImageView view) {
        // Stored before the request is sent, so they hold the latest attempt even when it fails.
        lastEmail = email;
        lastPassword = password;
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("requestSendEmailVerify : " + email + "|" + type);
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.EMAIL_SEND_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("email", email);
        params.put("type", type);
        // A null or empty captcha is left out entirely; otherwise it goes through
        // AccountAppealHelper.generateSign before sending.
        if (!TextUtils.isEmpty(captcha)) {
            params.put("captcha", AccountAppealHelper.generateSign(captcha));
        }
        AccountApi.signRequest(request, false, "", params, false);
        // The callback keeps the email and password so a captcha error can resend through
        // EmailCaptchaListener.
        AccountApi.getHttpClient().execute(request, new EmailVerifyCallback(activity, view, email, password));
    }

    private static void onLoginSucceeded(BaseAccountSdkActivity activity, AccountSdkLoginResponseBean bean, SceneType type) {
        String responseJson = JsonUtils.toJson(bean.getResponse());
        // getResponse() is dereferenced directly, so a code-0 reply must carry a response block.
        // isRegister_process selects which of the two statistics events is reported before login
        // is completed.
        if (bean.getResponse().isRegister_process()) {
            StatisticsReporter.reportEvent(type, "8", "3", "C8A3L1");
        } else {
            StatisticsReporter.reportEvent(type, "9", "3", "C9A3L1");
        }
        LoginSuccessUtil.handleLoginSuccess(activity, 0, "", responseJson, false);
    }
}
