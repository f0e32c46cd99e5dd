/*
 * Drives an email registration screen: the user types an email and password, and the register
 * button checks both and the network before passing them to EmailRegisterUtil.checkPassword.
 * saveRegisterInput copies the input into the shared static AccountAppealHelper.email and the
 * static registerPassword, and the enable check, the change watchers and the click handler all
 * read these. initView prefills the email from the helper, clears the password, wires keyboard
 * actions, the third-party icon grid and listeners, and onActivityResult handles request codes 18
 * and 20. When logging is off, the window is marked FLAG_SECURE so the screen cannot be captured.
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
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.util.EmailRegisterUtil;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkClearEditText;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import account.config.KeyboardUtils;
import account.api.StatisticsReporter;
import account.eventbus.AccountSdkFacade;

import app.login.AccountAppealHelper;
import app.login.LoginIconGrid;
import app.login.LoginInputHelper;

import filter.PasswordInputFilter;

public class AccountSdkRegisterEmailActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {
    private AccountSdkClearEditText emailEdit;
    private AccountSdkClearEditText passwordEdit;
    private AccountCustomButton registerButton;

    /**
     * Static, so it lives beyond this activity; saveRegisterInput sets it from the trimmed field
     * on every edit.
     */
    public static String registerPassword;  // 缓存密码

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; a non-null extra
     * travels in the bundle and initView reads it back.
     */
    public static void launchRegisterEmail(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent intent = new Intent(context, AccountSdkRegisterEmailActivity.class);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Both values are trimmed, so spaces at either end never count toward the enable check or
     * validation.
     */
    public void saveRegisterInput() {
        AccountAppealHelper.email = emailEdit.getText().toString().trim();
        registerPassword = passwordEdit.getText().toString().trim();
    }

    public void addEmailTextWatchers() {
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRegisterButton();

                // Clearing the email also clears the password: once the last email character is
                // deleted while "abc123" sits in the password, it is emptied. That setText fires
                // the password watcher, which saves again and disables the button.
                if (TextUtils.isEmpty(AccountAppealHelper.email) && !TextUtils.isEmpty(registerPassword)) {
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
                updateRegisterButton();
            }
        });
    }

    /**
     * Saves first so the check sees the current text; the button is enabled only when both the
     * email and the password are non-empty.
     */
    public void updateRegisterButton() {
        saveRegisterInput();
        LoginInputHelper.setButtonEnabled(!TextUtils.isEmpty(AccountAppealHelper.email)
                && !TextUtils.isEmpty(registerPassword), registerButton);
    }

    public void initView() {
        AccountSdkNewTopBar topBar = (AccountSdkNewTopBar) findViewById(R.id.accountsdk_login_top_bar);
        emailEdit = (AccountSdkClearEditText) findViewById(R.id.et_register_email);
        passwordEdit = (AccountSdkClearEditText) findViewById(R.id.et_register_email_password);
        CheckBox showPassCB = (CheckBox) findViewById(R.id.iv_register_email_password);
        TextView registerRuleTextView = (TextView) findViewById(R.id.tv_register_email_agreement);
        View resetPswErrorView = (AccountHighLightTextView) findViewById(R.id.tv_register_email_error);
        registerButton = (AccountCustomButton) findViewById(R.id.btn_register_email);


        GridView gridView = (GridView) findViewById(R.id.gv_login_third);

        // The email comes from the shared helper, so a value typed on another screen carries over;
        // the cursor goes to its end and focus to this field.
        emailEdit.setText(AccountAppealHelper.email);
        emailEdit.setSelection(emailEdit.getText().length());
        emailEdit.setFocusable(true);
        emailEdit.setFocusableInTouchMode(true);
        emailEdit.requestFocus();

        // The password is cleared each time the view is built, before the watchers are added, so
        // no watcher fires and a cached registerPassword never reappears.
        passwordEdit.setText("");

        // setFilters replaces any filters the field already had with this single
        // PasswordInputFilter.
        passwordEdit.setFilters(new InputFilter[]{new PasswordInputFilter(this, 16, true)});
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        // Next moves focus to the password field and done hides the keyboard; other actions return
        // false for default handling.
        emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
                    KeyboardUtils.hideSoftInput(AccountSdkRegisterEmailActivity.this);
                    return true;
                }
                return false;
            }
        });
        // Posting defers this until the view is laid out, so it overrides the earlier requestFocus
        // on the email field whenever a prefilled email is present.
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                if (emailEdit.getText().length() > 0) {
                    //聚焦密码框
                    passwordEdit.requestFocus();
                }
            }
        });

        AgreementTextHelper.showRuleAgreement(this, registerRuleTextView, false);
        AccountSdkPhoneExtra extra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();
        // No platform selector is passed here, unlike the SMS screen.
        LoginIconGrid.showGridWithFilter(this, gridView,
                260, 0, false,SceneType.FULL_SCREEN, extra, configs, null);

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                        "8", "2", "C8A2L1S3");
                finish();
            }
        });
        // The right title opens the email login screen with the same extra, and this screen stays
        // open.
        topBar.setOnRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                        "8", "2", "C8A2L1S4");
                AccountSdkLoginEmailActivity.launch(AccountSdkRegisterEmailActivity.this, extra);
            }
        });
        showPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginInputHelper.setPasswordVisible(AccountSdkRegisterEmailActivity.this, isChecked, passwordEdit);
            }
        });
        registerButton.setOnClickListener(this);
        resetPswErrorView.setOnClickListener(this);

        // Sets the initial button state from the prefilled email and the empty password, then
        // attaches the watchers for later edits.
        updateRegisterButton();
        addEmailTextWatchers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 18 with result 19 clears the stored and shown email, and that setText fires the
        // email watcher, which may clear the password too. Request 20 with RESULT_OK passes the
        // ResultToken extra to registerByEmail.
        if (requestCode == 18 && resultCode == 19) {
            AccountAppealHelper.email = "";
            emailEdit.setText("");
        } else if (requestCode == 20 && resultCode == RESULT_OK) {
            String imgCodeToken = data.getStringExtra("ResultToken");
            EmailRegisterUtil.registerByEmail(this, imgCodeToken);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "8", "2", "C8A2L1S3");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_register_email) {
            // saveRegisterInput runs even when validation then fails.
            saveRegisterInput();
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                    "8", "2", "C8A2L1S1");
            saveRegisterInput();
            // The checks short-circuit in order (email, password, then network), and registration
            // starts only when all three pass.
            if (LoginInputHelper.checkEmail(this, AccountAppealHelper.email)
                    && LoginInputHelper.checkPassword(this, registerPassword, false)
                    && AccountAppealHelper.checkNetwork(this, true)) {
                EmailRegisterUtil.checkPassword(this, AccountAppealHelper.email, registerPassword, null);
            }

        } else if (id == R.id.tv_register_email_error) {
            AccountAppealHelper.finishActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added only when the debug level is NONE, before the content view is set.
        if (AccountSdkLog.getDebugLevel() == AccountSdkLog.DebugLevel.NONE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "8", "1", "C8A1L1");
        setContentView(R.layout.accountsdk_register_email_activity);
        initView();
    }
}
