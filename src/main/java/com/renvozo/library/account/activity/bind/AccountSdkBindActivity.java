/*
 * Shows a full-screen form for an area code and phone number, then binds that phone using a
 * platform and login data from the launch intent, or from local storage when they are missing.
 * onCreate reads the intent, and initView then inflates the bottom buttons for the UI mode and
 * wires the views and listeners. The area code comes back from a picker started for result 17. The
 * inputs are re-read into fields before each use, and the submit button stays disabled until both
 * are non-empty. Besides the inherited subscriber, a second one finishes the screen on any
 * FlagHolder event.
 */
package com.renvozo.library.account.activity.bind;

import app.login.AccountAppealHelper;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.bean.AccountSdkBindDataBean;
import com.renvozo.library.account.city.activity.AccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AccountSdkBindHelper;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountSdkClearEditText;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;
import com.renvozo.library.account.widget.AccountSdkSecondTitleLayout;
import com.renvozo.webview.core.CommonWebView;

import com.renvozo.library.account.util.AccountSdkLoginUtils;
import app.login.LoginInputHelper;

import account.api.StatisticsReporter;

import org.greenrobot.eventbus.ThreadMode;

import app.model2.ActivityRef;
import app.model2.FlagHolder;
import app.model2.ToggleHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountSdkBindActivity extends BaseAccountLoginRegisterActivity {

    /**
     * UI样式，未传入时默认为 CANCEL_AND_BIND
     */
    private BindUIMode uiMode;

    private String platform;
    private String areaCode;
    private String loginData;
    private String phoneNumber;
    /**
     * Area code the phone length filter was last applied for; it stays null until the first
     * onResume.
     */
    private String lastAreaCode = null;

    private AccountSdkNewTopBar topBar;
    private TextView areaCodeText;
    private AccountSdkClearEditText phoneInput;
    private AccountCustomButton submitButton;

    @Nullable
    private View ignoreButton;

    @Nullable
    private View cancelButton;

    private View areaCodeLayout;
    public static CommonWebView webView;


    /**
     * The phone extra is written only when non-empty and the UI mode only when non-null, so
     * readIntentData sees them as absent and applies its defaults. bind_data is always written,
     * even when null.
     */
    public static void launch(final Activity startActivity, @Nullable AccountSdkBindDataBean data, String phoneNumber, @Nullable BindUIMode uiMode) {
        Intent intent = new Intent(startActivity, AccountSdkBindActivity.class);
        intent.putExtra("bind_data", data);
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("phone", phoneNumber);
        }
        if (uiMode != null) {
            intent.putExtra("UiMode", uiMode);
        }
        startActivity.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already registered the inherited subscriber; this second one is
        // unregistered in onDestroy.
        eventSubscriber2.register();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "12","1", "C12A1L1");
        setContentView(R.layout.accountsdk_login_bind_full_screen_activity);
        // readIntentData must run before initView, because initView switches on uiMode and would
        // throw on a null value.
        readIntentData();
        initView();
    }

    public void readIntentData() {
        uiMode = (BindUIMode) getIntent().getSerializableExtra("UiMode");
        if (uiMode == null) {
            uiMode = BindUIMode.CANCEL_AND_BIND;
        }

        // A null bean leaves platform and loginData null, and the local-store fallbacks below then
        // fill them.
        AccountSdkBindDataBean bindDataBean = (AccountSdkBindDataBean) getIntent().getSerializableExtra("bind_data");

        if (bindDataBean != null) {
            platform = bindDataBean.getPlatform();
            loginData = bindDataBean.getLoginData();
        }

        //未传入时使用本地存储的最近记录
        if (TextUtils.isEmpty(platform)) {
            platform = AccountLocalStore.getLatestHistoryPlatform();
        }
        if (TextUtils.isEmpty(loginData)) {
            loginData = AccountLocalStore.getLatestUserInfoJson();
        }
    }

    public void readInputs() {
        // Removes every "+" and trims spaces, so "+86" becomes "86". The results go into fields
        // that the submit handler, updateSubmitState and onResume all read.
        areaCode = areaCodeText.getText().toString().replace("+", "").trim();
        phoneNumber = phoneInput.getText().toString().trim();
    }

    public void bindListeners() {

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,"12", "2", "C12A2L1S6");
                /*
                path :C12A2L1S6
                desc : 点击返回 退出该页
                 */
                finish();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the submit button after every edit, including the clear done from
                // onActivityResult.
                updateSubmitState();
            }
        });


        areaCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,"12", "2", "C12A2L1S5");
                /*
                path :C12A2L1S5
                desc : 点击 选择手机区号
                 */
                final Intent intent = new Intent(AccountSdkBindActivity.this, AccountSdkMobilePhoneCodeActivity.class);
                // Request code 17 is matched in onActivityResult to read the chosen area code.
                startActivityForResult(intent, 17);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(null,  "12","2", "C12A2L1S1");
                /*
                path :C12A2L1S1
                desc : 点击 绑定按钮
                 */
                readInputs();
                // Relies on readInputs just above for the current text. With &&, the network check
                // runs only after the phone check passes, and binding starts only when both pass,
                // using the platform and loginData from readIntentData.
                if (LoginInputHelper.checkPhone(AccountSdkBindActivity.this, areaCode, phoneNumber) && AccountAppealHelper.checkNetwork(AccountSdkBindActivity.this, true)) {
                    AccountSdkBindHelper.bindPhoneWithCaptcha(AccountSdkBindActivity.this, areaCode, phoneNumber, platform, loginData, "", null, null, webView, null);
                }
            }
        });

        // Either button may be missing from the layout initView inflated; findViewById then
        // returned null and no listener is set.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ActivityRef(AccountSdkBindActivity.this));

                    StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,"12", "2", "C12A2L1S3");
                    /*
                    path :C12A2L1S3
                    desc : 点击 取消按钮
                     */
                    finish();
                }
            });
        }

        if (ignoreButton != null) {
            ignoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,"12",  "2", "C12A2L1S4");
                    /*
                    path :C12A2L1S4
                    desc : 点击 以后再说按钮
                     */
                    final ToggleHolder holder = new ToggleHolder(true);
                    holder.setActivity(AccountSdkBindActivity.this);
                    // The holder carries this activity and is posted before finish.
                    EventBus.getDefault().post(holder);

                    finish();
                }
            });
        }
    }

    public void updateSubmitState() {
        readInputs();
        // Both values must be non-empty after trimming, so area text "+86" with a blank phone
        // input gives false and disables the button.
        boolean isButtonEnable = !TextUtils.isEmpty(areaCode) && !TextUtils.isEmpty(phoneNumber);
        LoginInputHelper.setButtonEnabled(isButtonEnable, submitButton);
        submitButton.setEnabled(isButtonEnable);
    }

    @Override
    public void finish() {
        // phoneInput is still null if finish runs before initView has assigned it.
        if (phoneInput != null) {
            //隐藏软键盘
            KeyboardUtils.hideSoftInputFromView(this, phoneInput);

            // Focus is turned off before finishing, and onStart turns it back on if the screen is
            // started again.
            phoneInput.setFocusable(false);
            phoneInput.clearFocus();
        }

        super.finish();
    }


    /**
     * Event 订阅者对象
     */
    private final BindEventFinisher eventSubscriber2 = new BindEventFinisher(this);
    /**
     * Unlike the inherited subscriber, it finishes its activity on every FlagHolder event without
     * checking which activity the event names. Its field is initialized at construction, so it
     * exists before onCreate registers it.
     */
    public static class BindEventFinisher {

        private final Activity activity;

        private BindEventFinisher(final Activity activity) {
            this.activity = activity;
        }

        public void register() {
            EventBus.getDefault().register(this);
        }

        public void unregister() {
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventBind(final FlagHolder event) {
            activity.finish();
        }
    }

    public void initView() {

        AccountSdkSecondTitleLayout titleLayout = findViewById(R.id.second_title_layout);
        topBar = findViewById(R.id.accountsdk_login_top_bar);
        areaCodeText = findViewById(R.id.tv_login_phone_areacode);
        areaCodeLayout = findViewById(R.id.ll_login_phone_areacode);
        phoneInput = findViewById(R.id.et_login_phone_num);

        int layoutId;
        ViewStub bottomButtons = findViewById(R.id.vs_bottom_buttons);
        // Only IGNORE_AND_BIND adds the second title and the ignore layout; every other mode falls
        // back to the cancel layout.
        switch (uiMode) {
            case IGNORE_AND_BIND:
                titleLayout.setSecondTitle(getResources().getString(R.string.accountsdk_bind_phone_second_tilte));
                layoutId = R.layout.accountsdk_ignore_and_bind;
                break;
            default:
                layoutId = R.layout.accountsdk_cancel_and_bind;
        }
        bottomButtons.setLayoutInflater(LayoutInflater.from(this));
        bottomButtons.setLayoutResource(layoutId);
        // The stub is replaced by the chosen layout, and the buttons are looked up in the returned
        // view rather than in the activity.
        View inflated = bottomButtons.inflate();

        submitButton = inflated.findViewById(R.id.btn_bind);
        ignoreButton = inflated.findViewById(R.id.btn_ignore);
        cancelButton = inflated.findViewById(R.id.btn_cancel);
        // This prefill runs before bindListeners adds the text watcher, so it triggers no update;
        // updateSubmitState below applies the button state explicitly.
        phoneInput.setText(getIntent().getStringExtra("phone"));
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView vw, final int actionId, final KeyEvent event) {
                // Only the Done action is consumed, by hiding the keyboard; other actions return
                // false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideSoftInput(AccountSdkBindActivity.this);
                    return true;
                } else {
                    return false;
                }
            }
        });

        updateSubmitState();

        bindListeners();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 17 handles the picker started from the area-code row. Code 18 with result 19 clears
        // the phone input, and through the text watcher that also disables the submit button.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                //选择国家区号后，将所选值赋给下面的国家区号 TextView
                AccountSdkMobileCodeBean bean = (AccountSdkMobileCodeBean) data.getSerializableExtra("MOBILE_CODE_BEAN");

                if (bean != null) {
                    try {
                        // The local areaCode shadows the field, and readInputs then refreshes the
                        // field from the new text: code "86" shows "+86" and stores "86". An
                        // exception while reading the bean is logged and the previous code stays.
                        String areaCode = bean.getCode();

                        String content = "+" + areaCode;
                        areaCodeText.setText(String.valueOf(content));
                        readInputs();
                    } catch (Exception e) {
                        AccountSdkLog.log(e.toString());
                    }
                }
            }
        } else if (requestCode == 18 && resultCode == 19) {
            /*
             * 当手机已经被其他账号绑定时，直接清除内容
             */
            phoneInput.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is reported after the default back handling has run.
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,"12",  "2", "C12A2L1S2");
        /*
        path :C12A2L1S2
        desc : 全屏绑定手机页 点击返回键 退出页面
         */
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (phoneInput != null) {
            // Runs each time the screen becomes visible, re-enabling the focusability that finish
            // turned off.
            phoneInput.setFocusable(true);
            phoneInput.requestFocus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (phoneInput != null) {
            // Focus is cleared before the keyboard is hidden whenever the screen is no longer
            // visible.
            phoneInput.clearFocus();
            KeyboardUtils.hideSoftInputFromView(this, phoneInput);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the keyboard once more in case onStop did not run with a phone field in place.
        KeyboardUtils.hideSoftInput(this);
        eventSubscriber2.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The length filter is reapplied only when areaCode differs from the last applied value,
        // compared ignoring case. The first resume always applies it because lastAreaCode starts
        // null. After a new code is picked, onActivityResult updates areaCode and the next resume
        // applies the filter for that code.
        if (lastAreaCode == null || !lastAreaCode.equalsIgnoreCase(areaCode)) {
            lastAreaCode = areaCode;
            LoginInputHelper.setPhoneLengthFilter(this, areaCode, phoneInput);
        }
    }
}
