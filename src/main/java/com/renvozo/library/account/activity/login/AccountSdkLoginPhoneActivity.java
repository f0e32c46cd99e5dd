/*
 * Provides the phone-number-and-password login screen with an area-code picker, a password
 * visibility toggle, a third-party login grid and links to register or recover a password. Each
 * edit is copied by saveInputs into the static phoneCountryCode and phone fields on
 * AccountAppealHelper and into the static password field here. Other helpers, such as the appeal
 * flow, read these shared fields. updateLoginButton enables login only when all three are
 * non-empty. The area-code picker returns through onActivityResult with request code 17, and
 * onResume re-applies the phone length filter whenever the shared country code differs from the
 * last one applied. On submit, phone, password and network checks must all pass before
 * PhoneLogin.requestAccessToken is called.
 */
package com.renvozo.library.account.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.city.activity.AccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkClearEditText;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import account.eventbus.AccountSdkFacade;

import filter.PasswordInputFilter;

import app.login.AccountAppealHelper;
import app.login.LoginIconGrid;
import app.login.LoginInputHelper;
import app.login.PhoneLogin;

import account.api.StatisticsReporter;

import account.config.KeyboardUtils;

public class AccountSdkLoginPhoneActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {

    /**
     * Static, so the value outlives this screen and is shared across instances; saveInputs
     * overwrites it on every edit.
     */
    public static String password;

    private TextView areaCodeView;

    private AccountSdkClearEditText phoneNumberEdit;

    private AccountSdkClearEditText passwordEdit;

    private AccountHighLightTextView forgetPasswordView;

    private AccountCustomButton loginButton;

    /**
     * Holds the country code the phone length filter was last built for; null until the first
     * onResume.
     */
    private String lastAreaCode;

    public static void start(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent starter = new Intent(context, AccountSdkLoginPhoneActivity.class);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            starter.putExtras(bundle);
        }
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    public void saveInputs() {
        // Strips the plus sign from the displayed code, e.g. "+86" becomes "86", so the shared
        // field holds digits only.
        AccountAppealHelper.phoneCountryCode = areaCodeView.getText().toString().replace("+", "").trim();
        AccountAppealHelper.phone = phoneNumberEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
    }

    public void openAreaCodePicker() {
        Intent intent = new Intent(this, AccountSdkMobilePhoneCodeActivity.class);
        // Request code 17 must match the check in onActivityResult.
        startActivityForResult(intent, 17);
    }

    public void addTextWatchers() {
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // updateLoginButton calls saveInputs first, so the shared phone field already
                // holds the new text when it is tested below.
                updateLoginButton();
                // Clearing the phone number also wipes a typed password. That setText fires the
                // password watcher, which calls updateLoginButton again.
                if (TextUtils.isEmpty(AccountAppealHelper.phone) && !TextUtils.isEmpty(password)) {
                    passwordEdit.setText("");
                }
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
    }

    /**
     * For example, code "86", phone "12345" and an empty password give false, so the button is
     * disabled until a password is typed.
     */
    public void updateLoginButton() {
        saveInputs();
        LoginInputHelper.setButtonEnabled(!TextUtils.isEmpty(AccountAppealHelper.phoneCountryCode)
                && !TextUtils.isEmpty(AccountAppealHelper.phone)
                && !TextUtils.isEmpty(password), loginButton);
    }

    public void initView() {
        AccountSdkPhoneExtra phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        AccountSdkNewTopBar accountsdkLoginTopBar = findViewById(R.id.accountsdk_login_top_bar);
        areaCodeView = findViewById(R.id.tv_login_phone_areacode);
        phoneNumberEdit = findViewById(R.id.et_login_phone_num);
        passwordEdit = findViewById(R.id.et_login_phone_password);
        CheckBox cb = findViewById(R.id.iv_login_Phone_password);
        AccountHighLightTextView tvSections = findViewById(R.id.tv_login_phone_error);
        forgetPasswordView = findViewById(R.id.tv_login_forget_password);
        loginButton = findViewById(R.id.btn_login);
        GridView loginGridView = findViewById(R.id.gv_login_third);

        // An extra's area code gets a leading plus only if missing, e.g. "86" shows "+86" and
        // "+86" stays as is. Without an extra, the shared static values from an earlier visit are
        // shown instead.
        if (phoneExtra != null) {
            if (!TextUtils.isEmpty(phoneExtra.getAreaCode())) {
                if (phoneExtra.getAreaCode().startsWith("+")) {
                    areaCodeView.setText(phoneExtra.getAreaCode());
                } else {
                    // Moves the cursor to the end of any prefilled number.
                    areaCodeView.setText(String.format("+%s", phoneExtra.getAreaCode()));
                }
            }
            if (!TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                phoneNumberEdit.setText(phoneExtra.getPhoneNumber());
            }
        } else {
            areaCodeView.setText(String.valueOf('+' + AccountAppealHelper.phoneCountryCode));
            phoneNumberEdit.setText(AccountAppealHelper.phone);
        }
        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
        // The password always starts empty, even when the number is prefilled.
        passwordEdit.setText("");
        passwordEdit.setFilters(new InputFilter[]{new PasswordInputFilter(this, 16, true)});
        //跳转edittext
        phoneNumberEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        //phoneNumberEdit点击回车跳转到另一步骤
        phoneNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(AccountSdkLoginPhoneActivity.this);
                    return true;
                }
                return false;
            }
        });
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        //已有手机号时焦点移到密码框
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumberEdit.getText().length() > 0) {
                    passwordEdit.requestFocus();
                }
            }
        });

        final AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();
        // The two calls differ only in the fourth argument: 0 when platform flag B is set,
        // otherwise 1.
        if (AccountSdkFacade.isPlatformFlagB()) {
            LoginIconGrid.showGridWithFilter(this, loginGridView, 130, 0, false, SceneType.FULL_SCREEN, phoneExtra, configs, null);
        } else {
            LoginIconGrid.showGridWithFilter(this, loginGridView, 130, 1, false, SceneType.FULL_SCREEN, phoneExtra, configs, null);
        }

        accountsdkLoginTopBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S4");
                finish();
            }
        });

        accountsdkLoginTopBar.setOnRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S5");
                AccountSdkRegisterPhoneActivity.start(AccountSdkLoginPhoneActivity.this, phoneExtra);
            }
        });
        areaCodeView.setOnClickListener(this);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginInputHelper.setPasswordVisible(AccountSdkLoginPhoneActivity.this, isChecked, passwordEdit);
            }
        });
        tvSections.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Sets the initial button state from the prefilled values. The watchers are added
        // afterwards, so the setText calls above do not trigger them.
        updateLoginButton();
        addTextWatchers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions are needed: a cancelled picker or missing data leaves the area code
        // unchanged.
        if (requestCode == 17 && resultCode == RESULT_OK && data != null) {
            AccountSdkMobileCodeBean accountSdkMobileCodeBean = (AccountSdkMobileCodeBean) data.getSerializableExtra("MOBILE_CODE_BEAN");
            if (accountSdkMobileCodeBean != null) {
                try {
                    String code = accountSdkMobileCodeBean.getCode();
                    areaCodeView.setText(String.valueOf('+' + code));
                    // Because onResume runs after onActivityResult, the changed code is picked up
                    // there and the phone length filter is rebuilt.
                    AccountAppealHelper.phoneCountryCode = code;
                } catch (Exception e) {
                    AccountSdkLog.log(e.toString());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; the event is reported afterwards.
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S4");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_login_phone_areacode) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S2");
            openAreaCodePicker();
        } else if (i == R.id.tv_login_phone_error) {
            AccountAppealHelper.finishActivity(this);
        } else if (i == R.id.tv_login_forget_password) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S3");
            saveInputs();
            // Inputs are saved first so the appeal helper sees the current phone and country code.
            AccountAppealHelper.onAppealClick(this, forgetPasswordView, 0);

        } else if (i == R.id.btn_login) {
            saveInputs();
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L1S1");
            saveInputs();
            // The && chain stops at the first failing check, so the network is only checked once
            // phone and password are both valid.
            if (LoginInputHelper.checkPhone(this, AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone) && LoginInputHelper.checkPassword(this, password, true) && AccountAppealHelper.checkNetwork(this, true)) {
                PhoneLogin.requestAccessToken(this, AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone, password, "", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountSdkLog.getDebugLevel() == AccountSdkLog.DebugLevel.NONE) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings; it is only
            // added when the debug level is NONE.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "1", "C3A1L1");
        setContentView(R.layout.accountsdk_login_phone_activity);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is true on the first resume, because lastAreaCode starts null, and afterwards only
        // when the shared code is non-null and differs, e.g. after picking a new code.
        if (lastAreaCode == null || (AccountAppealHelper.phoneCountryCode != null && !AccountAppealHelper.phoneCountryCode.equals(lastAreaCode))) {
            lastAreaCode = AccountAppealHelper.phoneCountryCode;
            LoginInputHelper.setPhoneLengthFilter(this, lastAreaCode, phoneNumberEdit);
        }
    }
}
