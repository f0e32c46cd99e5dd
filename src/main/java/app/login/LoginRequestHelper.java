/*
 * Sends an email-and-password login request and turns the reply into the next screen or a message.
 * loginByEmail builds signed form parameters and passes the request to the shared HTTP client with
 * an EmailLoginCallback. The callback dismisses host dialogs, parses the reply and branches on the
 * meta code: success handling, a confirm dialog, a web verification page, the captcha flow or an
 * error message. A submitted captcha calls loginByEmail again, so each retry is a new request.
 */
package app.login;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.CaptchaDialogHelper;

import app.net.download.StringResponseHandler;
import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;
import events.EventDispatcher;
import event.MessageEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号相关网络请求
 *
 */
public class LoginRequestHelper {

    /**
     * Posts the message as a MessageEvent on the calling thread, then shows it on the activity
     * through runOnUiThread, so it is safe to call from an HTTP callback thread.
     */
    public static void showMessage(final BaseAccountSdkActivity activity, final String message) {
        EventDispatcher.getInstance().post(new MessageEvent(message));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showError(message);
            }
        });
    }

    /**
     * Dismisses host dialogs before sending, so a retry after a captcha starts from a clear
     * screen. Captcha is optional; an empty value sends no captcha parameter.
     */
    public static void loginByEmail(final BaseAccountSdkActivity activity, final String email, final String password, final String captcha, final ImageView imageView, final SceneType sceneType) {
        AccountSdkLoginUtils.dismissHostDialogs(activity);

        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.url(AccountSdkFacade.getClientSecret() + AccountApi.LOGIN_PATH);
        HashMap<String, String> map = AccountApi.getCommonParams();
        map.put("client_secret", AccountSdkFacade.getClientSecretValue());
        map.put("grant_type", "email");
        map.put("email", email);
        map.put("password", password);
        map.put("is_register", "0");
        if (!TextUtils.isEmpty(captcha)) {
            // The captcha is sent in the form returned by generateSign, not as the text the user
            // typed.
            map.put("captcha", AccountAppealHelper.generateSign(captcha));
        }

        // Signing runs after every parameter is in the map, so values added later would not be
        // covered.
        AccountApi.addSignedParams(httpRequest, false, "", map, false);

        AccountApi.getHttpClient().execute(httpRequest, new EmailLoginCallback(activity, email, password, imageView, sceneType));
    }

    /**
     * The activity may be null here, because the callback passes it on even after the weak
     * reference has cleared. The event code reported depends on whether the response marks a
     * registration.
     */
    public static void handleLoginSuccess(@Nullable BaseAccountSdkActivity activity, AccountSdkLoginResponseBean loginBean, SceneType sceneType) {
        String userJson = JsonUtils.toJson(loginBean.getResponse());
        if (loginBean.getResponse().isRegister_process()) {
            StatisticsReporter.reportEvent(sceneType, "8", "3", "C8A3L1");
        } else {
            StatisticsReporter.reportEvent(sceneType, "9", "3", "C9A3L1");
        }
        LoginSuccessUtil.handleLoginSuccess(activity, 0, "", userJson, false);
    }

    private static class EmailLoginCallback extends StringResponseHandler {

        /**
         * Weak references let a pending request finish without holding the activity or image view
         * alive.
         */
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final WeakReference<ImageView> imageViewRef;
        private final String email;
        private final String password;
        private final SceneType sceneType;

        EmailLoginCallback(BaseAccountSdkActivity activity, String email, String password, ImageView imageView, SceneType sceneType) {
            this.activityRef = new WeakReference<>(activity);
            this.imageViewRef = new WeakReference<>(imageView);
            this.email = email;
            this.password = password;
            this.sceneType = sceneType;

            // Registers both this callback and the image view with the activity through
            // addBinding.
            activity.addBinding(this);
            activity.addBinding(imageView);
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            BaseAccountSdkActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AccountSdkLoginUtils.dismissHost(activity);
                showMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String content) {
            BaseAccountSdkActivity activity = activityRef.get();
            // Checked once per reply. Later UI steps run only when the activity is still present
            // and not finishing.
            boolean isActivityVisible = activity != null && !activity.isFinishing();
            if (isActivityVisible) {
                AccountSdkLoginUtils.dismissHost(activity);
            }

            if (statusCode == 200) {
                try {
                    AccountSdkLoginResponseBean loginBean = JsonUtils.fromJson(content, AccountSdkLoginResponseBean.class);
                    if (loginBean != null) {
                        AccountSdkLoginResponseBean.MetaBean metaBean = loginBean.getMeta();
                        // Only meta code 0 counts as success. A null bean or null meta shows
                        // nothing and leaves loading as it is.
                        if (metaBean != null && metaBean.getCode() == 0) {
                            if (isActivityVisible) {
                                activity.dismissLoading();
                            }
                            handleLoginSuccess(activity, loginBean, sceneType);
                        } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                            // Code 40719 with a message opens a confirm dialog that carries an
                            // appeal URL built from this email and the reply's sid.
                            if (isActivityVisible) {
                                activity.dismissLoading();
                                AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), AccountAppealHelper.buildEmailAppealUrl(email), metaBean.getSid());
                            }
                        } else if (metaBean != null && metaBean.getCode() == 26083 && !TextUtils.isEmpty(metaBean.getMsg())) {
                            // Code 26083 with a message shows it, then opens the login-protection
                            // page in a web view with the reply's sid appended as a parameter.
                            if (isActivityVisible) {
                                activity.dismissLoading();
                                showMessage(activity, metaBean.getMsg());
                                String params = "&sid=" + metaBean.getSid();
                                AccountSdkWebViewActivity.start(activity, AccountSdkFacade.getLoginClientId(), "/index.html#/client/dispatch?action=login_protect_verify", params);
                            }
                        } else if (metaBean != null && !CaptchaDialogHelper.handleCaptchaErrorCode(activity, metaBean.getCode(), metaBean.getMsg(), imageViewRef.get(), new CaptchaDialogHelper.CaptchaSubmitListener() {
                            @Override
                            public void onCaptchaSubmit(String captcha, ImageView imageView) {
                                // Each captcha submitted from the dialog restarts the whole email
                                // login with the same email, password and scene, using the image
                                // view the helper supplies.
                                loginByEmail(activity, email, password, captcha, imageView, sceneType);
                            }
                        })) {
                            // Reached only when handleCaptchaErrorCode returns false, meaning the
                            // code was not treated as a captcha case; the server message is shown
                            // instead.
                            if (isActivityVisible) {
                                activity.dismissLoading();
                                showMessage(activity, metaBean.getMsg());
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // Malformed JSON and non-200 statuses both fall back to the same generic
                    // request-error string.
                    if (isActivityVisible) {
                        showMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                }
            } else {
                if (isActivityVisible) {
                    showMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        }
    }

}
