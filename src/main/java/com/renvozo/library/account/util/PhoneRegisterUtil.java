/*
 * Drives phone sign-up as two chained requests: the password goes to the check endpoint, and only
 * when the server accepts it is an SMS code requested for the number, after which the phone
 * verification screen opens. Each step carries the country code, number, password and captcha data
 * forward in its callback's fields rather than in shared state. Captcha challenges on the SMS step
 * are handed to CaptchaDialogHelper and retried through requestSmsCode, and one server code opens
 * an appeal dialog instead. Callbacks hold the activity and captcha view weakly and report errors
 * as toasts through showError.
 */
package com.renvozo.library.account.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkResponseBaseBean;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.bean.AccountSdkVerifyPhoneDataBean;
import account.config.JsonUtils;
import app.login.AccountAppealHelper;
import account.eventbus.AccountSdkFacade;
import app.net.download.StringResponseHandler;
import api.AccountApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneRegisterUtil {

    /**
     * Handles the password check for phone sign-up: on meta code 0 it starts the SMS request with
     * the stored raw token; otherwise it toasts the server message or the generic request error.
     */
    private static class RegisterPhoneCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        /**
         * The raw captcha token from requestPhoneRegister; requestSmsCode signs it before sending.
         */
        private final String captcha;
        private final String phone;
        private final String phoneCC;
        private final String password;
        private final WeakReference<ImageView> viewRef;

        RegisterPhoneCallback(BaseAccountSdkActivity activity, String phoneCC, String phone, String password, String token, ImageView viewCaptcha) {
            this.activityRef = new WeakReference<>(activity);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.password = password;
            this.captcha = token;
            this.viewRef = new WeakReference<>(viewCaptcha);
            activity.holdReference(this);
            activity.holdReference(viewCaptcha);
        }

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AccountSdkLoginUtils.dismissLoading(activity);
                String error = activity.getResources().getString(R.string.accountsdk_login_request_error);
                PhoneRegisterUtil.showError(activity, error);
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headerFields, String responseBody) {
            boolean hasActivity;
            BaseAccountSdkActivity activity = this.activityRef.get();
            // A finishing screen counts as absent, so no dialog is dismissed and no toast is shown
            // for it.
            if (activity == null || activity.isFinishing()) {
                hasActivity = false;
            } else {
                hasActivity = true;
            }
            if (hasActivity) {
                AccountSdkLoginUtils.dismissLoading(activity);
            }
            // A non-200 status, a null body or bad JSON each end in the generic request error, and
            // only while the screen is present.
            if (statusCode == 200) {
                try {
                    AccountSdkResponseBaseBean sdkResponseBaseBean = JsonUtils.fromJson(responseBody, AccountSdkResponseBaseBean.class);
                    if (sdkResponseBaseBean != null) {
                        AccountSdkResponseBaseBean.MetaBean metaBean = sdkResponseBaseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0 && hasActivity) {
                            // This is gated on hasActivity, so the SMS request starts only
                            // while the screen is present and not finishing.
                            PhoneRegisterUtil.requestSmsCode(activity, this.phoneCC, this.phone, this.password, this.captcha, this.viewRef.get());
                        } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg()) && hasActivity) {
                            PhoneRegisterUtil.showError(activity, metaBean.getMsg());
                        }
                    } else if (hasActivity) {
                        PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    if (hasActivity) {
                        PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                }
            } else if (hasActivity) {
                PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }
    }

    /**
     * Handles the SMS-code reply. Code 0 opens the verify screen; code 40719 with a message opens
     * an appeal dialog for this number; any other code goes to CaptchaDialogHelper, and its
     * message is toasted only if the helper returns false. A null meta shows nothing.
     */
    private static class SendSmsCodeCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        /**
         * Holds the signed captcha from requestSmsCode, or null when no token was given, and is
         * handed to the verify screen.
         */
        private final String captcha;
        private final String phone;
        private final String phoneCC;
        private final String password;
        private final WeakReference<ImageView> viewRef;

        /**
         * The image view comes before the token here, the reverse of RegisterPhoneCallback's
         * parameter order.
         */
        SendSmsCodeCallback(BaseAccountSdkActivity activity, String phoneCC, String phone, String password, ImageView viewCaptcha, String token) {
            this.activityRef = new WeakReference<>(activity);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.password = password;
            this.viewRef = new WeakReference<>(viewCaptcha);
            this.captcha = token;
            activity.holdReference(this);
            activity.holdReference(viewCaptcha);
        }

        @Override
        public void onException(HttpRequest2 request, Exception exception) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AccountSdkLoginUtils.dismissLoading(activity);
                String error = activity.getResources().getString(R.string.accountsdk_login_request_error);
                PhoneRegisterUtil.showError(activity, error);
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headerFields, String responseBody) {
            BaseAccountSdkActivity activity = this.activityRef.get();
            // Read once so the captcha helper gets the view, or null if it has been collected.
            ImageView viewCaptcha = this.viewRef.get();
            if (activity != null && !activity.isFinishing()) {
                AccountSdkLoginUtils.dismissLoading(activity);
                if (statusCode == 200) {
                    try {
                        AccountSdkSmsVerifyBean sdkSmsVerifyBean = JsonUtils.fromJson(responseBody, AccountSdkSmsVerifyBean.class);
                        if (sdkSmsVerifyBean != null) {
                            AccountSdkSmsVerifyBean.MetaBean metaBean = sdkSmsVerifyBean.getMeta();
                            if (metaBean == null || metaBean.getCode() != 0) {
                                if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                                    activity.hideKeyboard();
                                    AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), AccountAppealHelper.buildPhoneAppealUrl(this.phoneCC, this.phone), metaBean.getSid());
                                } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), viewCaptcha, new CaptchaDialogHelper.CaptchaSubmitListener() {
                                    @Override
                                    public void onCaptchaSubmit(String token, ImageView imageView) {
                                        // A solved captcha reruns requestSmsCode with the new
                                        // token, which signs it and creates a fresh callback.
                                        PhoneRegisterUtil.requestSmsCode(activity, SendSmsCodeCallback.this.phoneCC, SendSmsCodeCallback.this.phone, SendSmsCodeCallback.this.password, token, imageView);
                                    }
                                })) {
                                    activity.hideKeyboard();
                                    PhoneRegisterUtil.showError(activity, metaBean.getMsg());
                                }
                            } else {
                                activity.hideKeyboard();
                                // Bundles this attempt's number, country code, password and signed
                                // captcha for the verify screen; from is fixed at 1 on this path.
                                AccountSdkVerifyPhoneDataBean dataBean = new AccountSdkVerifyPhoneDataBean();
                                dataBean.setCaptcha(this.captcha);
                                dataBean.setFrom(1);
                                dataBean.setPhoneCC(this.phoneCC);
                                dataBean.setPhoneNum(this.phone);
                                dataBean.setPwd(this.password);
                                AccountSdkVerifyPhoneActivity.start4(activity, dataBean);
                            }
                        } else {
                            PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                } else {
                    PhoneRegisterUtil.showError(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        }
    }

    /**
     * Only toasts on the UI thread; unlike the email flow it posts no event and does not check
     * isFinishing, so every caller checks the activity first.
     */
    private static void showError(final BaseAccountSdkActivity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToast(message);
            }
        });
    }

    /**
     * Starts phone sign-up with a password check only, on the same check-password path used by
     * EmailRegisterUtil.checkPassword. The number, country code, token and view ride along in the
     * callback until the server accepts the password.
     */
    public static void requestPhoneRegister(final BaseAccountSdkActivity activity, final String phoneCC, final String phone, final String password, final String token, final ImageView viewCaptcha) {
        AccountSdkLoginUtils.showLoading(activity);
        HttpRequest2 request = new HttpRequest2();
        String realURL = AccountSdkFacade.getClientSecret() + AccountApi.PATH_CHECK_PASSWORD;
        request.url(realURL);
        HashMap<String, String> outterParams = AccountApi.getCommonParams();
        outterParams.put("password", password);
        AccountApi.addCommonParams(request, false, "", outterParams, false);
        AccountApi.getHttpClient().requestAsync(request, new RegisterPhoneCallback(activity, phoneCC, phone, password, token, viewCaptcha));
    }

    /**
     * Requests a registration SMS with ignore_already_registered set to 1. With a non-empty token,
     * the signed value is sent as captcha and kept for the verify screen; otherwise sign stays
     * null and no captcha field is sent.
     */
    private static void requestSmsCode(BaseAccountSdkActivity activity, String phoneCC, String phone, String password, String token, ImageView viewCaptcha) {
        AccountSdkLoginUtils.showLoading(activity);
        // The country code and number are logged only when the debug level is anything other than
        // NONE.
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("requestLoginSmsVerify :" + phoneCC + " | " + phone);
        }
        HttpRequest2 request = new HttpRequest2();
        String realURL = AccountSdkFacade.getClientSecret() + AccountApi.PATH_SMS_VERIFY;
        request.url(realURL);
        HashMap<String, String> outterParams = AccountApi.getCommonParams();
        outterParams.put("phone_cc", phoneCC);
        outterParams.put("phone", phone);
        outterParams.put("type", "register");
        outterParams.put("ignore_already_registered", "1");
        String sign = null;
        if (!TextUtils.isEmpty(token)) {
            sign = AccountAppealHelper.generateSign(token);
            outterParams.put("captcha", sign);
        }
        AccountApi.addCommonParams(request, false, "", outterParams, false);
        AccountApi.getHttpClient().requestAsync(request, new SendSmsCodeCallback(activity, phoneCC, phone, password, viewCaptcha, sign));
    }
}
