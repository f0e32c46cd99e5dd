/*
 * Drives the half-screen SMS-code step. It either inflates its own layout or binds to a root view
 * it is given, then wires the close button, the phone label, the resend link, the code input and
 * the shadow, and starts a 60-second countdown. A CountDownTimer posts ticks and its finish to a
 * main-looper Handler, which switches the resend link between countdown text and a clickable
 * prompt. The resendEnabled flag is true while counting and false once resend is offered, and it
 * gates clicks on that link. Data and user actions go through VerifyPhoneCallback, and createView
 * or bindToView must run before any method that touches the views.
 */
package com.renvozo.library.account.activity.screen.verify;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.widget.AccountHalfScreenTitleView;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkVerifyCode;

import app.login.LoginInputHelper;
import app.login.AccountAppealHelper;

import account.api.StatisticsReporter;

import dialog.CommonDialog;

public class HalfScreenVerifyPhone {
    private final BaseAccountSdkActivity activity;
    private AccountHalfScreenTitleView titleBar;
    private CountDownTimer countDownTimer;
    private AccountHighLightTextView remainTimeView;
    private AccountSdkVerifyCode verifyCodeView;
    private String countDownSuffix;
    /**
     * Holds the last dialog built by showExitDialog so dismissDialogAndCancelTimer can close it.
     * It is null until the first call.
     */
    private CommonDialog dialog;
    private VerifyPhoneCallback callback;
    private View rootView;
    // true while the countdown runs; clicks on the remain-time view are ignored then
    private volatile boolean resendEnabled = true;
    // what 0: countdown tick (obj = millis left), what 1: countdown finished
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Integer division drops the fraction, so 59850 ms left shows as 59 followed
                    // by the seconds suffix.
                    String str = String.valueOf(((Long) msg.obj).longValue() / 1000).concat(countDownSuffix);
                    remainTimeView.setText(str);
                    remainTimeView.setClickable(false);
                    // Each tick sets the counting state again, so link clicks stay ignored until
                    // message 1 arrives.
                    HalfScreenVerifyPhone.this.resendEnabled = true;
                    break;
                case 1:
                    // This runs on the main looper, so enableResend takes its direct branch.
                    enableResend();
                    break;
                default:
                    break;
            }
        }
    };

    public HalfScreenVerifyPhone(BaseAccountSdkActivity activity, VerifyPhoneCallback callback, boolean hasRootView) {
        this.activity = activity;
        this.callback = callback;
        // This is called before any view exists, so the callback cannot use this screen's views at
        // that point.
        callback.initPresenter();
        // When hasRootView is true nothing is bound or started here. The caller must then call
        // bindToView, or the view fields stay null.
        if (!hasRootView) {//hasRootView过后可以直接bindToView
            createView();
        }
    }

    /**
     * The suffix is read before the timer starts so the first tick has a suffix to concatenate.
     */
    private void loadCountDownSuffix() {
        countDownSuffix = activity.getResources().getString(R.string.accountsdk_count_down_seconds);
        startCountDown();
    }

    private void bindViews() {
        titleBar = rootView.findViewById(R.id.title_bar);
        titleBar.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.goBack();
            }
        });

        // The label is filled only when both the phone number and the country code are non-empty.
        // Otherwise it keeps the layout's text.
        boolean phoneAndCountryCodeValid = !TextUtils.isEmpty(callback.getPhoneNumber())
                && !TextUtils.isEmpty(callback.getCountryCode());
        if (phoneAndCountryCodeValid) {
            TextView phoneNumberTextView = rootView.findViewById(R.id.tv_login_sms_phone_msg);
            String plus = "+";
            phoneNumberTextView.setText(activity.getResources()
                    .getString(R.string.accountsdk_verify_msg,
                            plus + callback.getCountryCode() + " " + callback.getPhoneNumber()));
        }

        remainTimeView = rootView.findViewById(R.id.tv_remain_time);
        // The link starts non-clickable. It becomes clickable only in the main-thread branch of
        // enableResend.
        remainTimeView.setClickable(false);
        remainTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resendEnabled is true while the countdown runs, so the click is dropped until
                // the timer finishes or is cancelled with resend enabled.
                if (resendEnabled) {
                    return;
                }
                //防止抖动
                if (BaseAccountSdkActivity.isFastClick(1000L)) {
                    return;
                }
                // The input is cleared and onResendClicked fires before validation. Both still
                // happen when the phone or network check fails and no code is requested.
                verifyCodeView.clearInput();
                callback.onResendClicked();

                final String countryCode = callback.getCountryCode();
                final String phoneNumber = callback.getPhoneNumber();
                boolean shouldCallbackSms = LoginInputHelper.checkPhone(activity, countryCode, phoneNumber)
                        && AccountAppealHelper.checkNetwork(activity, true);
                if (shouldCallbackSms) {
                    callback.requestVerifyCode();
                }
            }
        });
        verifyCodeView = rootView.findViewById(R.id.pc_login_verify_code);
        verifyCodeView.setInputCompleteListener(new AccountSdkVerifyCode.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                // The full code goes to the callback. onInputIncomplete is empty, so partial edits
                // trigger nothing.
                callback.onCodeInputComplete(verifyCodeView.getInputCode());
            }

            @Override
            public void onInputIncomplete() {

            }
        });
        //蒙版
        View shadowView = rootView.findViewById(R.id.v_shadow);
        // The shadow view may be absent from the layout, hence the null check.
        if (shadowView != null) {
            shadowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onShadowClicked();
                }
            });
        }
    }

    /**
     * This is the reverse of a tick: the link becomes clickable and the flag goes false, so the
     * click listener proceeds.
     */
    private void enableResend() {
        // Off the main thread, this posts message 1 so the handler re-enters this method on the
        // main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            remainTimeView.setText(activity.getResources().getString(R.string.accountsdk_login_request_again));
            remainTimeView.setClickable(true);
            resendEnabled = false;
        } else {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * With enableResend false, the link keeps its last countdown text and the flag stays true. The
     * link then stays inert until a later countdown finishes.
     */
    public void cancelCountDown(boolean enableResend) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (enableResend) {
            enableResend();
        }
    }

    /**
     * Making the field unfocusable keeps taps from focusing it again until requestCodeFocus
     * restores focusability.
     */
    public void clearCodeFocus() {
        if (verifyCodeView.getEditText() != null) {
            verifyCodeView.getEditText().setFocusable(false);
            verifyCodeView.getEditText().clearFocus();
            KeyboardUtils.hideKeyboard(activity, verifyCodeView.getEditText());
        }
    }

    public EditText getInputEditText() {
        return verifyCodeView.getEditText();
    }

    public boolean isResendEnabled() {
        return resendEnabled;
    }

    /**
     * This works whether or not showExitDialog ran, and it never re-enables resend.
     */
    public void dismissDialogAndCancelTimer() {
        if (dialog != null) {
            dialog.dismiss();
        }
        cancelCountDown(false);
    }

    public void showKeyboard() {
        if (activity.isFinishing()) {
            return;
        }
        KeyboardUtils.showKeyboard(activity, verifyCodeView.getEditText());
    }

    /**
     * The title bar's close button calls goBack, and the exit dialog's cancel button calls
     * onExitConfirmed.
     */
    public interface VerifyPhoneCallback {

        void initPresenter();

        String getPhoneNumber();

        String getCountryCode();

        void onResendClicked();

        void requestVerifyCode();

        void onCodeInputComplete(String code);

        void goBack();

        void onExitConfirmed();
    }

    public void requestCodeFocus() {
        if (verifyCodeView.getEditText() != null) {
            verifyCodeView.getEditText().setFocusable(true);
            verifyCodeView.getEditText().requestFocus();
            KeyboardUtils.showKeyboard(activity, verifyCodeView.getEditText());
        }
    }

    /**
     * Unlike clearCodeFocus, this leaves the field focusable, so a tap can bring it back.
     */
    public void clearFocusAndHideKeyboard() {
        if (verifyCodeView.getEditText() != null) {
            verifyCodeView.getEditText().clearFocus();
            KeyboardUtils.hideKeyboard(activity, verifyCodeView.getEditText());
        }
    }

    /**
     * Does nothing before the views are bound, since titleBar is set in bindViews.
     */
    public void setBackIcon(@DrawableRes int icResId) {
        if (titleBar != null) {
            titleBar.setBackImageResource(icResId);
        }
    }

    public void createView() {
        // The layout is inflated without a parent and installed as the activity's whole content
        // view.
        rootView = LayoutInflater.from(activity).inflate(R.layout.accountsdk_login_verify_phone_half_activity, null);
        activity.setContentView(rootView);
        // bindViews must come before loadCountDownSuffix, because the countdown writes to
        // remainTimeView.
        bindViews();
        loadCountDownSuffix();
    }

    public void bindToView(View rootView) {
        this.rootView = rootView;
        bindViews();
        loadCountDownSuffix();
    }

    public void showExitDialog() {
        verifyCodeView.getEditText().clearFocus();
        // Each call builds a new dialog and replaces the field, so dismissDialogAndCancelTimer
        // closes only the latest one.
        dialog = new CommonDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getResources().getString(R.string.accountsdk_login_dialog_title))
                .setContent(activity.getResources().getString(R.string.accountsdk_login_verify_dialog_content))
                .setCancelText(activity.getResources().getString(R.string.accountsdk_back))
                .setSureText(activity.getResources().getString(R.string.accountsdk_login_verify_dialog_cancel))
                .setOnButtonClickListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onCancelClick() {
                        // The cancel button, labelled with the back string, is the one that
                        // confirms the exit. The sure button only reopens the keyboard.
                        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "4", "2", "C4A2L2S4");
                        callback.onExitConfirmed();
                    }

                    @Override
                    public void onSureClick() {
                        KeyboardUtils.showKeyboard(activity, verifyCodeView.getEditText());
                    }

                    @Override
                    public void onOtherClick() {

                    }
                }).build();
        dialog.show();
    }

    public void startCountDown() {
        if (countDownTimer == null) {
            // The timer runs 60 seconds and ticks about once a second. Each tick is forwarded as
            // message 0 and the finish as message 1.
            countDownTimer = new CountDownTimer(60000L, 1000L) {
                @Override
                public void onFinish() {
                    handler.obtainMessage(1).sendToTarget();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    Message msg = handler.obtainMessage(0);
                    msg.obj = millisUntilFinished;
                    msg.sendToTarget();
                }
            };
        } else {
            // An existing timer is cancelled without enabling resend and then restarted, so every
            // call runs the full 60 seconds again on the same instance.
            cancelCountDown(false);
        }
        countDownTimer.start();
    }

    /**
     * This may be called from any thread, since the work moves to the UI thread. Finishing is
     * checked again inside the runnable because the activity may start finishing before it runs.
     */
    public void onErrorCode(final int errorCode) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    KeyboardUtils.showKeyboard(activity, verifyCodeView.getEditText());
                    // Only this error code stops the countdown early and offers resend at once.
                    // Any other code just reopens the keyboard.
                    if (errorCode == 20162) {
                        cancelCountDown(true);
                    }
                }
            });
        }
    }
}
