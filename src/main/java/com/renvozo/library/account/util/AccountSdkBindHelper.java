/*
 * Sends bind-phone requests to the account API and turns the server's answer into listener calls
 * on the UI thread. Both public request methods build the same parameter map, sign it, add the
 * access token header when there is one, show a loading indicator and enqueue the request with a
 * response handler. SmsRequestCallback handles the plain request. CaptchaRequestCallback handles
 * the captcha-capable one: on an error code it can hand control to CaptchaDialogHelper, whose
 * submit action calls bindPhoneWithCaptcha again with the entered captcha. Both handlers hold the
 * activity and listener weakly, and notifyFailure is their shared failure path.
 */
package com.renvozo.library.account.util;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.bean.AccountSdkVerifyPhoneDataBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.webview.core.CommonWebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.AccountApi;
import app.net.download.StringResponseHandler;
import account.eventbus.AccountSdkFacade;
import account.config.JsonUtils;
import app.login.AccountAppealHelper;

/**
 * Static helpers only; every request's context travels inside its handler instance rather than in
 * shared fields.
 */
public class AccountSdkBindHelper {

    /**
     * 绑定结果回调，此接口回调在 UI 线程中执行
     */
    public interface BindResultListener {
        @MainThread
        void onSuccess();
        @MainThread
        void onFailure();
    }

    /**
     * Requires a non-null listener, because SmsRequestCallback drops the whole response when its
     * listener reference is null. A null or FULL_SCREEN sceneType sends no scene_type.
     */
    public static void bindPhone(final BaseAccountSdkActivity activity, @Nullable
    final SceneType sceneType,String phoneCC, String phone, @NonNull final BindResultListener callback) {
        AccountSdkLoginUtils.showLoading(activity);
        String accessToken = AccountSdkFacade.getAccessToken();
        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.BIND_PHONE_PATH);
        final HashMap<String, String> params = AccountApi.createParams();
        params.put("phone_cc", phoneCC);
        params.put("phone", phone);
        params.put("type", "bind_phone");
        // For example, FULL_SCREEN adds nothing, while any other scene adds its getType() string
        // as scene_type.
        if (sceneType != null && !SceneType.FULL_SCREEN.equals(sceneType)) {
            params.put("scene_type", sceneType.getType());
        }
        // When auto mode is on, ignore_already_registered=1 is added.
        if (AccountSdkFacade.isAutoEnabled()) {
            params.put("ignore_already_registered", "1");
        }
        // Signing runs only after every parameter is in the map, so all of them are handed to
        // signRequest. Anything put into params after this line would be outside what was passed.
        AccountApi.signRequest(request, false, accessToken, params, false);
        // The token goes to signRequest even when empty, but the Access-Token header is added only
        // for a non-empty token.
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
        // The call is asynchronous. The loading shown above is dismissed only by the handler, and
        // only while it still holds both the activity and the listener.
        HttpClient.getInstance().enqueue(request,new SmsRequestCallback(activity,callback));
    }

    /**
     * The first attempt usually passes a null captcha, so no captcha parameter is sent. Retries
     * come from the captcha dialog's submit listener with the user's input and the dialog's
     * ImageView. The callback may be null, and then success opens the phone verification screen
     * instead.
     */
    public static void bindPhoneWithCaptcha(final BaseAccountSdkActivity activity, String phoneCC,
                                            final String phone, final String platform,
                                            final String loginData, @Nullable String captcha,
                                            final ImageView ivCaptcha,
                                            final BindResultListener callback,
                                            final CommonWebView webView, @Nullable final SceneType sceneType) {
        AccountSdkLoginUtils.showLoading(activity);
        String accessToken = AccountSdkFacade.getAccessToken();
        HttpRequest2 request = new HttpRequest2();
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.BIND_PHONE_PATH);
        final HashMap<String, String> params = AccountApi.createParams();
        params.put("phone_cc", phoneCC);
        params.put("phone", phone);
        params.put("type", "bind_phone");
        if (!TextUtils.isEmpty(captcha)) {
            // The captcha is not sent as typed; it is first passed through
            // AccountAppealHelper.generateSign.
            params.put("captcha", AccountAppealHelper.generateSign(captcha));
        }
        if (sceneType != null && !SceneType.FULL_SCREEN.equals(sceneType)) {
            params.put("scene_type", sceneType.getType());
        }
        if (AccountSdkFacade.isAutoEnabled()) {
            params.put("ignore_already_registered", "1");
        }
        AccountApi.signRequest(request, false, accessToken, params, false);
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
        // The handler keeps every argument it needs to rebuild this exact request on a captcha
        // retry.
        final CaptchaRequestCallback captchaRequestCallback = new CaptchaRequestCallback(activity,phoneCC,phone,platform,loginData,
                ivCaptcha,callback,webView,sceneType);
        HttpClient.getInstance().enqueue(request,captchaRequestCallback);
    }

    /**
     * Accepts a null listener, which the captcha path can pass. In that case only the toast is
     * shown.
     */
    private static void notifyFailure(final BaseAccountSdkActivity activity, final String toastMsg, @Nullable final BindResultListener callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The finishing check runs inside the posted Runnable, so it reflects the
                // activity's state when the code runs, not when it was posted.
                if (activity.isFinishing()) {
                    return;
                }
                activity.showToast(toastMsg);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * A view cannot travel through an Intent, so the WebView is placed in a static field of the
     * target activity before it starts. The result returns to this activity under request code 18.
     */
    public static void startVerifyPhoneActivity(final BaseAccountSdkActivity activity, final String phoneCC,
                                                final String phoneNum, final String platform,
                                                final String loginData, final CommonWebView webView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountSdkVerifyPhoneActivity.webView = webView;
                Intent intent = new Intent(activity, AccountSdkVerifyPhoneActivity.class);
                AccountSdkVerifyPhoneDataBean bean = new AccountSdkVerifyPhoneDataBean();
                bean.setFrom(2);
                bean.setPhoneCC(phoneCC);
                bean.setPhoneNum(phoneNum);
                bean.setPlatform(platform);
                bean.setLoginData(loginData);
                intent.putExtra("verify_data", bean);
                activity.startActivityForResult(intent, 18);
            }
        });
    }

    /**
     * With weak references, a pending request does not keep a closed activity or its listener
     * alive. If either has been collected, the response is ignored entirely, including the loading
     * dismissal.
     */
    private static class SmsRequestCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final WeakReference<BindResultListener> callbackRef;

        SmsRequestCallback(BaseAccountSdkActivity activity, BindResultListener callback) {
            activityRef = new WeakReference<>(activity);
            callbackRef = new WeakReference<>(callback);
            // The listener and this handler are both registered with the activity through
            // registerReleasable.
            activity.registerReleasable(callback);
            activity.registerReleasable(this);
        }

        @Override
        public void onException(HttpRequest2 request,Exception e) {
            // Logging happens before the reference checks, so errors are logged even when the
            // result is then dropped.
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.log("AccountSdkBindUtil requestSmsVerify:onException " + e.toString());
            }
            BaseAccountSdkActivity activity = activityRef.get();
            BindResultListener callback = callbackRef.get();
            // Both the activity and the listener must still exist; otherwise nothing is shown.
            if (activity == null || callback == null) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
        }

        @Override
        public void onResponse(int statusCode,Map<String, List<String>> headers,String responseBody) {
            BaseAccountSdkActivity activity = activityRef.get();
            BindResultListener callback = callbackRef.get();
            if (activity == null || callback == null) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            // Success needs both HTTP 200 and meta code 0. Every other outcome ends in
            // notifyFailure.
            if (statusCode == 200) {
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.log("AccountSdkBindUtil requestSmsVerify:" + responseBody);
                }
                try {
                    // Only JsonSyntaxException is caught here. A null bean or a missing meta is
                    // handled by the branches below.
                    AccountSdkSmsVerifyBean responseBean = JsonUtils.fromJson(responseBody, AccountSdkSmsVerifyBean.class);
                    if (responseBean != null) {
                        AccountSdkSmsVerifyBean.MetaBean metaBean = responseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            // The success path checks isFinishing before posting; the failure path
                            // relies on the check inside notifyFailure.
                            if (!activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                            }
                        } else {
                            // The server's msg is shown when it is non-empty. Otherwise the
                            // generic request-error string is used.
                            if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                                notifyFailure(activity, metaBean.getMsg(), callback);
                            } else {
                                notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
                            }
                        }
                    } else {
                        notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
                    }
                } catch (JsonSyntaxException e) {
                    notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
                }
            } else {
                notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
            }
        }
    }

    /**
     * Besides the weak activity and listener, it holds the WebView and the captcha ImageView
     * weakly, and the request strings strongly, so a captcha retry can rebuild the request.
     */
    private static class CaptchaRequestCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final WeakReference<BindResultListener> callbackRef;
        private final WeakReference<CommonWebView> webViewRef;
        private final WeakReference<ImageView> imageViewRef;
        private final String phoneCC;
        private final String phone;
        private final String platform;
        private final String loginData;
        private final SceneType sceneType;

        CaptchaRequestCallback(BaseAccountSdkActivity activity, String phoneCC,
                               String phone, String platform, String loginData,
                               ImageView iv, BindResultListener callback,
                               CommonWebView webView, SceneType sceneType) {
            activityRef = new WeakReference<>(activity);
            callbackRef = new WeakReference<>(callback);
            webViewRef = new WeakReference<>(webView);
            imageViewRef = new WeakReference<>(iv);
            this.phoneCC = phoneCC;
            this.phone = phone;
            this.platform = platform;
            this.loginData = loginData;
            this.sceneType = sceneType;
            // Registers the handler, the listener, the WebView and the ImageView with the
            // activity.
            activity.registerReleasable(this);
            activity.registerReleasable(callback);
            activity.registerReleasable(webView);
            activity.registerReleasable(iv);
        }

        @Override
        public void onException(HttpRequest2 request,Exception e) {
            BaseAccountSdkActivity activity = activityRef.get();
            // Only the activity is required here. The listener may be null, whether it was never
            // given or has been collected, and is passed on as it is.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callbackRef.get());
        }

        @Override
        public void onResponse(int statusCode,Map<String, List<String>> headers,String responseBody) {
            final BaseAccountSdkActivity activity = activityRef.get();
            final CommonWebView webView = webViewRef.get();
            final BindResultListener callback = callbackRef.get();
            final ImageView ivCaptcha = imageViewRef.get();
            // Views and listener are read before this check, and any of them may already be null.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AccountSdkLoginUtils.dismissLoading(activity);
            if (statusCode == 200) {
                try {
                    AccountSdkSmsVerifyBean responseBean = JsonUtils.fromJson(responseBody, AccountSdkSmsVerifyBean.class);
                    if (responseBean != null) {
                        AccountSdkSmsVerifyBean.MetaBean metaBean = responseBean.getMeta();
                        if (metaBean != null && metaBean.getCode() == 0) {
                            activity.dismissProgress();
                            // The weak listener returns null both when none was supplied and when
                            // it has been collected, and either case opens the verify-phone
                            // screen.
                            if (callback == null) {
                                //没有回调时进入手机号验证页面
                                startVerifyPhoneActivity(activity, phoneCC, phone, platform, loginData, webView);
                            } else {
                                if (!activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess();
                                        }
                                    });
                                }
                            }
                        } else {
                            // A non-null meta sends its code and message to
                            // CaptchaDialogHelper.handleCaptchaErrorCode. A true result ends
                            // handling here, and neither progress dismissal nor failure happens at
                            // this point. A false result, or a missing meta, falls through to
                            // dismissProgress and notifyFailure.
                            boolean dismiss = false;
                            if (metaBean != null) {
                                dismiss = CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), ivCaptcha, new CaptchaDialogHelper.CaptchaSubmitListener() {

                                    @Override
                                    public void onCaptchaSubmit(@Nullable String captcha, ImageView iv) {
                                        // Each submit issues a full new request with a new
                                        // CaptchaRequestCallback. This repeats for as long as the
                                        // server returns a code the helper handles.
                                        bindPhoneWithCaptcha(activity, phoneCC, phone, platform,
                                                loginData, captcha, iv, callback, webView, sceneType);
                                    }
                                });
                            }
                            if (!dismiss) {
                                activity.dismissProgress();
                                // When meta exists, its msg is used even if empty; the generic
                                // string is used only when meta is missing.
                                notifyFailure(activity, metaBean != null ? metaBean.getMsg()
                                        : activity.getString(R.string.accountsdk_login_request_error), callback);
                            }
                        }
                    } else {
                        // A body that parses to null is treated as a failure with the generic
                        // message.
                        activity.dismissProgress();
                        notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON and non-200 statuses both fail with the generic message
                    // through notifyFailure.
                    notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
                }
            } else {
                notifyFailure(activity, activity.getString(R.string.accountsdk_login_request_error), callback);
            }
        }
    }
}
