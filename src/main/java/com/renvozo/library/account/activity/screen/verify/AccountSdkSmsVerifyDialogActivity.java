/*
 * Verifies the SMS code sent while binding or changing a phone number, on a half-screen page.
 * Launch extras give the phone number, area code and an optional BindUIMode, which initPresenter
 * reads. A completed code passes a network check, then goes to
 * PhoneVerifyManager.checkPhoneRegistered, and the integer result is forwarded to
 * HalfScreenVerifyPhone.onErrorCode. Resending goes through AccountSdkBindHelper.bindPhone with a
 * BindPresenter as its callback, and lifecycle methods move focus, keyboard and timer through the
 * presenter.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import account.config.KeyboardUtils;

import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkBindHelper;

import app.login.AccountAppealHelper;
import bind.BindPresenter;
import account.api.StatisticsReporter;

import java.lang.ref.WeakReference;

/**
 * 修改-绑定手机验证页面<br>
 */
@PageTracking
public class AccountSdkSmsVerifyDialogActivity extends BaseAccountSdkActivity implements HalfScreenVerifyPhone.VerifyPhoneCallback, BindPresenter.BindView {

    private String areaCode;
    private String phoneNumber;


    /**
     * A new BindPresenter is built for each resend, and the field keeps the latest one until
     * onDestroy.
     */
    private BindPresenter verifyCallback;
    private WeakVerifyListener verifyListener;
    /**
     * This is null when the caller passed no mode, and it is forwarded as is to
     * checkPhoneRegistered.
     */
    private BindUIMode bindUIMode;


    @Nullable
    private HalfScreenVerifyPhone presenter;


    public static void startActivity(Activity activity, String areaCode, String phoneNumber, @Nullable BindUIMode bindUIMode) {
        Intent intent = new Intent(activity, AccountSdkSmsVerifyDialogActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("areaCode", areaCode);
        intent.putExtra("bindUIMode", bindUIMode);
        activity.startActivity(intent);
    }

    private void requestVerify(String code) {
        // Verification stops silently when AccountAppealHelper.checkNetwork returns false.
        if (!AccountAppealHelper.checkNetwork(this, true)) {
            return;
        }
        if (presenter == null) {
            return;
        }
        // The keyboard is hidden before the check starts, and dismissLoading can bring it back.
        KeyboardUtils.hideKeyboard(this);
        // The listener holds the presenter only weakly, so a result that arrives after the
        // presenter is gone is dropped.
        verifyListener = new WeakVerifyListener(presenter);
        new PhoneVerifyManager().checkPhoneRegistered(this, getCountryCode(), getPhoneNumber(), code, bindUIMode, verifyListener);
    }


    @Override
    public void onResendClicked() {
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S4");
    }

    /**
     * 验证码输入完成回调
     */
    @Override
    public void onCodeInputComplete(String code) {
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S5");
        requestVerify(code);
    }

    @Override
    public void onSmsResult(String result, String errorMessage) {

    }

    @Override
    public String getCountryCode() {
        return this.areaCode;
    }

    @Override
    public void requestVerifyCode() {
        // The BindPresenter receives this activity as its BindView, along with the area code and
        // phone number.
        verifyCallback = new BindPresenter(this, getCountryCode(), getPhoneNumber());
        AccountSdkBindHelper.bindPhone(this, SceneType.HALF_SCREEN, getCountryCode(), getPhoneNumber(), verifyCallback);
    }

    @Override
    public void dismissLoading() {
        if (presenter != null) {
            presenter.showKeyboard();
        }
    }

    @Override
    public void finish() {
        if (presenter != null) {
            presenter.clearCodeFocus();
        }
        super.finish();
    }

    @Override
    public void goBack() {
        // The back event is reported whether the exit dialog opens or the screen finishes.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "2", "C12A2L2S2");
        if (presenter != null && presenter.isResendEnabled()) {
            presenter.showExitDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onExitConfirmed() {
        finish();
    }

    @Override
    public void initPresenter() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        areaCode = getIntent().getStringExtra("areaCode");
        // The cast yields null when the extra is missing.
        bindUIMode = (BindUIMode) getIntent().getSerializableExtra("bindUIMode");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "12", "1", "C12A1L2");
        }
        // The activity is passed twice, as host and as VerifyPhoneCallback.
        presenter = new HalfScreenVerifyPhone(this, this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both references are dropped so a late result cannot reach the presenter through these
        // fields.
        verifyListener = null;
        verifyCallback = null;
        if (presenter != null) {
            presenter.dismissDialogAndCancelTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through goBack, which may open the exit dialog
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
        if (presenter != null) {
            presenter.requestCodeFocus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.clearFocusAndHideKeyboard();
        }
    }

    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * 验证结果回调
     */
    private static class WeakVerifyListener implements PhoneVerifyManager.ResultListener {
        /**
         * A weak reference, so this listener does not keep the presenter alive.
         */
        private final WeakReference<HalfScreenVerifyPhone> presenterRef;

        WeakVerifyListener(HalfScreenVerifyPhone presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onResult(int result) {
            HalfScreenVerifyPhone presenter = presenterRef.get();
            if (presenter == null) {
                return;
            }

            // Every result value is passed unchanged to onErrorCode, which decides how to show it.
            presenter.onErrorCode(result);
        }
    }
}
