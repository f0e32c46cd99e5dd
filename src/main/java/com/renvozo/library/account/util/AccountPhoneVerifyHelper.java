/*
 * Runs the phone side of account registration as a chain of signed HTTP requests.
 * requestPhoneSmsCode and requestVoiceVerifyCode ask for a code by SMS or by voice. Their
 * callbacks start the countdown and route captcha errors through CaptchaDialogHelper with a
 * listener that repeats the same request. On SMS success the phone data is passed on through
 * AccountSdkVerifyPhoneActivity.start4. requestIsPhoneRegistered then checks the number with the
 * entered code. Only when the server reports is_registered as 0 does its callback call the private
 * requestPhoneRegister, whose success path notifies the RegisterStepListener and completes login.
 * Each callback holds the activity weakly and drops the reply once the activity is gone or
 * finishing.
 */
package com.renvozo.library.account.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkResponseBaseBean;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.bean.AccountSdkVerifyPhoneDataBean;

import api.AccountApi;
import events.EventDispatcher;
import app.net.download.StringResponseHandler;
import app.model2.ReadOnlyText;
import app.login.AccountAppealHelper;
import app.login.LoginSuccessUtil;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountPhoneVerifyHelper {

    /**
     * Posts the message as a ReadOnlyText event and toasts it on the UI thread. Unlike
     * showErrorMessage, which only toasts, this also reaches EventDispatcher subscribers.
     */
    private static void postErrorMessage(final BaseAccountSdkActivity activity, final String msg) {
        EventDispatcher.getDefault().post(new ReadOnlyText(msg));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(msg);
            }
        });
    }

    /**
     * Toast only, with no event posted. SmsCodeCallback uses it for most of its errors, and
     * VoiceCodeCallback uses it for code 20162.
     */
    private static void showErrorMessage(final BaseAccountSdkActivity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(msg);
            }
        });
    }

    /**
     * Notified by the register chain at these steps: onCodeRateLimited on an is-registered reply
     * of 20162, onPasswordNotSet when is_registered is anything but 0, onRegisterCodeInvalid on a
     * register reply of 21304, and onRegisterSucceeded just before login is completed. Every call
     * is null-checked, because the callbacks keep the listener only through a WeakReference.
     */
    public interface RegisterStepListener {
        public void onCodeRateLimited();

        public void onPasswordNotSet();

        public void onRegisterCodeInvalid();

        public void onRegisterSucceeded();
    }

    /**
     * Sends the register call with the client secret, grant_type phone, the number, the password
     * and the entered code. It is reached only from IsRegisteredCallback, after the check has
     * reported is_registered as 0.
     */
    private static void requestPhoneRegister(final AccountSdkVerifyPhoneActivity activity,
                                             final String phoneCC,
                                             final String phone,
                                             final String password,
                                             final String verifyCode,
                                             final RegisterStepListener listener) {
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.PHONE_REGISTER_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("client_secret", AccountSdkFacade.getClientSecret());
        params.put("grant_type", "phone");
        params.put("phone_cc", phoneCC);
        params.put("phone", phone);
        params.put("password", password);
        params.put("verify_code", verifyCode);
        AccountApi.signRequest(request, false, "", params, false);
        // PhoneRegisterCallback stores the verify code in its captcha field.
        AccountApi.getHttpClient().execute(request, new PhoneRegisterCallback(activity, phoneCC, phone, password, verifyCode, listener));
    }

    /**
     * Sends only the number and verify code to the is-registered endpoint. The password is not
     * sent here; it is carried in the callback so the register step that may follow can include
     * it.
     */
    public static void requestIsPhoneRegistered(final AccountSdkVerifyPhoneActivity activity,
                                                final String phoneCC,
                                                final String phone,
                                                final String password,
                                                final String verifyCode,
                                                final RegisterStepListener listener) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("requestIsPhoneRegistered: begin ");
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.IS_REGISTERED_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("phone_cc", phoneCC);
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        AccountApi.signRequest(request, false, "", params, false);
        HttpClient.getInstance().execute(request, new IsRegisteredCallback(activity, phoneCC, phone, password, verifyCode, listener));
    }

    /**
     * Requests an SMS code of type register with ignore_already_registered set to 1. A given
     * captcha is signed once, and that signed value is both sent and passed to SmsCodeCallback.
     * The data handed on after success therefore carries the signed form, or null when no captcha
     * was entered.
     */
    public static void requestPhoneSmsCode(final AccountSdkVerifyPhoneActivity activity,
                                           final String phoneCc,
                                           final String phone,
                                           final String password,
                                           final String captcha,
                                           final ImageView view) {
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("requestLoginSmsVerify :" + phoneCc + " | " + phone);
        }
        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.SMS_CODE_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("phone_cc", phoneCc);
        params.put("phone", phone);
        params.put("type", "register");
        params.put("ignore_already_registered", "1");
        String signed = null;
        if (!TextUtils.isEmpty(captcha)) {
            signed = AccountAppealHelper.generateSign(captcha);
            params.put("captcha", signed);
        }
        AccountApi.signRequest(request, false, "", params, false);
        AccountApi.getHttpClient().execute(request, new SmsCodeCallback(activity, phoneCc, phone, password, view, signed));
    }

    /**
     * Voice counterpart of requestPhoneSmsCode, except that the caller chooses the type and no
     * password is carried. The captcha is signed here and is not kept by VoiceCodeCallback, so a
     * retry needs a fresh captcha from the dialog.
     */
    public static void requestVoiceVerifyCode(final AccountSdkVerifyPhoneActivity activity,
                                              final String type,
                                              final String countryCode,
                                              final String phone,
                                              final String captcha,
                                              final ImageView view) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("requestVoiceVerifyCode:");
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.VOICE_CODE_PATH);
        HashMap<String, String> params = AccountApi.newParams();
        params.put("phone_cc", countryCode);
        params.put("phone", phone);
        params.put("type", type);
        if (!TextUtils.isEmpty(captcha)) {
            params.put("captcha", AccountAppealHelper.generateSign(captcha));
        }
        AccountApi.signRequest(request, false, "", params, false);
        AccountApi.getHttpClient().execute(request, new VoiceCodeCallback(activity, type, countryCode, phone, view));
    }

    /**
     * Re-serializes the response block of the bean and passes it to LoginSuccessUtil with 0 and an
     * empty string. It is the same call AccountEmailVerifyHelper makes, but without a statistics
     * event.
     */
    private static void onPhoneLoginSucceeded(BaseAccountSdkActivity activity, AccountSdkLoginResponseBean bean) {
        String loginInfoJson = JsonUtils.toJson(bean.getResponse());
        LoginSuccessUtil.handleLoginSuccess(activity, 0, "", loginInfoJson, false);
    }

    /**
     * Reply handler for requestIsPhoneRegistered. The strings are kept so the register request can
     * be built from them, and the constructor passes both itself and the listener to
     * activity.track.
     */
    private static class IsRegisteredCallback extends StringResponseHandler {
        private final WeakReference<AccountSdkVerifyPhoneActivity> activityRef;
        private final WeakReference<RegisterStepListener> listenerRef;
        private final String password;
        private final String phone;
        private final String phoneCC;
        /**
         * Receives the verifyCode argument of requestIsPhoneRegistered and is forwarded as the
         * verify code of requestPhoneRegister.
         */
        private final String captcha;

        IsRegisteredCallback(AccountSdkVerifyPhoneActivity activity, String phoneCC, String phone, String password, String captcha, RegisterStepListener listener) {
            activityRef = new WeakReference<AccountSdkVerifyPhoneActivity>(activity);
            listenerRef = new WeakReference<RegisterStepListener>(listener);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.password = password;
            this.captcha = captcha;

            activity.track(this);
            activity.track(listener);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            // The activity may have been collected or may be finishing when the reply arrives; in
            // either case the reply is dropped and nothing is shown.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            if (statusCode == 200) {
                // Read once for the whole reply. It may be null if the listener was collected, so
                // each use below checks it.
                final RegisterStepListener listener = listenerRef.get();
                try {
                    AccountSdkIsRegisteredBean accountSdkIsRegisteredBean = JsonUtils.fromJson(responseStr, AccountSdkIsRegisteredBean.class);
                    if (accountSdkIsRegisteredBean != null) {
                        AccountSdkIsRegisteredBean.MetaBean metaBean = accountSdkIsRegisteredBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            AccountSdkIsRegisteredBean.ResponseInfo responseInfo = accountSdkIsRegisteredBean.getResponse();
                            // A code-0 reply without a response block falls through every branch
                            // and shows nothing.
                            if (responseInfo != null && !TextUtils.isEmpty(responseInfo.getIs_registered() + "")) {
                                // 0 continues the chain with the same values. Any other value
                                // calls onPasswordNotSet and shows the not-set-password text
                                // instead of registering.
                                if (responseInfo.getIs_registered() == 0) {
                                    requestPhoneRegister(activity, phoneCC, phone, password, captcha, listener);
                                } else {
                                    if (listener != null)
                                        listener.onPasswordNotSet();
                                    postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_register_phone_not_set_pwd));
                                }
                            }
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                            // A non-zero code reaches here only with a non-empty message, so 20162
                            // both calls onCodeRateLimited and shows the server text. A non-zero
                            // code with an empty message shows nothing.
                            if (metaBean.getCode() == 20162) {
                                if (listener != null)
                                    listener.onCodeRateLimited();
                            }
                            postErrorMessage(activity, metaBean.getMsg());
                        }
                    } else {
                        // Unlike PhoneRegisterCallback, which returns silently on a null bean,
                        // this handler shows the generic error.
                        postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            } else {
                postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));

            }
        }
    }

    /**
     * Reply handler for the final register call. On success the listener is notified before
     * onPhoneLoginSucceeded, so it runs ahead of LoginSuccessUtil.
     */
    private static class PhoneRegisterCallback extends StringResponseHandler {
        private final WeakReference<AccountSdkVerifyPhoneActivity> activityRef;
        private final String phoneCC;
        private final String phone;
        private final String password;
        private final String captcha;
        private final WeakReference<RegisterStepListener> listenerRef;

        PhoneRegisterCallback(AccountSdkVerifyPhoneActivity activity, String phoneCC, String phone, String password, String verifyCode, RegisterStepListener listener) {
            this.activityRef = new WeakReference<AccountSdkVerifyPhoneActivity>(activity);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.password = password;
            // The verify code is stored under the name captcha.
            this.captcha = verifyCode;
            this.listenerRef = new WeakReference<RegisterStepListener>(listener);

            activity.track(this);
            activity.track(listener);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            if (statusCode == 200) {
                try {
                    final RegisterStepListener listener = listenerRef.get();
                    AccountSdkLoginResponseBean bean = JsonUtils.fromJson(responseStr, AccountSdkLoginResponseBean.class);
                    // A null bean returns with the host already dismissed and no message.
                    if (bean == null) {
                        return;
                    }
                    AccountSdkLoginResponseBean.MetaBean metaBean = bean.getMeta();

                    // Code 0 registers and logs in. 21328 shows the text and cancels the countdown
                    // on the UI thread. 21304 calls onRegisterCodeInvalid and then shows the text.
                    // Other codes show their text only when it is non-empty.
                    if (metaBean != null && metaBean.getCode() == 0) {
                        if (listener != null)
                            listener.onRegisterSucceeded();
                        onPhoneLoginSucceeded(activity, bean);
                    } else if (metaBean != null && metaBean.getCode() == 21328) {
                        postErrorMessage(activity, metaBean.getMsg());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.cancelCountDown();
                            }
                        });
                    } else if (metaBean != null && metaBean.getCode() == 21304) {
                        if (listener != null)
                            listener.onRegisterCodeInvalid();
                        postErrorMessage(activity, metaBean.getMsg());
                    } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                        postErrorMessage(activity, metaBean.getMsg());
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            } else {
                postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }
    }

    /**
     * Reply handler for requestPhoneSmsCode. It keeps the ImageView weakly so it can be handed to
     * CaptchaDialogHelper on a captcha error, and it passes the view, not a listener, to
     * activity.track.
     */
    private static class SmsCodeCallback extends StringResponseHandler {
        private final String phoneCC;
        private final String phone;
        private final String password;
        /**
         * Holds the signed captcha from requestPhoneSmsCode, or null when none was entered.
         */
        private final String captcha;
        private final WeakReference<AccountSdkVerifyPhoneActivity> activityRef;
        private final WeakReference<ImageView> viewRef;

        SmsCodeCallback(AccountSdkVerifyPhoneActivity activity, String countryCode, String phone, String password, ImageView view, String captcha) {
            this.activityRef = new WeakReference<AccountSdkVerifyPhoneActivity>(activity);
            this.phoneCC = countryCode;
            this.phone = phone;
            this.password = password;
            this.captcha = captcha;
            this.viewRef = new WeakReference<ImageView>(view);

            activity.track(view);
            activity.track(this);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            if (statusCode == 200) {
                try {
                    AccountSdkSmsVerifyBean bean = JsonUtils.fromJson(responseStr, AccountSdkSmsVerifyBean.class);
                    if (bean == null || bean.getMeta() == null) {
                        // A null bean or a missing meta block shows the generic error before
                        // returning.
                        showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        return;
                    }
                    AccountSdkSmsVerifyBean.MetaBean metaBean = bean.getMeta();

                    if (metaBean != null && metaBean.getCode() == 0) {
                        // On success, loading is hidden and the entered values are packed into a
                        // data bean with from set to 1. The bean goes to
                        // AccountSdkVerifyPhoneActivity.start4, and the countdown is started on
                        // this activity with 60.
                        activity.hideLoading();
                        AccountSdkVerifyPhoneDataBean data = new AccountSdkVerifyPhoneDataBean();
                        data.setFrom(1);
                        data.setPhoneCC(phoneCC);
                        data.setPhoneNum(phone);
                        data.setPwd(password);
                        data.setCaptcha(captcha);
                        AccountSdkVerifyPhoneActivity.start4(activity, data);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.startCountDown(60L);
                            }
                        });
                    } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                        // This branch needs 40719 together with a non-empty message. A 40719 with
                        // an empty message falls through to the later checks and ends at
                        // CaptchaDialogHelper.
                        activity.hideLoading();
                        String appealUrl = AccountAppealHelper.buildPhoneAppealUrl(phoneCC, phone);
                        AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), appealUrl, metaBean.getSid());
                    } else if (metaBean != null && metaBean.getCode() == 20162) {
                        // 20162 cancels the countdown and clears the entered code on the UI
                        // thread. Loading is hidden directly, not through runOnUiThread.
                        activity.hideLoading();
                        showErrorMessage(activity, metaBean.getMsg());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.cancelCountDown();
                                activity.clearInputCode();
                            }
                        });
                    } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), viewRef.get(), new CaptchaDialogHelper.CaptchaSubmitListener() {
                        @Override
                        public void onCaptchaSubmit(String captcha, ImageView view) {
                            // Runs when the captcha dialog is submitted. It repeats the SMS
                            // request with the raw captcha, which requestPhoneSmsCode signs again,
                            // and with the view that the helper passes back.
                            requestPhoneSmsCode(activity, phoneCC, phone, password, captcha, view);
                        }
                    })) {
                        // Reached only when handleCaptchaErrorCode returns false. When it returns
                        // true, the helper has taken the code and no message is shown here.
                        activity.hideLoading();
                        postErrorMessage(activity, metaBean.getMsg());
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            } else {
                // A non-200 status shows the generic text without reading the body.
                showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }
    }

    /**
     * Reply handler for requestVoiceVerifyCode. It keeps the type and number so a captcha retry
     * can repeat the same voice request.
     */
    private static class VoiceCodeCallback extends StringResponseHandler {
        private final WeakReference<AccountSdkVerifyPhoneActivity> activityRef;
        private final WeakReference<ImageView> viewRef;
        private final String phone;
        private final String phoneCC;
        private final String type;

        VoiceCodeCallback(AccountSdkVerifyPhoneActivity activity, String type, String phoneCC, String phone, ImageView view) {
            this.activityRef = new WeakReference<AccountSdkVerifyPhoneActivity>(activity);
            this.viewRef = new WeakReference<ImageView>(view);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.type = type;

            activity.track(this);
            activity.track(view);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
            final AccountSdkVerifyPhoneActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            if (statusCode == 200) {
                try {
                    AccountSdkResponseBaseBean baseBean = JsonUtils.fromJson(responseStr, AccountSdkResponseBaseBean.class);
                    if (baseBean == null || baseBean.getMeta() == null) {
                        // A null parse result or missing meta block shows the generic error.
                        postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        return;
                    }
                    AccountSdkResponseBaseBean.MetaBean metaBean = baseBean.getMeta();
                    // On success, loading is hidden and the countdown started with 60, both inside
                    // one runOnUiThread call.
                    if (metaBean != null && metaBean.getCode() == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideLoading();
                                activity.startCountDown(60L);
                            }
                        });
                    } else if (metaBean != null && metaBean.getCode() == 20162) {
                        // 20162 toasts the server text, then cancels the countdown, clears the
                        // entered code and hides loading on the UI thread.
                        showErrorMessage(activity, metaBean.getMsg());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.cancelCountDown();
                                activity.clearInputCode();
                                activity.hideLoading();
                            }
                        });
                    } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), viewRef.get(), new CaptchaDialogHelper.CaptchaSubmitListener() {
                        @Override
                        public void onCaptchaSubmit(String captcha, ImageView view) {
                            // Repeats the voice request with the submitted raw captcha and the
                            // view from the helper. requestVoiceVerifyCode signs the captcha
                            // again.
                            requestVoiceVerifyCode(activity, type, phoneCC, phone, captcha, view);
                        }
                    })) {
                        // Reached only when handleCaptchaErrorCode returns false, meaning the
                        // helper did not take the code.
                        activity.hideLoading();
                        postErrorMessage(activity, metaBean.getMsg());
                    }
                } catch (Exception e) {
                    // This catch takes any Exception, not only JSON syntax errors, so a failure
                    // inside the branches above also ends in the generic error text.
                    e.printStackTrace();
                    postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            } else {
                postErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }
    }

}
