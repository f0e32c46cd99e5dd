/*
 * Runs the half-screen SMS-code login screen. initPresenter reads the phone number and area code
 * from the intent, and HalfScreenVerifyPhone drives code entry, focus and the resend countdown.
 * requestVerifyCode sends an SMS through PhoneLoginUtil, and a successful send starts the
 * countdown. A completed code posts a login request whose LoginCallback handles each outcome by
 * meta code: success, appeal dialog, or error message. Both callbacks are static classes that
 * reach the activity through a ReferenceHolder, and onDestroy drops them and stops the presenter's
 * timer.
 */
package com.renvozo.library.account.activity.screen.verify;

import com.renvozo.grace.http.HttpRequest2;
import app.net.download.StringResponseHandler;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import account.config.JsonUtils;
import account.config.KeyboardUtils;

import com.google.gson.JsonSyntaxException;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountSdkLog;

import api.AccountApi;
import account.api.StatisticsReporter;
import account.eventbus.AccountSdkFacade;
import account.eventbus.ReferenceHolder;
import app.login.LoginSuccessUtil;
import app.login.PhoneLoginUtil;
import app.model2.LoginHistoryBackEvent;
import app.model2.ReadOnlyText;
import dialog.CommonDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;

/**
 * 输入登陆验证码界面<br>
 */
@PageTracking
public class AccountSdkLoginSmsVerifyDialogActivity extends BaseAccountSdkActivity implements HalfScreenVerifyPhone.VerifyPhoneCallback {

    /**
     * The dialog is built on first use and then reused, so its message is the content passed on
     * the first call.
     */
    private CommonDialog dialog;
    /**
     * Filled by initPresenter from the "areaCode" extra and sent as phone_cc.
     */
    private String areaCode;
    private String phoneNumber;

    /**
     * These hold the latest SMS and login callbacks, and onDestroy sets both to null.
     */
    private VerifyDialogListener verifyCallback;
    private LoginCallback loginCallback;

    /**
     * Created in onCreate, so every use checks it for null.
     */
    @Nullable
    private HalfScreenVerifyPhone presenter;

    /**
     * 使用短信验证码请求登录
     */
    private void requestLogin(String phoneNumber, String verifyCode) {
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("login:phoneNum=" + phoneNumber);
        }

        // Host dialogs are dismissed before the request is sent.
        AccountSdkLoginUtils.dismissHostDialogs(this);

        com.renvozo.grace.http.c_2 httpRequest = new com.renvozo.grace.http.c_2();
        httpRequest.url(AccountSdkFacade.getClientSecret() + AccountApi.PHONE_LOGIN_PATH);
        // The request parameters are the API base parameters plus the login grant fields, with the
        // area code taken from the field rather than an argument.
        final HashMap<String, String> params = AccountApi.getBaseParams();
        params.put("client_secret", AccountSdkFacade.getClientSecretValue());
        params.put("grant_type", "phone_login_by_login_verify_code");
        params.put("phone_cc", areaCode);
        params.put("phone", phoneNumber);
        params.put("verify_code", verifyCode);
        params.put("login_scene_type", SceneType.HALF_SCREEN.getType());

        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            // 日志中不输出密钥和验证码
            HashMap<String, String> loggedParams = new HashMap<>(params);
            loggedParams.remove("client_secret");
            loggedParams.remove("verify_code");
            AccountSdkLog.d(loggedParams.toString());
        }

        AccountApi.prepareRequest(httpRequest, false, "", params, false);

        // Each request gets a new callback, and the field keeps only the latest one.
        loginCallback = new LoginCallback(this);
        AccountApi.getHttpClient().enqueue(httpRequest, loginCallback);
    }

    /**
     * The screen finishes first, and then LoginHistoryBackEvent is posted on the default EventBus.
     */
    private void closeAndNotify() {
        finish();
        EventBus.getDefault().post(new LoginHistoryBackEvent());
    }

    @Override
    public void onResendClicked() {
        // This only reports the click; sending the SMS goes through requestVerifyCode.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S3");
    }

    /**
     * 验证码输入完成回调
     */
    @Override
    public void onCodeInputComplete(String code) {
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S2");
        requestLogin(phoneNumber, code);
    }

    /**
     * 在主线程显示申诉对话框
     */
    public void showAppealDialogAsync(final String content) {
        // The dialog is shown on the UI thread, and phoneNumber is read when the Runnable runs,
        // not when it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAppealDialog(content, phoneNumber);
            }
        });
    }

    /**
     * 显示账号申诉对话框
     */
    public void showAppealDialog(String content, final String phoneNum) {
        if (dialog == null) {
            dialog = new CommonDialog.Builder(this)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setTitle(getResources().getString(R.string.accountsdk_login_dialog_title))
                    .setMessage(content)
                    .setNegativeButton(getString(R.string.accountsdk_cancel))
                    .setPositiveButton(getString(R.string.accountsdk_sure))
                    .setButtonListener(new CommonDialog.ButtonListener() {
                        @Override
                        public void onCancelClick() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirmClick() {
                            dialog.dismiss();
                            // The appeal page path carries the phone number and getCountryCode()
                            // as query values, and after the web view opens the screen closes
                            // through closeAndNotify.
                            AccountSdkFacade.openWebView(AccountSdkLoginSmsVerifyDialogActivity.this, "#/client/dispatch?action=account_appeal&appeal_by=1&appeal_scene=13&phone=" + phoneNum + "&phone_cc=" + getCountryCode());
                            closeAndNotify();
                        }

                        @Override
                        public void onDismiss() {

                        }
                    })
                    .create();
        }
        dialog.show();
    }

    @Override
    public String getCountryCode() {
        return this.areaCode;
    }

    @Override
    public void requestVerifyCode() {
        // A new listener replaces the previous one for each send, and it is passed along with an
        // empty string and null to sendSmsCode.
        verifyCallback = new VerifyDialogListener(this);
        PhoneLoginUtil.sendSmsCode(this, SceneType.HALF_SCREEN, getCountryCode(), getPhoneNumber(), "", null, verifyCallback);
    }

    /**
     * Here ending the loading state just gives the keyboard back through the presenter.
     */
    @Override
    public void dismissLoading() {
        if (presenter != null) {
            presenter.showKeyboard();
        }
    }

    /**
     * The extra keys must match the ones initPresenter reads.
     */
    public static void startActivity(Activity activity, String areaCode, String phoneNumber) {
        Intent intent = new Intent(activity, AccountSdkLoginSmsVerifyDialogActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("areaCode", areaCode);
        activity.startActivity(intent);
    }

    @Override
    public void finish() {
        // Code focus is cleared before the normal finish.
        if (presenter != null) {
            presenter.clearCodeFocus();
        }
        super.finish();
    }

    @Override
    public void goBack() {
        // While resend is enabled, back opens the presenter's exit dialog and onExitConfirmed does
        // the finishing. Otherwise the exit event is reported and the screen closes at once.
        if (presenter != null && presenter.isResendEnabled()) {
            presenter.showExitDialog();
        } else {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S4");
            finish();
        }
    }

    @Override
    public void onExitConfirmed() {
        finish();
    }

    @Override
    public void initPresenter() {
        // Both values are null if the activity was started without these extras.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        areaCode = getIntent().getStringExtra("areaCode");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page-view event is reported only on first creation, not after recreation.
        if (savedInstanceState == null) {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "1", "C4A1L2");
        }
        // The activity is passed twice, as host and as VerifyPhoneCallback.
        presenter = new HalfScreenVerifyPhone(this, this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the fields lets the callbacks be reclaimed, and later responses fall to their
        // reference guard.
        verifyCallback = null;
        loginCallback = null;
        if (presenter != null) {
            presenter.dismissDialogAndCancelTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed through goBack, so it may open the exit dialog
        // instead of closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Code focus is requested each time the screen becomes visible.
        if (presenter != null) {
            presenter.requestCodeFocus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On stop, focus is cleared and the keyboard hidden so the keyboard does not stay open
        // behind other screens.
        if (presenter != null) {
            presenter.clearFocusAndHideKeyboard();
        }
    }

    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * 获取验证码回调
     */
    private static class VerifyDialogListener implements PhoneLoginUtil.SmsVerifyListener {
        private final ReferenceHolder<AccountSdkLoginSmsVerifyDialogActivity> activityRef;

        VerifyDialogListener(AccountSdkLoginSmsVerifyDialogActivity activity) {
            // An activity that is already finishing is held strongly; otherwise it is held weakly.
            activityRef = activity.isFinishing() ?
                    ReferenceHolder.ofStrong(activity) :
                    ReferenceHolder.ofWeak(activity);
        }

        @Override
        public void onVerified(String phoneNumber, String verifyCode, String requestId) {
            AccountSdkLoginSmsVerifyDialogActivity activity = this.activityRef.get();
            // The callback returns early when no activity is available, or when the holder's
            // hasValue check fails while the activity is finishing.
            if (activity == null || (!activityRef.hasValue() && activity.isFinishing())) {
                return;
            }

            if (activity.presenter != null) {
                // A successful send starts the resend countdown.
                activity.presenter.startCountDown();
            }
        }

        @Override
        public void onError() {
            AccountSdkLoginSmsVerifyDialogActivity activity = this.activityRef.get();
            if (activity == null || (!activityRef.hasValue() && activity.isFinishing())) {
                return;
            }

            // On a failed send, dismissLoading shows the keyboard again.
            activity.dismissLoading();
        }
    }

    /**
     * 登录请求回调
     */
    private static class LoginCallback extends StringResponseHandler {
        private final ReferenceHolder<AccountSdkLoginSmsVerifyDialogActivity> activityRef;

        LoginCallback(AccountSdkLoginSmsVerifyDialogActivity activity) {
            activityRef = activity.isFinishing() ?
                    ReferenceHolder.ofStrong(activity) :
                    ReferenceHolder.ofWeak(activity);
        }

        @Override
        public void onResponse(int responseCode, Map<String, List<String>> headerFields, String response) {
            AccountSdkLoginSmsVerifyDialogActivity activity = this.activityRef.get();
            if (activity == null || (!activityRef.hasValue() && activity.isFinishing())) {
                return;
            }

            // The host is dismissed for every response code, before the status check.
            AccountSdkLoginUtils.dismissHost(activity);

            // A non-200 response ends here with no message shown.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return;
            }

            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("requestLoginBySmsVerify: :" + response);
            }

            try {
                // A null parse result is ignored without any message.
                AccountSdkLoginResponseBean loginResponseBean = JsonUtils.fromJson(response, AccountSdkLoginResponseBean.class);
                if (loginResponseBean != null) {
                    AccountSdkLoginResponseBean.MetaBean meta = loginResponseBean.getMeta();
                    // Meta code 0 is success: the keyboard is hidden, the response body is handed
                    // to handleLoginSuccess as JSON, and isRegister_process picks which of two
                    // events is reported.
                    if (meta != null && meta.getCode() == 0) {
                        // 隐藏键盘
                        KeyboardUtils.hideKeyboard(activity);
                        // 登录成功处理
                        LoginSuccessUtil.handleLoginSuccess(activity,
                                1,
                                "",
                                JsonUtils.toJson(loginResponseBean.getResponse()), false);
                        if(loginResponseBean.getResponse().isRegister_process()){
                            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN,"4","3","C4A3L2");
                        } else {
                            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN,"4","3","C4A3L1");
                        }
                    } else if (meta != null && meta.getCode() == 40719 && !TextUtils.isEmpty(meta.getMsg())) {
                        EventBus.getDefault().post(new ReadOnlyText(meta.getMsg()));
                        activity.showAppealDialogAsync(meta.getMsg());
                    } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                        EventBus.getDefault().post(new ReadOnlyText(meta.getMsg()));
                        activity.showErrorMessage(meta.getMsg());
                        if(activity.presenter != null && meta.getCode() == 20162) {
                            activity.presenter.cancelCountDown(true);
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // A parse failure posts the exception message as a ReadOnlyText event.
                EventBus.getDefault().post(new ReadOnlyText(e.getMessage()));
                if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onException(HttpRequest2 request, Exception e) {
            // The exception message is posted before the reference guard, so it goes out even when
            // the activity is gone.
            EventBus.getDefault().post(new ReadOnlyText(e.getMessage()));

            AccountSdkLoginSmsVerifyDialogActivity activity = this.activityRef.get();
            if (activity == null || (!activityRef.hasValue() && activity.isFinishing())) {
                return;
            }

            AccountSdkLoginUtils.dismissHost(activity);
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                e.printStackTrace();
            }
        }
    }
}
