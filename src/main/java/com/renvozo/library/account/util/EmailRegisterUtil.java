/*
 * Drives email sign-up as a chain of asynchronous requests: a password check, then the recaptcha
 * web page, then the registration call, and, if the server asks for it, an emailed code and the
 * verify-email screen. The static email and password carry data from the password check to
 * registerByEmail, and the register token carries data from the registration reply to
 * startVerifyEmailActivity, so these steps must run in that order. Each request shows a loading
 * dialog, and its callback dismisses it and reports failures through showError.
 */
package com.renvozo.library.account.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyEmailActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkResponseBaseBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.application.BaseApplication;
import account.config.JsonUtils;
import account.api.StatisticsReporter;
import account.cookie.AccountCookieManager;
import account.eventbus.AccountSdkFacade;
import account.eventbus.ReferenceHolder;
import app.login.AccountAppealHelper;
import app.login.LoginSuccessUtil;
import app.model2.ReadOnlyText;
import app.net.download.StringResponseHandler;
import api.AccountApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

public class EmailRegisterUtil {
    /**
     * Set only by VerifyPasswordCallback after the server accepts the password, and read by
     * registerByEmail; until then both stay empty, so registerByEmail would send empty credentials
     * if it ran first.
     */
    private static String email = "";
    private static String password = "";
    /**
     * Null until a registration reply carries register_token; nothing here clears it, so the
     * verify screen gets the last token received.
     */
    private static String registerToken;

    static String getRegisterToken() {
        return registerToken;
    }

    /**
     * Reports a failure in two ways: it posts a ReadOnlyText event on the default EventBus from
     * the calling thread, then shows a toast on the UI thread. The toast is skipped if the
     * activity is finishing by then, and any Throwable from showing it is swallowed so it does not
     * reach the posting code.
     */
    private static void showError(final BaseAccountSdkActivity activity, final String message) {
        EventBus.getDefault().post(new ReadOnlyText(message));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.isFinishing()) {
                        return;
                    }
                    activity.showToast(message);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Callers run inside network callbacks, so the screen is opened through runOnUiThread. The
     * token extra is the current registerToken, which is null if no registration reply carried
     * one, and the result returns to the activity under request code 18.
     */
    public static void startVerifyEmailActivity(final BaseAccountSdkActivity activity, final String userEmail, final String userPassword) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideKeyboard();
                Intent intent = new Intent(activity, AccountSdkVerifyEmailActivity.class);
                intent.putExtra("email", userEmail);
                intent.putExtra("pwd", userPassword);
                intent.putExtra("token", EmailRegisterUtil.getRegisterToken());
                activity.startActivityForResult(intent, 18);
            }
        });
    }

    /**
     * Sends the registration request with the email and password stored by the password check
     * rather than with arguments, so it depends on an earlier successful checkPassword. An
     * activity that isn't a BaseAccountSdkActivity is ignored: no loading dialog and no request. A
     * non-empty token goes out as the recaptcha field, and a null or empty one is simply left out.
     */
    public static void registerByEmail(final Activity activity, String token) {
        if (!(activity instanceof BaseAccountSdkActivity)) {
            return;
        }
        AccountSdkLoginUtils.showLoading((AccountSdkLoginUtils.DialogHost) activity);
        HttpRequest2 request = new HttpRequest2();
        String realURL = AccountSdkFacade.getClientSecret() + AccountApi.PATH_ACCESS_TOKEN;
        request.url(realURL);
        HashMap<String, String> outterParams = AccountApi.getCommonParams();
        outterParams.put("client_secret", AccountSdkFacade.getClientSecretValue());
        outterParams.put("grant_type", "email");
        outterParams.put("email", email);
        outterParams.put("password", password);
        outterParams.put("is_register", "1");
        if (!TextUtils.isEmpty(token)) {
            outterParams.put("recaptcha", token);
        }
        AccountApi.addCommonParams(request, false, "", outterParams, false);
        AccountApi.getHttpClient().requestAsync(request, new RegisterEmailCallback((BaseAccountSdkActivity) activity));
    }

    /**
     * Sends only the password to the check endpoint; the email travels in the callback and is
     * stored once the server accepts the password.
     */
    public static void checkPassword(final BaseAccountSdkActivity activity, final String userEmail, final String userPassword, ImageView imageView) {
        AccountSdkLoginUtils.showLoading(activity);
        HttpRequest2 request = new HttpRequest2();
        String realURL = AccountSdkFacade.getClientSecret() + AccountApi.PATH_CHECK_PASSWORD;
        request.url(realURL);
        HashMap<String, String> outterParams = AccountApi.getCommonParams();
        outterParams.put("password", userPassword);
        AccountApi.addCommonParams(request, false, "", outterParams, false);
        AccountApi.getHttpClient().requestAsync(request, new VerifyPasswordCallback(activity, userEmail, userPassword));
    }

    /**
     * Asks the server to email a code of the given type. A non-empty geetest value is passed
     * through AccountAppealHelper.generateSign and sent as captcha, and the image view goes to the
     * callback for any captcha dialog it has to show.
     */
    public static void sendEmailCode(BaseAccountSdkActivity activity, String userEmail, String userPassword, String type, String geetest, ImageView iv_captcha) {
        AccountSdkLoginUtils.showLoading(activity);
        HttpRequest2 httpRequest2 = new HttpRequest2();
        String realURL = AccountSdkFacade.getClientSecret() + AccountApi.PATH_EMAIL_VERIFY;
        httpRequest2.url(realURL);
        HashMap<String, String> outterParams = AccountApi.getCommonParams();
        outterParams.put("email", userEmail);
        outterParams.put("type", type);
        if (!TextUtils.isEmpty(geetest)) {
            outterParams.put("captcha", AccountAppealHelper.generateSign(geetest));
        }
        AccountApi.addCommonParams(httpRequest2, false, "", outterParams, false);
        AccountApi.getHttpClient().requestAsync(httpRequest2, new SendEmailCodeCallback(activity, userEmail, userPassword, iv_captcha));
    }

    /**
     * Handles the password check. On meta code 0 it stores this email and password in the statics
     * and opens the recaptcha page under request code 20. A non-zero code toasts the server
     * message if there is one, and a null body, bad JSON or a non-200 status shows the generic
     * request error.
     */
    private static class VerifyPasswordCallback extends StringResponseHandler {
        /**
         * Weak, so a pending request does not keep a closed screen from being collected; both
         * methods return early once the activity is gone or finishing.
         */
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final String email;
        private final String password;

        VerifyPasswordCallback(BaseAccountSdkActivity activity, String email, String password) {
            this.activityRef = new WeakReference<>(activity);
            this.email = email;
            this.password = password;
            activity.holdReference(this);
        }

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            EmailRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headerFields, String responseBody) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            String network_error = activity.getResources().getString(R.string.accountsdk_login_request_error);
            if (statusCode == 200) {
                try {
                    AccountSdkResponseBaseBean sdkResponseBaseBean = JsonUtils.fromJson(responseBody, AccountSdkResponseBaseBean.class);
                    if (sdkResponseBaseBean != null) {
                        AccountSdkResponseBaseBean.MetaBean metaBean = sdkResponseBaseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            // Stored only here, after the server accepts the password, because
                            // registerByEmail reads these statics later.
                            EmailRegisterUtil.email = this.email;
                            EmailRegisterUtil.password = this.password;
                            AccountSdkWebViewActivity.startForResult(activity, AccountCookieManager.getHostUrl() + "/#!/web/google/recaptcha", null, 20);
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                            EmailRegisterUtil.showError(activity, metaBean.getMsg());
                        }
                    } else {
                        EmailRegisterUtil.showError(activity, network_error);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    EmailRegisterUtil.showError(activity, network_error);
                }
            } else {
                EmailRegisterUtil.showError(activity, network_error);
            }
        }
    }

    /**
     * Handles the registration reply. Unlike the other callbacks it keeps going without a live
     * activity: each UI step is guarded by hasActivity, while storing the token and the
     * login-success handling still run.
     */
    private static class RegisterEmailCallback extends StringResponseHandler {
        private final ReferenceHolder<BaseAccountSdkActivity> activityRef;

        RegisterEmailCallback(BaseAccountSdkActivity activity) {
            // A finishing activity is held strongly so the result can still be delivered to it.
            this.activityRef = activity.isFinishing() ? ReferenceHolder.ofStrong(activity) : ReferenceHolder.ofWeak(activity);
            activity.holdReference(this);
        }

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            // The text comes from the application's resources instead of the activity's, and there
            // is no isFinishing check, so a strongly held finishing activity still gets its dialog
            // dismissed and the error shown.
            String error = BaseApplication.getApplication().getResources().getString(R.string.accountsdk_login_request_error);
            EmailRegisterUtil.showError(activity, error);
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headerFields, String responseBody) {
            boolean needVerifyEmail;
            BaseAccountSdkActivity activity = this.activityRef.get();
            boolean hasActivity = activity != null;
            if (hasActivity) {
                AccountSdkLoginUtils.dismissLoading(activity);
            }
            if (statusCode == 200) {
                try {
                    AccountSdkResponseBaseBean sdkResponseBaseBean = JsonUtils.fromJson(responseBody, AccountSdkResponseBaseBean.class);
                    if (sdkResponseBaseBean != null) {
                        AccountSdkResponseBaseBean.MetaBean metaBean = sdkResponseBaseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            if (hasActivity) {
                                activity.hideKeyboard();
                            }
                            // The payload is parsed as JSON text from its toString form; an empty
                            // string skips parsing, leaves needVerifyEmail false and falls through
                            // to the login-success path.
                            Object data = sdkResponseBaseBean.getResponse();
                            if (!TextUtils.isEmpty(data.toString())) {
                                boolean parsedNeedVerify = false;
                                try {
                                    JSONObject jsonObject = new JSONObject(data.toString());
                                    // Boolean.valueOf ignores case and treats anything but true as
                                    // false: "true" or "TRUE" gives true, while "1" or "yes" gives
                                    // false. A missing key leaves it false.
                                    if (jsonObject.has("need_verify_email")) {
                                        parsedNeedVerify = Boolean.valueOf(jsonObject.getString("need_verify_email")).booleanValue();
                                    }
                                    if (jsonObject.has("register_token")) {
                                        // Saved for startVerifyEmailActivity, which passes it to
                                        // the verify screen once the emailed code has been sent.
                                        EmailRegisterUtil.registerToken = jsonObject.getString("register_token");
                                    }
                                    needVerifyEmail = parsedNeedVerify;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // If the text isn't a JSON object, the constructor throws
                                    // before any key is read, so needVerifyEmail ends up false and
                                    // the login path runs.
                                    needVerifyEmail = parsedNeedVerify;
                                }
                            } else {
                                needVerifyEmail = false;
                            }
                            if (needVerifyEmail) {
                                if (hasActivity) {
                                    // Uses the stored credentials and an empty captcha; the verify
                                    // screen opens from SendEmailCodeCallback after the code is
                                    // sent. With no activity, nothing further happens on this
                                    // branch.
                                    EmailRegisterUtil.sendEmailCode(activity, EmailRegisterUtil.email, EmailRegisterUtil.password, "register", "", null);
                                }
                            } else {
                                if (hasActivity) {
                                    activity.hideKeyboard();
                                }
                                // Parses the same body again as a login response to hand its
                                // payload on; handleLoginSuccess runs whether or not the activity
                                // reference still holds a screen.
                                AccountSdkLoginResponseBean loginBean = JsonUtils.fromJson(responseBody, AccountSdkLoginResponseBean.class);
                                AccountSdkLoginResponseBean.MetaBean loginMetaBean = loginBean.getMeta();
                                if (loginMetaBean != null && loginMetaBean.getCode() == 0) {
                                    StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "3", "C8A3L1");
                                    LoginSuccessUtil.handleLoginSuccess(activity, 0, "", JsonUtils.toJson(loginBean.getResponse()), false);
                                } else if (loginMetaBean != null && !TextUtils.isEmpty(metaBean.getMsg()) && hasActivity) {
                                    EmailRegisterUtil.showError(activity, metaBean.getMsg());
                                }
                            }
                        } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                            if (hasActivity) {
                                activity.hideKeyboard();
                                AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), AccountAppealHelper.buildEmailAppealUrl(EmailRegisterUtil.email), metaBean.getSid());
                            }
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg()) && hasActivity) {
                            activity.hideKeyboard();
                            EmailRegisterUtil.showError(activity, metaBean.getMsg());
                        }
                    }
                } catch (JsonSyntaxException e2) {
                    e2.printStackTrace();
                    if (hasActivity) {
                        EmailRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                }
            } else if (hasActivity) {
                EmailRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }
    }

    /**
     * Handles the send-code reply. Code 0 opens the verify screen with this callback's own email
     * and password. Any other code first goes to CaptchaDialogHelper.handleCaptchaErrorCode, and
     * the server message is toasted only when that returns false.
     */
    private static class SendEmailCodeCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final String email;
        private final String password;
        /**
         * Weak like the activity, since the captcha image view belongs to the same screen.
         */
        private final WeakReference<ImageView> viewRef;

        SendEmailCodeCallback(BaseAccountSdkActivity activity, String email, String password, ImageView viewCaptcha) {
            this.activityRef = new WeakReference<>(activity);
            this.email = email;
            this.password = password;
            this.viewRef = new WeakReference<>(viewCaptcha);
            activity.holdReference(this);
            activity.holdReference(viewCaptcha);
        }

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AccountSdkLoginUtils.dismissLoading(activity);
                EmailRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headerFields, String responseBody) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            String network_error = activity.getResources().getString(R.string.accountsdk_login_request_error);
            if (statusCode == 200) {
                try {
                    AccountSdkResponseBaseBean sdkResponseBaseBean = JsonUtils.fromJson(responseBody, AccountSdkResponseBaseBean.class);
                    if (sdkResponseBaseBean != null) {
                        AccountSdkResponseBaseBean.MetaBean metaBean = sdkResponseBaseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            activity.hideKeyboard();
                            EmailRegisterUtil.startVerifyEmailActivity(activity, this.email, this.password);
                        } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), this.viewRef.get(), new CaptchaDialogHelper.CaptchaSubmitListener() {
                            @Override
                            public void onCaptchaSubmit(String token, ImageView imageView) {
                                EmailRegisterUtil.sendEmailCode(activity, SendEmailCodeCallback.this.email, SendEmailCodeCallback.this.password, "register", token, imageView);
                            }
                        })) {
                            activity.hideKeyboard();
                            EmailRegisterUtil.showError(activity, metaBean.getMsg());
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    EmailRegisterUtil.showError(activity, network_error);
                }
            } else {
                EmailRegisterUtil.showError(activity, network_error);
            }
        }
    }
}
