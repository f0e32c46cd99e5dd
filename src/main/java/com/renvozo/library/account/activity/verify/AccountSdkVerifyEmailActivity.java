/*
 * Full-screen activity where the user enters the email verification code sent during registration.
 * onCreate reads the email, password and token extras. initView then puts the email in the title,
 * starts a 60-second countdown and wires the back button, the resend link, the not-received link
 * and the code input. The timer posts ticks and its finish to a main-looper Handler, which
 * switches the resend link between a grey countdown and a clickable prompt. A completed code is
 * sent with the token to create the account, while resends reuse the email and password. onDestroy
 * cancels the timer and drops pending messages.
 */
package com.renvozo.library.account.activity.verify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountEmailVerifyHelper;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkDialogContentGravity;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;
import com.renvozo.library.account.widget.AccountSdkVerifyCode;

import app.login.AccountAppealHelper;

import account.api.StatisticsReporter;

import dialog.CommonDialog;

public class AccountSdkVerifyEmailActivity extends BaseAccountLoginRegisterActivity implements View.OnClickListener {
    private AccountHighLightTextView resendTextView;
    private AccountSdkVerifyCode verifyCodeView;
    /**
     * These three fields are filled in readIntentExtras, and any extra absent from the intent
     * leaves its field null.
     */
    private String email;
    private String token;
    private String password;

    private CountDownTimer countDownTimer;

    // what 0: countdown tick (obj = millis left), what 1: countdown finished
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    showCountDown((Long) msg.obj);
                    break;
                case 1:
                    showResendButton();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancelling also shows the resend prompt right away. Nothing happens when no timer was ever
     * created.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            showResendButton();
        }
    }

    public void readIntentExtras() {
        Intent intent = getIntent();

        // This must run before initView, which formats the email into the title.
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("pwd");
        token = intent.getStringExtra("token");
    }

    public void resendEmailCode() {
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S2");
        verifyCodeView.clearInput();
        // The stored email and password are sent with the "register" type. No new countdown is
        // started here.
        AccountEmailVerifyHelper.requestSendEmailVerify(this, email, password, "register", "",
                null);
    }

    public void showResendButton() {
        resendTextView.setText(getResources().getString(R.string.accountsdk_login_request_again));
        // This undoes the grey colour that showCountDown sets.
        resendTextView.resetTextColor();
        resendTextView.setClickable(true);
    }

    public void showCountDown(long millisLeft) {
        // Integer division truncates, so 42700 ms left yields "42" plus the seconds suffix.
        resendTextView.setText(String.format("%d%s", millisLeft / 1000,
                getResources().getString(R.string.accountsdk_count_down_seconds)));
        resendTextView.setTextColor(getResources().getColor(R.color.account_color_999999));
        resendTextView.setClickable(false);
    }

    public void showNotReceivedDialog(Activity activity) {
        // The dialog has left-aligned content and cannot be cancelled, so the user must pick a
        // button. It is not kept in a field.
        new CommonDialog.Builder(activity, AccountSdkDialogContentGravity.LEFT).setCancelable(false)
                .setTitle(activity.getResources().getString(R.string.accountsdk_login_email_not_get))
                .setContent(activity.getResources().getString(R.string.accountsdk_login_email_not_get_content))
                .setOtherText(activity.getResources().getString(R.string.accountsdk_login_email_not_get_cancel))
                .setSureText(activity.getResources().getString(R.string.accountsdk_login_request_again))
                .setCancelText(activity.getResources().getString(R.string.accountsdk_cancel))
                .setOnButtonClickListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onSureClick() {
                        // The sure button resends only when the network check passes. The
                        // countdown is not restarted.
                        if (AccountAppealHelper.checkNetwork(AccountSdkVerifyEmailActivity.this, true)) {
                            resendEmailCode();
                        }
                    }

                    @Override
                    public void onOtherClick() {
                        // Returns result code 19 with an empty intent to the caller, then closes.
                        setResult(19, new Intent());
                        finish();
                    }

                    @Override
                    public void onCancelClick() {
                        //do nothing
                    }
                })
                .build().show();
    }

    public void startCountDown(long seconds) {
        // Any running timer is cancelled first so two timers never post to the handler together.
        // seconds is a long, so seconds * 1000 is computed in long arithmetic.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onFinish() {
                // The timer callbacks are relayed through the handler so the view updates run on
                // the main looper.
                handler.obtainMessage(1).sendToTarget();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Message msg = handler.obtainMessage(0);
                msg.obj = millisUntilFinished;
                msg.sendToTarget();
            }
        };
        countDownTimer.start();
    }

    public void initView() {
        AccountSdkNewTopBar topView = findViewById(R.id.accountsdk_login_top_bar);
        TextView emailTitleTextView = findViewById(R.id.tv_login_email_verify_title);
        resendTextView = findViewById(R.id.tv_login_email_verify_time);
        AccountHighLightTextView notGetTextView = findViewById(R.id.tv_email_error);
        verifyCodeView = findViewById(R.id.pc_login_email_verify_code);

        emailTitleTextView.setText(String.format(getResources().getString(R.string.accountsdk_verify_msg), email));
        // The countdown starts only after resendTextView is found, because the ticks write to it.
        startCountDown(60);

        topView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S4");
                finish();
            }
        });

        // Both links route to onClick below, which dispatches on the view id.
        resendTextView.setOnClickListener(this);
        notGetTextView.setOnClickListener(this);

        verifyCodeView.setInputCompleteListener(new AccountSdkVerifyCode.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S3");
                // With network, the keyboard is hidden and the code is sent with the token.
                // Without network nothing is sent and the entered code stays.
                if (AccountAppealHelper.checkNetwork(AccountSdkVerifyEmailActivity.this, true)) {
                    KeyboardUtils.hideSoftInput(AccountSdkVerifyEmailActivity.this);
                    AccountEmailVerifyHelper.requestAccountCreate(AccountSdkVerifyEmailActivity.this, token,
                            verifyCodeView.getInputCode(), SceneType.FULL_SCREEN);
                }
            }

            @Override
            public void onInputIncomplete() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S4");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_iv_back) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S4");
            finish();
        } else if (id == R.id.tv_login_email_verify_time) {
            if (AccountAppealHelper.checkNetwork(this, true)) {
                resendEmailCode();
            }
        } else if (id == R.id.tv_email_error) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "2", "C8A2L2S5");
            // The countdown is cancelled before the dialog opens, so the link already shows the
            // resend prompt behind it.
            cancelCountDown();
            showNotReceivedDialog(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "8", "1", "C8A1L2");
        setContentView(R.layout.accountsdk_login_verify_email_activity);

        readIntentExtras();

        initView();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and clearing the handler queue keep late ticks from touching views
        // after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        KeyboardUtils.hideSoftInput(this);
    }
}
