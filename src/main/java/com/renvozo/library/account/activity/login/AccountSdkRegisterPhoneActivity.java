/*
 * Runs the phone-number registration screen, which shows an area code, a phone field and a
 * password field, and sends a registration request once local checks pass. The submit button is
 * enabled only while all three fields hold text. Every edit copies the input into static fields:
 * AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone and this class's password. Other
 * screens and later visits therefore start from the same values. onCreate inflates the layout and
 * calls initView, which prefills the form from the launch extra or that static state before
 * attaching text watchers. The area-code picker returns through onActivityResult, and onResume
 * then refreshes the phone length filter for the new code.
 */
package com.renvozo.library.account.activity.login;

import android.app.Activity;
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

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.city.activity.AccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.util.PhoneRegisterUtil;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkClearEditText;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import app.login.AccountAppealHelper;
import app.login.LoginIconGrid;
import app.login.LoginInputHelper;

import account.api.StatisticsReporter;

import filter.PasswordInputFilter;

import account.eventbus.AccountSdkFacade;

public class AccountSdkRegisterPhoneActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {

    /**
     * Static and public, so the last saved password outlives this activity instance; saveInput
     * overwrites it on every edit, and the updateSubmitButton call at the end of initView resets
     * it to the emptied field's text.
     */
    public static String password;

    private TextView areaCodeView;
    private AccountSdkClearEditText passwordEdit;
    private AccountCustomButton registerButton;
    private AccountSdkClearEditText phoneNumberEdit;
    /**
     * Holds the area code value that onResume last applied to the phone length filter; null until
     * the first resume.
     */
    private String lastPhone;
    /**
     * Inflated content view; initView looks up the form widgets through it, so it must be set
     * before initView runs.
     */
    private View rootView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch the screen. A null phoneExtra
     * leaves the intent without extras, so initView falls back to the static phone state.
     */
    public static void start(Context context, @Nullable AccountSdkPhoneExtra phoneExtra) {
        Intent intent = new Intent(context, AccountSdkRegisterPhoneActivity.class);
        if (phoneExtra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, phoneExtra);
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Trims whitespace and drops the plus sign from the area code, so "+86" is stored as "86", the
     * same plain form that onActivityResult stores from the picker.
     */
    public void saveInput() {
        AccountAppealHelper.phoneCountryCode =
                areaCodeView.getText().toString().replace("+", "").trim();
        AccountAppealHelper.phone = phoneNumberEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
    }

    /**
     * 切换区号
     */
    public void openPhoneCodePicker() {
        // Request code 17 is the value onActivityResult matches to apply the picked code.
        Intent intent = new Intent(this, AccountSdkMobilePhoneCodeActivity.class);
        startActivityForResult(intent, 17);
    }

    public void bindTextWatchers() {
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // updateSubmitButton runs saveInput first, so AccountAppealHelper.phone already
                // holds the new trimmed number when the check below reads it.
                updateSubmitButton();
                // Emptying the phone field also clears a filled password. That setText fires the
                // password watcher, which saves the empty password and disables the button again.
                if (TextUtils.isEmpty(AccountAppealHelper.phone)
                        && !TextUtils.isEmpty(AccountSdkRegisterPhoneActivity.password)) {
                    passwordEdit.setText("");
                }
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });
    }

    /**
     * Saves input before deciding, so the button follows the fields as just saved; for example
     * area "+86", phone "5551234" and an empty password leave it disabled until one password
     * character is typed.
     */
    public void updateSubmitButton() {
        saveInput();
        LoginInputHelper.setButtonEnabled(!TextUtils.isEmpty(AccountAppealHelper.phoneCountryCode)
                && !TextUtils.isEmpty(AccountAppealHelper.phone)
                && !TextUtils.isEmpty(password), registerButton);
    }

    public void initView() {
        // Launch extra written by start(); null when the screen was opened without one.
        final AccountSdkPhoneExtra phoneExtra =
                AccountSdkPhoneExtra.getPhoneExtra(this.getIntent());
        AccountSdkNewTopBar topBar = (AccountSdkNewTopBar)
                findViewById(R.id.accountsdk_login_top_bar);
        areaCodeView = (TextView)
                rootView.findViewById(R.id.tv_register_phone_areacode);
        phoneNumberEdit = (AccountSdkClearEditText)
                rootView.findViewById(R.id.et_register_phone_num);
        passwordEdit = (AccountSdkClearEditText)
                rootView.findViewById(R.id.et_register_password);
        CheckBox passwordVisibleBox = (CheckBox)
                rootView.findViewById(R.id.iv_register_password);
        TextView registerAgreeView = (TextView)
                rootView.findViewById(R.id.tv_register_agreement);
        AccountHighLightTextView registerErrorView = (AccountHighLightTextView)
                rootView.findViewById(R.id.tv_register_error);
        registerButton = (AccountCustomButton)
                rootView.findViewById(R.id.btn_register);
        // The top bar and the third-party grid are looked up on the activity rather than on
        // rootView, which works because rootView is the content view.
        GridView gridView = (GridView) findViewById(R.id.gv_login_third);

        //区号设置
        if (phoneExtra != null) {
            // An extra area code is shown with exactly one leading plus: "86" becomes "+86" while
            // "+86" is kept. An empty code or phone leaves that view's layout text unchanged.
            if (!TextUtils.isEmpty(phoneExtra.getAreaCode())) {
                if (phoneExtra.getAreaCode().startsWith("+")) {
                    areaCodeView.setText(phoneExtra.getAreaCode());
                } else {
                    areaCodeView.setText(String.format("+%s", phoneExtra.getAreaCode()));
                }
            }
            if (!TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                phoneNumberEdit.setText(phoneExtra.getPhoneNumber());
            }
        } else {
            // Without an extra, the form is restored from the shared static values.
            areaCodeView.setText(
                    String.valueOf("+" + AccountAppealHelper.phoneCountryCode));
            phoneNumberEdit.setText(AccountAppealHelper.phone);
        }
        // Puts the cursor after any prefilled number before the phone field takes focus.
        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
        phoneNumberEdit.setFocusable(true);
        phoneNumberEdit.setFocusableInTouchMode(true);
        phoneNumberEdit.requestFocus();

        //密码设置
        passwordEdit.setText("");
        InputFilter passwordInputFilter = new PasswordInputFilter(this,
                16, true);
        passwordEdit.setFilters(new InputFilter[]{passwordInputFilter});

        //设置编辑框
        phoneNumberEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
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
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(AccountSdkRegisterPhoneActivity.this);
                    return true;
                }
                return false;
            }
        });
        // Posted so it runs after this setup pass; when a number was prefilled, focus moves on to
        // the password and overrides the phone focus requested above.
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumberEdit.getText().length() > 0) {
                    passwordEdit.requestFocus();
                }
            }
        });

        // 显示三方登录平台
        AccountSdkClientConfigs accountSdkClientConfigs = AccountSdkFacade.getClientConfigs();
        // Both branches show the same third-party login grid and differ only in the fourth
        // argument, 0 or 1.
        if (AccountSdkFacade.isPlatformFlagB()){
            LoginIconGrid.showGridWithFilter(
                    this, gridView, 130,
                    0, false, SceneType.FULL_SCREEN,
                    phoneExtra, accountSdkClientConfigs, null);
        }else {
            LoginIconGrid.showGridWithFilter(
                    this, gridView, 130,
                    1, false, SceneType.FULL_SCREEN,
                    phoneExtra, accountSdkClientConfigs, null);
        }

        //协议设置
        AgreementTextHelper.showRuleAgreement(this, registerAgreeView, false);

        // Back on the top bar reports the same event as onBackPressed before finishing.
        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(
                        SceneType.FULL_SCREEN, "1","2", "C1A2L1S3");
                AccountSdkRegisterPhoneActivity.this.finish();
            }
        });
        // Opens the phone login screen with the same extra without finishing this one.
        topBar.setOnRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(
                        SceneType.FULL_SCREEN, "1","2", "C1A2L1S4");
                AccountSdkLoginPhoneActivity.start(
                        AccountSdkRegisterPhoneActivity.this, phoneExtra);
            }
        });
        areaCodeView.setOnClickListener(this);
        // The checkbox switches the password between masked and plain text through
        // LoginInputHelper.
        passwordVisibleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                LoginInputHelper.setPasswordVisible(
                        AccountSdkRegisterPhoneActivity.this, isChecked, passwordEdit);
            }
        });
        registerErrorView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Sets the initial button state from the prefilled fields and only then attaches the
        // watchers, so the setText calls above never reach updateSubmitButton.
        updateSubmitButton();
        bindTextWatchers();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 17 is applied; a cancelled picker keeps the
        // old area code. A picked "852" is shown as "+852" and stored as "852", which onResume
        // then compares with lastPhone.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                AccountSdkMobileCodeBean code = (AccountSdkMobileCodeBean)
                        data.getSerializableExtra("MOBILE_CODE_BEAN");
                if (code != null) {
                    try {
                        String phoneCode = code.getCode();
                        areaCodeView.setText(String.valueOf("+" + phoneCode));
                        AccountAppealHelper.phoneCountryCode = phoneCode;
                    } catch (Exception e) {
                        AccountSdkLog.log(e.toString());
                    }

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports the same event as the top bar's back button.
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1","2", "C1A2L1S3");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_register_phone_areacode) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1","2", "C1A2L1S2");
            openPhoneCodePicker();
        } else if (id == R.id.tv_register_error) {
            AccountAppealHelper.finishActivity(this);
        } else if (id == R.id.btn_register) {
            saveInput();
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1","2", "C1A2L1S1");
            saveInput();
            // Checks run in order and stop at the first failure: phone for the current area code,
            // then password, then network. Only when all pass is the request sent, with an empty
            // string and null as its last two arguments.
            if (LoginInputHelper.checkPhone(
                    this, AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone) &&
                    LoginInputHelper.checkPassword(this, password, false) &&
                    AccountAppealHelper.checkNetwork(this, true)) {
                PhoneRegisterUtil.requestPhoneRegister(
                        this,
                        AccountAppealHelper.phoneCountryCode,
                        AccountAppealHelper.phone,
                        password, "", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With log level NONE the window is marked secure, which blocks screenshots and hides its
        // content in the recent-apps preview; any other level leaves it capturable.
        if (AccountSdkLog.getDebugLevel() == AccountSdkLog.DebugLevel.NONE) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "1","1", "C1A1L1");

        // Must happen before initView, which reads its widgets from rootView.
        rootView = View.inflate(this, R.layout.accountsdk_register_phone_activity, null);
        setContentView(rootView);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only refresh the length filter on first resume or when the area code changed
        if (lastPhone != null
                && (AccountAppealHelper.phoneCountryCode == null
                || AccountAppealHelper.phoneCountryCode.equals(lastPhone))) {
            return;
        }
        lastPhone = AccountAppealHelper.phoneCountryCode;
        LoginInputHelper.setPhoneLengthFilter(this, lastPhone,
                phoneNumberEdit);
    }
}
