/*
 * Sends a phone-and-password login to the access-token endpoint and turns the server's reply into
 * UI actions on the calling activity. requestAccessToken builds the form parameters and enqueues a
 * LoginResponseCallback. That callback reads the meta code from the JSON reply and then does one
 * of these: finishes the login through successAction, opens a dialog or web page, hands the code
 * to CaptchaDialogHelper, or shows an error. The static retryCount and retryPhone persist across
 * requests, so repeated code-21402 replies are counted per phone until a success or a different
 * phone resets the count. setPwdDialog and pwdErrorDialog hold the dialogs built by
 * SetPwdDialogRunnable and PwdErrorDialogRunnable.
 */
package app.login;

import com.renvozo.grace.http.HttpRequest2;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.renvozo.grace.http.c_2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.CaptchaDialogHelper;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import dialog.CommonDialog;
import org.greenrobot.eventbus.EventBus;
import app.model2.ReadOnlyText;
import app.net.download.StringResponseHandler;
import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneLogin {

    /** 记录验证出错无效的次数 */
    private static int retryCount;

    /** The phone that retryCount belongs to */
    private static String retryPhone;

    /**
     * Assigned by SetPwdDialogRunnable when it builds the dialog, and set back to null by that
     * dialog's dismiss listener.
     */
    static CommonDialog setPwdDialog;

    /**
     * Assigned by PwdErrorDialogRunnable when it builds the dialog, and set back to null by that
     * dialog's dismiss listener.
     */
    static CommonDialog pwdErrorDialog;

    /**
     * Posts the text as a ReadOnlyText event on the calling thread, then hands it to activity.I5
     * on the UI thread, so the network callbacks can call this from their own thread.
     */
    public static void showError(final BaseAccountSdkActivity activity, final String message) {
        EventBus.getDefault().post(new ReadOnlyText(message));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.I5(message);
            }
        });
    }

    /**
     * retryCount is static, incremented on the UI thread and reset by a success or another phone. Calls 1 and 2 show
     * the message; from the third call on, every call opens the password-error dialog instead.
     */
    private static void handleRetry(final BaseAccountSdkActivity activity, final String message, final AccountSdkPhoneExtra extra) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount <= 2) {
                    activity.I5(message);
                } else {
                    showPwdErrorDialog(activity, extra);
                }
            }
        });
    }

    /**
     * Builds a request to the API host's access-token path with grant_type "phone" plus the
     * credentials, then enqueues it. The new LoginResponseCallback keeps the same phone, area code
     * and password so a captcha retry can resend them. showHost here is paired with dismissHost in
     * every branch of the callback.
     */
    public static void requestAccessToken(
            BaseAccountSdkActivity activity,
            String phoneCc,
            String phone,
            String password,
            String captchaToken,
            ImageView captchaView
    ) {
        // The debug line carries the area code, phone and captcha token but not the password, and
        // is written only when the log level is not NONE.
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.a("requestAccessToken : " + phoneCc + "|" + phone + "|" + captchaToken);
        }
        AccountSdkLoginUtils.showHost(activity);

        final c_2 request = new c_2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.ACCESS_TOKEN_PATH);
        HashMap<String, String> param = AccountApi.getCommonParams();
        param.put("client_secret", AccountSdkFacade.getClientSecret());
        param.put("grant_type", "phone");
        param.put("phone_cc", phoneCc);
        param.put("phone", phone);
        param.put("password", password);
        // A null or empty token adds no captcha parameter; otherwise the token goes through
        // AccountAppealHelper.generateSign instead of being sent as given.
        if (!TextUtils.isEmpty(captchaToken)) {
            param.put("captcha", AccountAppealHelper.generateSign(captchaToken));
        }
        AccountApi.attachParams(request, false, "", param, false);
        AccountApi.getHttpClient().enqueue(request, new LoginResponseCallback(activity, phoneCc, phone, password, captchaView));
    }

    /**
     * Holds the activity and captcha view through weak references so a pending request does not
     * keep them reachable; every UI step first checks that the activity still exists and is not
     * finishing.
     */
    private static class LoginResponseCallback extends StringResponseHandler {

        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final String phoneCc;
        private final String phone;
        private final String password;
        private final WeakReference<ImageView> viewRef;

        LoginResponseCallback(
            BaseAccountSdkActivity activity,
            String phoneCc,
            String phone,
            String password,
            ImageView view
        ) {
            this.activityRef = new WeakReference<>(activity);
            this.phoneCc = phoneCc;
            this.phone = phone;
            this.password = password;
            this.viewRef = new WeakReference<>(view);
            activity.w5(this);
            activity.w5(view);
        }

        @Override
        public void onException(HttpRequest2 httpRequest, Exception e) {
            // Network failure: when the activity is gone or finishing, nothing is shown and the
            // failure is dropped.
            final BaseAccountSdkActivity activity = activityRef.get();
            boolean active = activity != null && !activity.isFinishing();
            if (active) {
                AccountSdkLoginUtils.dismissHost(activity);
                showError(activity, activity.getResources()
                    .getString(R.string.accountsdk_login_request_error));
            }
        }

        @Override
        public void onResponse(int statusCode, Map<String, List<String>> map, String response) {
            final BaseAccountSdkActivity activity = activityRef.get();
            // Computed once, so a reply that arrives after the activity has started finishing
            // skips every UI step below.
            boolean active = activity != null && !activity.isFinishing();
            if (active) {
                AccountSdkLoginUtils.dismissHost(activity);
            }
            // Any status other than 200 counts as a failure; the body is not parsed and only the
            // generic request error is shown.
            boolean success = statusCode == HttpURLConnection.HTTP_OK;
            if (!success) {
                if (active) {
                    showError(activity, activity.getResources()
                        .getString(R.string.accountsdk_login_request_error));
                }
                return;
            }
            try {
                AccountSdkLoginResponseBean loginResponseBean = JsonUtils.fromJson(response, AccountSdkLoginResponseBean.class);
                // An empty or unparsable-to-null body ends here with no message; the host was
                // already dismissed above.
                if (loginResponseBean == null) {
                    return;
                }
                AccountSdkLoginResponseBean.MetaBean metaBean = loginResponseBean.getMeta();
                // Code 0 is success. successAction runs even when the activity is inactive, so it
                // may receive null.
                if (metaBean != null && metaBean.getCode() == 0) {
                    if (active) {
                        activity.q5();
                    }
                    successAction(activity, loginResponseBean);
                } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                    if (active) {
                        activity.q5();
                        AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), AccountAppealHelper.buildPhoneAppealUrl(phoneCc, phone), metaBean.getSid());
                    }
                } else if (metaBean != null && metaBean.getCode() == 21402 && !TextUtils.isEmpty(metaBean.getMsg())) {
                    if (active) {
                        activity.q5();
                        // The key joins area code and phone, e.g. "86|12345678901". A different
                        // key resets the count to 0, and handleRetry then raises it to 1, so a new
                        // phone always starts with a message rather than the dialog.
                        String retryKey = phoneCc + "|" + phone;
                        if (!retryKey.equals(retryPhone)) {
                            retryPhone = retryKey;
                            retryCount = 0;
                        }
                        handleRetry(activity, metaBean.getMsg(), new AccountSdkPhoneExtra(phoneCc, phone));
                    }
                } else if (metaBean != null && metaBean.getCode() == 21304 && !TextUtils.isEmpty(metaBean.getMsg())) {
                    if (active) {
                        activity.q5();
                        showSetPwdDialog(activity, metaBean.getMsg(), new AccountSdkPhoneExtra(phoneCc, phone));
                    }
                } else if (metaBean != null && metaBean.getCode() == 26083 && !TextUtils.isEmpty(metaBean.getMsg())) {
                    if (active) {
                        activity.q5();
                        showError(activity, metaBean.getMsg());
                        String param = "&sid=" + metaBean.getSid();
                        AccountSdkWebViewActivity.P5(activity,
                            AccountSdkFacade.getLoginClientId(),
                            "/index.html#/client/dispatch?action=login_protect_verify",
                            param);
                    }
                } else {
                    // For any other code handleCaptchaErrorCode gets the chance to handle it. Its retry callback
                    // reissues the same credentials with the new captcha and view, which builds a
                    // new LoginResponseCallback per attempt.
                    boolean handled = metaBean != null && CaptchaDialogHelper.handleCaptchaErrorCode(
                        activity,
                        metaBean.getCode(),
                        metaBean.getMsg(),
                        viewRef.get()
                        , new CaptchaDialogHelper.CaptchaSubmitListener() {
                            @Override
                            public void onCaptchaSubmit(String captcha, ImageView captView) {
                                requestAccessToken(activity, phoneCc, phone, password, captcha, captView);
                            }
                        });
                    // Falls back to the raw server message only when handleCaptchaErrorCode declined it and the
                    // activity is still showing.
                    if (metaBean != null && !handled && active) {
                        activity.q5();
                        showError(activity, metaBean.getMsg());
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                if (active) {
                    showError(activity, activity.getResources()
                        .getString(R.string.accountsdk_login_request_error));
                }
            }
        }
    }

    /**
     * Only posts the dialog builder to the UI thread, so it can be called from any thread.
     */
    public static void showPwdErrorDialog(final BaseAccountSdkActivity activity, final AccountSdkPhoneExtra extra) {
        activity.runOnUiThread(new PwdErrorDialogRunnable(activity, extra));
    }

    /**
     * Posts a SetPwdDialogRunnable to the UI thread; the message becomes the dialog body.
     */
    public static void showSetPwdDialog(final BaseAccountSdkActivity activity, final String message, final AccountSdkPhoneExtra extra) {
        activity.runOnUiThread(new SetPwdDialogRunnable(activity, message, extra));
    }

    /**
     * Resets retryCount but leaves retryPhone as it is. The response object is serialized back to
     * JSON and passed to LoginSuccessUtil with mode 0 and an empty operator name, whereas quick
     * login passes 1 and the operator.
     */
    private static void successAction(@Nullable BaseAccountSdkActivity activity, AccountSdkLoginResponseBean responseBean) {
        retryCount = 0;
        String loginData = JsonUtils.toJson(responseBean.getResponse());
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.a("successAction:loginData-" + loginData);
        }
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "3", "C3A3L1");
        LoginSuccessUtil.handleLoginSuccess(activity, 0, "", loginData, false);
    }

}
