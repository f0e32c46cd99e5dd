/*
 * Shows the email and password login screen. After each edit, the inputs are copied into two
 * static fields, AccountAppealHelper.email and this class's password, and the button state,
 * validation, login request and forgot-password flow all read those fields. The email field is
 * filled from the static email, so an address saved earlier shows again. initView wires the views,
 * keyboard actions, icon grid and click listeners, then sets the first button state before it adds
 * the text watchers. A login runs checkEmail, checkPassword and checkNetwork in that order and
 * calls loginByEmail only when all three pass. onCreate marks the window secure when the log level
 * is NONE.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkClearEditText;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import app.login.LoginRequestHelper;
import app.login.LoginInputHelper;
import app.login.AccountAppealHelper;
import app.login.LoginIconGrid;

import account.api.StatisticsReporter;

import filter.PasswordInputFilter;

import account.eventbus.AccountSdkFacade;

public class AccountSdkLoginEmailActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {

    private AccountSdkClearEditText emailInput;
    private AccountSdkClearEditText passwordInput;
    private AccountCustomButton loginButton;
    private AccountHighLightTextView forgetPasswordView;
    /**
     * Static, so it is shared by every instance and outlives the activity; in this class only
     * saveInputs writes it, always with trimmed text.
     */
    public static String password;

    // 清除焦点并隐藏键盘
    private void clearFocusAndHideKeyboard() {
        // Only a focused EditText is cleared; with any other focus or none, the keyboard is left
        // as it is.
        View focusView = getCurrentFocus();
        if (focusView instanceof EditText) {
            focusView.clearFocus();
            KeyboardUtils.hideSoftInput(this, (EditText) focusView);
        }
    }

    /**
     * Works like the quick-login launch but carries no phone, only the optional phoneExtra.
     */
    public static void launch(Context context, @Nullable AccountSdkPhoneExtra phoneExtra) {
        Intent intent = new Intent(context, AccountSdkLoginEmailActivity.class);
        if (phoneExtra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, phoneExtra);
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 保存输入的数据
     */
    public void saveInputs(){
        AccountAppealHelper.email = emailInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
    }

    /**
     * 添加输入框内容变化的监听事件
     */
    public void addTextWatchers(){
        // 邮箱监听
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
                // Clearing the email also wipes the password. That setText fires the password
                // watcher, which recomputes the button state. The email read here is current,
                // because updateLoginButtonState has just saved it.
                if (TextUtils.isEmpty(AccountAppealHelper.email) && !TextUtils.isEmpty(password)) {
                    passwordInput.setText("");
                }
            }
        });

        // 密码监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });
    }

    /**
     * 更新登录按钮状态
     */
    public void updateLoginButtonState() {
        // Saving first makes the check read the text now in the fields rather than the last saved
        // values.
        saveInputs();
        LoginInputHelper.setButtonEnabled(
                !TextUtils.isEmpty(AccountAppealHelper.email) && !TextUtils.isEmpty(password),
                loginButton);
    }

    public void initView() {
        AccountSdkNewTopBar topBar = findViewById(R.id.accountsdk_login_top_bar);
        emailInput = findViewById(R.id.et_login_email);
        passwordInput = findViewById(R.id.et_login_email_password);
        CheckBox ivPassword = findViewById(R.id.iv_login_email_password);
        AccountHighLightTextView errorView = findViewById(R.id.tv_login_email_error);
        forgetPasswordView = findViewById(R.id.tv_login_email_forget_password);
        loginButton = findViewById(R.id.btn_login_email);
        GridView gvLoginThird = findViewById(R.id.gv_login_third);

        //设置文字
        emailInput.setText(AccountAppealHelper.email);
        // Moves the cursor to the end of the prefilled email.
        emailInput.setSelection(emailInput.getText().length());

        // The password always starts empty; the static password is overwritten with this empty
        // value when updateLoginButtonState runs at the end of initView.
        passwordInput.setText("");
        // setFilters replaces any filters set in the layout, so this is the only filter on the
        // password field.
        passwordInput.setFilters(new InputFilter[]{new PasswordInputFilter(AccountSdkLoginEmailActivity.this, 16, true)});

        // 邮箱键盘回车键需求
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // 密码键盘回车键需求
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next moves focus to the password field and consumes the action; any other action
                // returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the keyboard and consumes the action; any other action gets default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.closeSoftInput(AccountSdkLoginEmailActivity.this);
                    return true;
                }
                return false;
            }
        });

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        // 请求输入密码的焦点
        passwordInput.post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs after the view is attached; with a prefilled email the focus
                // goes to the password, otherwise the default focus stays.
                if (emailInput.getText().length() > 0) {
                    passwordInput.requestFocus();
                }
            }
        });

        final AccountSdkPhoneExtra phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        // The grid below gets a null selector, so this screen shows no SMS entry.
        final AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();

        // 显示第三方图标
        LoginIconGrid.showGridWithFilter(this, gvLoginThird,
                131, 0,
                false, SceneType.FULL_SCREEN, phoneExtra, configs, null);

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "2", "C9A2L1S3");
                // The top-bar back reports the same event as the system back in onBackPressed.
                finish();
            }
        });

        topBar.setOnRightTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 注册
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "2", "C9A2L1S4");
                // The register screen gets the same phoneExtra this screen was launched with.
                AccountSdkRegisterEmailActivity.launchRegisterEmail(AccountSdkLoginEmailActivity.this, phoneExtra);
            }
        });


        // 密码是否可见
        ivPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isSelected) {
                // The checkbox state decides whether the password is shown or masked.
                LoginInputHelper.setPasswordVisible(AccountSdkLoginEmailActivity.this,
                        isSelected, passwordInput);
            }
        });

        // 邮箱错误
        errorView.setOnClickListener(this);

        // 忘记密码
        forgetPasswordView.setOnClickListener(this);

        // 立即登录
        loginButton.setOnClickListener(this);

        // 设置登录按钮的状态
        updateLoginButtonState();

        // 添加输入框内容变化的监听事件
        addTextWatchers();
    }

    @Override
    public void onBackPressed() {
        // super runs first, then the back event is reported.
        super.onBackPressed();
        // 点击系统的返回键
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "2", "C9A2L1S3");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_login_email_error) {
            // 遇到问题
            clearFocusAndHideKeyboard();
            // This path closes through the helper without saving the inputs.
            AccountAppealHelper.finishActivity(this);
        } else if (id == R.id.tv_login_email_forget_password) {
            // 忘记密码
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "2", "C9A2L1S2");
            clearFocusAndHideKeyboard();
            // Saved first so the appeal flow reads the email now in the field.
            saveInputs();
            AccountAppealHelper.onAppealClick(this, forgetPasswordView, 1);
        } else if (id == R.id.btn_login_email) {
            saveInputs();
            // 登录
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "2", "C9A2L1S1");
            clearFocusAndHideKeyboard();
            saveInputs();
            // The checks short-circuit: an invalid email skips the password and network checks,
            // and no request is sent unless all three pass.
            if (LoginInputHelper.checkEmail(AccountSdkLoginEmailActivity.this, AccountAppealHelper.email) &&
                    LoginInputHelper.checkPassword(AccountSdkLoginEmailActivity.this, password, true) &&
                    AccountAppealHelper.checkNetwork(this, true)){
                LoginRequestHelper.loginByEmail(this, AccountAppealHelper.email, password, "", null, SceneType.FULL_SCREEN);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 日志级别为 NONE 时禁止截屏
        if (AccountSdkLog.getDebugLevel() == AccountSdkLog.DebugLevel.NONE) {
            // FLAG_SECURE blocks screenshots and screen recording; at any other log level, capture
            // stays allowed.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // 页面展示打点
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "9", "1", "C9A1L1");

        // Inflated with no parent, then set as the whole content view before initView looks up its
        // children.
        View root = View.inflate(this, R.layout.accountsdk_login_email_activity, null);
        setContentView(root);

        initView();
    }

}
