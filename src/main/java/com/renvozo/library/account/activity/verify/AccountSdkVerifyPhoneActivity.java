/*
 * Shows the screen where the user types a code sent to a phone number, for the flow picked by
 * `from`: 0 logs in, 1 registers and 2 binds a phone. initData reads the data bean from the
 * intent, then initView starts a 60-second countdown and wires the clicks. Timer callbacks go
 * through messageHandler on the main looper; they update timeView and the shared isCounting flag,
 * which decides whether going back asks for confirmation. The resend link, the voice link and a
 * completed code all call per-flow helpers, and some helper callbacks cancel the countdown so the
 * resend link comes back at once.
 */
package com.renvozo.library.account.activity.verify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import account.api.StatisticsReporter;
import account.config.KeyboardUtils;
import dialog.CommonDialog;
import app.login.AccountAppealHelper;
import app.login.PhoneLoginUtil;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.bean.AccountSdkVerifyPhoneDataBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountPhoneVerifyHelper;
import com.renvozo.library.account.util.AccountSdkBindHelper;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.PhoneBindHelper;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;
import com.renvozo.library.account.widget.AccountSdkVerifyCode;
import com.renvozo.webview.core.CommonWebView;

/**
 * 手机号动态密码输入验证界面
 *
 *  {@link #from} 为从哪里跳转过来的 0=验证码登录,1=注册,2=绑定手机号
 */
public class AccountSdkVerifyPhoneActivity extends BaseAccountLoginRegisterActivity implements View.OnClickListener {

    /**
     * 密码
     */
    private String pwd;
    /**
     * Filled only when from is 2, and then passed unchanged to the bind helpers in sendVerifyCode
     * and submitCode.
     */
    private String platform;
    private String loginData;
    /**
     * Country code and number from the bean; they are used in every request and in the "+cc
     * number" text shown by initView.
     */
    private String phoneCC;
    private String phoneNum;

    /**
     * Set from the bean in initData. Every later branch compares it to exactly 0, 1 or 2, so any
     * other value reports the login open event and then makes send, submit and exit do nothing.
     */
    public int from = 0;
    /**
     * Starts true so that a back press before the first tick still asks for confirmation.
     * updateCountDown sets it to true, and showResendButton sets it to false.
     */
    public volatile boolean isCounting = true;

    //CHECKSTYLE:OFF
    private AccountSdkVerifyPhoneDataBean verifyData;
    /**
     * Static, so all instances share it. In this class it is only read, as an argument to the bind
     * helpers.
     */
    public static CommonWebView webView;
    //CHECKSTYLE:ON

    private AccountSdkVerifyCode codeView;
    private AccountHighLightTextView timeView;
    /**
     * Holds at most one live timer. startCountDown replaces it; cancelCountDown and onDestroy stop
     * it.
     */
    public CountDownTimer countDownTimer;

    /**
     * Bound to the main looper so that ticks reach the views on the UI thread. what 0 carries the
     * remaining milliseconds as a Long, and what 1 means the timer finished.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    updateCountDown((Long) msg.obj);
                    break;
                case 1:
                    showResendButton();
                    break;
                default:
            }
        }
    };

    /**
     * Picks the exit event by flow and by source: true means the system back key and false means
     * the top bar back button. Register reports the same event either way. For example, from=2
     * with isExit=false reports "C12A2L2S2".
     */
    private void reportExitEvent(boolean isExit) {
        if (isExit) {
            if (from == 1) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L2S5");
            } else if (from == 0) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "2", "C4A2L2S6");
            } else if (from == 2) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "2", "C12A2L2S6");
            }
        } else {
            if (from == 1) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L2S5");
            } else if (from == 0) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "2", "C4A2L2S4");
            } else if (from == 2) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "2", "C12A2L2S2");
            }
        }
    }

    /**
     * Stores the bean under "verify_data", the key initData reads with getSerializableExtra.
     */
    public static void start4(Activity activity, AccountSdkVerifyPhoneDataBean dataBean) {
        Intent intent = new Intent(activity, AccountSdkVerifyPhoneActivity.class);
        intent.putExtra("verify_data", dataBean);
        activity.startActivity(intent);
    }

    /**
     * While the countdown runs, the dialog decides whether to leave. Once the resend link is
     * showing, the screen reports and finishes at once.
     */
    public void handleBack(boolean isExit) {
        if (isCounting) {
            showExitDialog(this, isExit);
        } else {
            reportExitEvent(isExit);
            finish();
        }
    }

    /**
     * Cancelling a CountDownTimer does not call onFinish, so showResendButton is called directly
     * to restore the link and clear isCounting. Nothing happens if no timer has been created yet.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            showResendButton();
        }
    }

    public void clearInputCode() {
        codeView.clearInput();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_verify_phone_activity);
        initData();
    }

    public void initData() {
        // Without a bean the screen finishes before initView, so none of the views are ever looked
        // up.
        verifyData = (AccountSdkVerifyPhoneDataBean) getIntent().getSerializableExtra("verify_data");
        if (verifyData == null) {
            finish();
            return;
        }
        phoneCC = verifyData.getPhoneCC();
        phoneNum = verifyData.getPhoneNum();
        from = verifyData.getFrom();
        // Reports the open event for each flow. Only bind reads platform and loginData, and only
        // register reads pwd.
        if (from == 2) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "1", "C12A1L2");
            platform = verifyData.getPlatform();
            loginData = verifyData.getLoginData();
        } else if (from == 1) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "1", "C1A1L2");
            pwd = verifyData.getPwd();
        } else {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "1", "C4A1L2");
        }
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("AccountSdkVerifyPhoneActivity getIntentData loginData:" + loginData + " , and from=" + from);
        }
        initView();
    }

    /**
     * Checks the network, then clears the old input before requesting a new code. For bind and
     * login the 60-second countdown restarts only in the success callback, posted to the UI
     * thread. The register request passes no listener, so its countdown is not restarted here.
     */
    public void sendVerifyCode() {
        if (AccountAppealHelper.checkNetwork(this, true)) {
            clearInputCode();
            if (from == 1) {
                AccountPhoneVerifyHelper.requestPhoneSmsCode(this, phoneCC, phoneNum, pwd, "", null);
            } else if (from == 2) {  // bind
                AccountSdkBindHelper.bindPhoneWithCaptcha(this, phoneCC, phoneNum, platform, loginData, "", null, new AccountSdkBindHelper.BindResultListener() {

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCountDown(60L);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                }, webView, null);
            } else if (from == 0) { //login
                PhoneLoginUtil.sendSmsCode(this, SceneType.FULL_SCREEN, phoneCC, phoneNum, "", null, new PhoneLoginUtil.SmsVerifyListener() {
                    @Override
                    public void onVerified(String userId, String devicesId, String captcha) {
                        // Keeps the captcha from this send in the bean; submitCode reads it back
                        // for loginByVerifyCode.
                        verifyData.setCaptcha(captcha);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCountDown(60L);
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    /**
     * Cancels the countdown first, so the resend link shows and isCounting becomes false. The
     * helper receives a scene name per flow: "login", "register" or "bind_phone". No new countdown
     * starts here.
     */
    public void sendVoiceCode() {
        if (AccountAppealHelper.checkNetwork(AccountSdkVerifyPhoneActivity.this, true)) {
            cancelCountDown();
            clearInputCode();
            if (from == 0) {
                AccountPhoneVerifyHelper.requestVoiceVerifyCode(AccountSdkVerifyPhoneActivity.this, "login",
                        phoneCC,
                        phoneNum,
                        "",
                        null);
            } else if (from == 1) {  // 注册
                AccountPhoneVerifyHelper.requestVoiceVerifyCode(AccountSdkVerifyPhoneActivity.this, "register",
                        phoneCC,
                        phoneNum,
                        "",
                        null);
            } else if (from == 2) {  // 绑定
                AccountPhoneVerifyHelper.requestVoiceVerifyCode(AccountSdkVerifyPhoneActivity.this, "bind_phone",
                        phoneCC,
                        phoneNum,
                        "",
                        null);
            }
        }
    }

    /**
     * Ends the counting state. After this, back navigation no longer asks for confirmation and the
     * link can be tapped.
     */
    public void showResendButton() {
        timeView.setText(getResources().getString(R.string.accountsdk_login_request_again));
        timeView.resetTextColor();
        timeView.setClickable(true);
        isCounting = false;
    }

    /**
     * time is in milliseconds and integer division drops the remainder. For example, 59400 becomes
     * "59" followed by the seconds suffix. The link stays unclickable while the numbers show.
     */
    public void updateCountDown(long time) {
        timeView.setText(String.format("%s%s",
                String.valueOf(time / 1000),
                getResources().getString(R.string.accountsdk_count_down_seconds)));
        timeView.setClickable(false);
        isCounting = true;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. The positive button reports
     * the exit and finishes the given activity. The negative button keeps the screen.
     */
    public void showExitDialog(final Activity activity, final boolean isExit) {
        new CommonDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getResources()
                        .getString(R.string.accountsdk_login_dialog_title))
                .setContent(activity.getResources()
                        .getString(R.string.accountsdk_login_verify_dialog_content))
                .setNegativeText(activity.getResources().getString(R.string.accountsdk_back))
                .setPositiveText(activity.getResources()
                        .getString(R.string.accountsdk_login_verify_dialog_cancel))
                .setButtonListener(new CommonDialog.ButtonListener() {

                    @Override
                    public void onPositiveClick() {
                        reportExitEvent(isExit);
                        activity.finish();
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                }).create().show();
    }

    /**
     * The old timer is cancelled first so that two timers never post ticks together. For example,
     * second=60 gives a 60000 ms timer with a 1000 ms interval. onTick forwards the remaining
     * milliseconds as what 0, and onFinish sends what 1.
     */
    public void startCountDown(long second) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(second * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Message message = messageHandler.obtainMessage(0);
                message.obj = millisUntilFinished;
                message.sendToTarget();
            }

            @Override
            public void onFinish() {
                messageHandler.obtainMessage(1).sendToTarget();
            }
        }.start();
    }

    /**
     * The submit event is reported before the network check, so it is sent even when offline. The
     * code entered is read from codeView in each branch.
     */
    public void submitCode() {
        if (from == 1) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L2S3");
        } else if (from == 0) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "2", "C4A2L2S2");
        } else if (from == 2) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "2", "C12A2L2S5");
        }
        if (AccountAppealHelper.checkNetwork(this, true)) {
            KeyboardUtils.hideKeyboard(this);
            if (from == 1) {   //注册
                AccountPhoneVerifyHelper.requestIsPhoneRegistered(this, phoneCC, phoneNum, pwd, codeView.getInputCode(), new AccountPhoneVerifyHelper.RegisterStepListener() {
                    @Override
                    public void onRegisterSucceeded() {
                        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "3", "C1A3L1");
                    }

                    @Override
                    public void onCodeRateLimited() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelCountDown();
                            }
                        });
                    }

                    @Override
                    public void onRegisterCodeInvalid() {
                        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L3S2");
                    }

                    @Override
                    public void onPasswordNotSet() {
                        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "1", "C1A1L3");
                    }
                });
            } else if (from == 0) {
                // Uses the captcha that is in the bean: the value from the intent, or the one
                // stored by the last login send.
                PhoneLoginUtil.loginByVerifyCode(this, verifyData.getCaptcha(), phoneCC, phoneNum, codeView.getInputCode());
            } else if (from == 2) {  // 绑定
                // from is always 2 in this branch and is passed through to the helper. A retry
                // request cancels the countdown so the resend link shows.
                PhoneBindHelper.requestIsRegistered(AccountSdkVerifyPhoneActivity.this, platform, loginData, phoneCC, phoneNum, codeView.getInputCode(), new PhoneBindHelper.RetryCallback() {
                    @Override
                    public void onRetryRequired() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelCountDown();
                            }
                        });
                    }
                }, webView, SceneType.FULL_SCREEN, from);
            }
        }
    }

    public void initView() {
        AccountSdkNewTopBar topBar = findViewById(R.id.accountsdk_login_top_bar);
        TextView msgTxt = findViewById(R.id.tv_login_sms_phone_msg);
        timeView = findViewById(R.id.tv_login_sms_time);
        TextView voiceCodeTxt = findViewById(R.id.tv_login_voice_code);
        codeView = findViewById(R.id.pc_login_verify_code);

        // For example, phoneCC "1" and phoneNum "5550100" give "+1 5550100".
        String codeStr = "+" + phoneCC + " " + phoneNum;
        msgTxt.setText(String.format(getResources().getString(R.string.accountsdk_verify_msg), codeStr));
        // The countdown starts as soon as the screen opens, before any code is sent from this
        // screen.
        startCountDown(60L);

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                handleBack(false);
            }
        });

        // Both links go through onClick, which tells them apart by view id.
        voiceCodeTxt.setOnClickListener(this);
        timeView.setOnClickListener(this);

        // A completed code submits at once, with no submit button. An incomplete code does
        // nothing.
        codeView.setInputCompleteListener(new AccountSdkVerifyCode.InputCompleteListener() {
            @Override
            public void onComplete() {
                submitCode();
            }

            @Override
            public void onIncomplete() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and drops queued ticks so that no handler message updates views after
        // destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        messageHandler.removeCallbacksAndMessages(null);
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed and sent to handleBack with isExit=true. Other keys keep
            // the default handling.
            case KeyEvent.KEYCODE_BACK:
                handleBack(true);
                return true;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Each tap reports a per-flow event before acting. timeView is tapped as the resend link,
        // which works only after updateCountDown stops clearing its clickable state.
        int id = view.getId();
        if (id == R.id.tv_login_voice_code) {
            if (from == 0) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "2", "C4A2L2S5");
            } else if (from == 1) {  // 注册
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L2S4");
            } else if (from == 2) {  // 绑定
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "2", "C12A2L2S7");
            }
            sendVoiceCode();
        } else if (id == R.id.tv_login_sms_time) {
            if (from == 1) {   //注册
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1", "2", "C1A2L2S2");
            } else if (from == 0) {  //登录
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "4", "2", "C4A2L2S3");
            } else if (from == 2) {  //绑定
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12", "2", "C12A2L2S4");
            }
            sendVerifyCode();
        }
    }
}
