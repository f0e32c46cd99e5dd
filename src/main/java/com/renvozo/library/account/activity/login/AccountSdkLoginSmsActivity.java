/*
 * Drives a phone-number SMS login screen: the user picks a country code, types a number, and the
 * get-code button requests an SMS code and, once verified, opens the phone verification screen.
 * onCreate sets the layout, then initView finds the views, prefills them from the intent's phone
 * extra, builds the third-party icon grid with a PlatformCallback and attaches listeners.
 * saveLoginInput copies input into static fields on AccountAppealHelper, and the button-enable
 * check, the SMS request and onResume's phone length filter all read those fields. The area-code
 * picker is started with request code 17, and onActivityResult handles its result.
 */
package com.renvozo.library.account.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkVerifyPhoneDataBean;
import com.renvozo.library.account.city.activity.AccountSdkMobilePhoneCodeActivity;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AgreementTextHelper;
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
import app.login.PhoneLoginUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountSdkLoginSmsActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {
    private AccountSdkClearEditText phoneEdit;
    private TextView areaCodeView;
    private AccountCustomButton getSmsButton;
    /**
     * Package-private so PlatformCallback can store the view it inflates from the ViewStub here;
     * it stays null until the first inflation, and that null check is what keeps the stub from
     * being inflated twice.
     */
    View passwordLoginView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; a non-null extra is
     * packed into the bundle so that fillPhoneFromExtra and initView can read it back with
     * getPhoneExtra.
     */
    public static void launchSmsLogin(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent intent = new Intent(context, AccountSdkLoginSmsActivity.class);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The watcher is added at the end of initView, after fillPhoneFromExtra's setText, so
     * prefilling does not trigger it; initView calls updateGetSmsButton itself just before adding
     * it.
     */
    public void addPhoneTextWatcher() {
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateGetSmsButton();
            }
        });
    }

    /**
     * Every later read of the phone or code goes through these static fields, so this must run
     * before they are read; both values are trimmed.
     */
    public void saveLoginInput() {
        // The view shows the code with a leading plus, which is dropped before storing, so "+44"
        // is stored as "44".
        AccountAppealHelper.phoneCountryCode = areaCodeView.getText().toString().replace("+", "").trim();
        AccountAppealHelper.phone = phoneEdit.getText().toString().trim();
    }

    public void openAreaCodePicker() {
        Intent intent = new Intent(this, AccountSdkMobilePhoneCodeActivity.class);
        // Request code 17 must match the check in onActivityResult, or the picked code is ignored.
        startActivityForResult(intent, 17);
    }

    /**
     * Saves first so the check sees the current text; the button is enabled only when both trimmed
     * values are non-empty, so a bare "+" with number "123" gives an empty code and a disabled
     * button.
     */
    public void updateGetSmsButton() {
        saveLoginInput();
        LoginInputHelper.setButtonEnabled(!TextUtils.isEmpty(AccountAppealHelper.phoneCountryCode)
                && !TextUtils.isEmpty(AccountAppealHelper.phone), getSmsButton);
    }

    public void fillPhoneFromExtra() {
        AccountSdkPhoneExtra extra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        if (extra == null) {
            return;
        }

        if (!TextUtils.isEmpty(extra.getPhoneNumber())) {
            phoneEdit.setText(extra.getPhoneNumber());
        }

        if (!TextUtils.isEmpty(extra.getAreaCode())) {
            // Normalises the shown code to start with a plus: "44" is shown as "+44", and "+44" is
            // kept as it is.
            if (extra.getAreaCode().startsWith("+")) {
                areaCodeView.setText(extra.getAreaCode());
            } else {
                areaCodeView.setText(String.format("+%s", extra.getAreaCode()));
            }
        }
        // Runs even when the extra carries no number, and puts the cursor at the end of whatever
        // text the field holds.
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    public void initView() {
        AccountSdkNewTopBar topBar = (AccountSdkNewTopBar) findViewById(R.id.accountsdk_login_top_bar);
        areaCodeView = (TextView) findViewById(R.id.tv_login_areacode);
        TextView agreementView = (TextView) findViewById(R.id.tv_login_agreement_sms);
        View smsErrorView = (AccountHighLightTextView) findViewById(R.id.tv_login_sms_error);
        getSmsButton = (AccountCustomButton) findViewById(R.id.btn_login_get_sms);

        phoneEdit = (AccountSdkClearEditText) findViewById(R.id.et_login_phone);

        GridView gridView = (GridView) findViewById(R.id.gv_login_third);
        ViewStub stub = (ViewStub) findViewById(R.id.login_with_sms_or_password);

        // Prefilling runs before any listener or watcher is attached, so setting the text here
        // fires none of them.
        fillPhoneFromExtra();
        AgreementTextHelper.showRuleAgreement(this, agreementView, true);
        AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();
        AccountSdkPhoneExtra extra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        // The SMS and phone-password entries are handed to PlatformCallback, which returns them to
        // the grid from getSelectedPlatforms.
        List<AccountSdkPlatform> selected = new ArrayList<>();
        selected.add(AccountSdkPlatform.SMS);
        selected.add(AccountSdkPlatform.PHONE_PASSWORD);
        final PlatformCallback callback = new PlatformCallback(this, stub, extra, selected);

        // The two calls differ only in the fourth argument, 0 or 1, chosen by isPlatformFlagB.
        if (AccountSdkFacade.isPlatformFlagB()) {
            LoginIconGrid.showGridWithFilter(this, gridView,
                    129, 0, false, SceneType.FULL_SCREEN, extra, configs, callback);
        } else {
            LoginIconGrid.showGridWithFilter(this, gridView,
                    129, 1, false, SceneType.FULL_SCREEN, extra, configs, callback);
        }
        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                        "4", "2", "C4A2L1S5");
                finish();
            }
        });
        areaCodeView.setOnClickListener(this);
        smsErrorView.setOnClickListener(this);
        getSmsButton.setOnClickListener(this);

        phoneEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The done action hides the keyboard and consumes the event; any other action returns
        // false so default handling still runs.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideSoftInput(AccountSdkLoginSmsActivity.this);
                    return true;
                }
                return false;
            }
        });

        // Sets the initial button state from the prefilled values before the watcher takes over on
        // later edits.
        updateGetSmsButton();
        addPhoneTextWatcher();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountSdkLog.debug("onActivityResult : " + requestCode + " , " + resultCode);
        if (requestCode == 17) {
            if ((resultCode == RESULT_OK) && data != null) {
                AccountSdkMobileCodeBean accountSdkMobileCodeBean = (AccountSdkMobileCodeBean) data.getSerializableExtra("MOBILE_CODE_BEAN");
                AccountSdkLog.debug("onActivityResult -> mobileCodeBean is " + accountSdkMobileCodeBean);
                if (accountSdkMobileCodeBean != null) {
                    try {
                        String code = accountSdkMobileCodeBean.getCode();
                        areaCodeView.setText(String.valueOf("+" + code));
                        AccountAppealHelper.phoneCountryCode = code;
                    } catch (Exception e) {
                        AccountSdkLog.error(e.toString());
                    }
                } else {
                    AccountSdkLog.warn("onActivityResult ->  mobileCodeBean is null !");
                }
            } else if (data == null) {
                AccountSdkLog.warn("onActivityResult -> data is null ");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back event is reported after super.onBackPressed, which normally finishes the
        // screen.
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "4", "2", "C4A2L1S3");
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the area code opens the picker, the error link goes to
        // AccountAppealHelper.finishActivity, and the button starts the SMS flow.
        int id = v.getId();
        if (id == R.id.tv_login_areacode) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                    "4", "2", "C4A2L1S4");
            openAreaCodePicker();
        } else if (id == R.id.tv_login_sms_error) {
            AccountAppealHelper.finishActivity(this);

        } else if (id == R.id.btn_login_get_sms) {
            // saveLoginInput runs ahead of validation, so it runs even when the phone or network
            // check fails.
            saveLoginInput();
            SceneType sceneType = SceneType.FULL_SCREEN;
            StatisticsReporter.reportEvent(sceneType,
                    "4", "2", "C4A2L1S1");
            saveLoginInput();
            // The checks short-circuit: the network is checked only for a valid phone, and the SMS
            // request goes out only when both pass.
            if (LoginInputHelper.checkPhone(this, AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone)
                    && AccountAppealHelper.checkNetwork(AccountSdkLoginSmsActivity.this, true)) {
                // On verification the loading state is dismissed and the verify screen opens with
                // the captcha, code, number and from set to 0; onError does nothing here.
                PhoneLoginUtil.sendSmsCode(this, sceneType, AccountAppealHelper.phoneCountryCode, AccountAppealHelper.phone, "", null, new PhoneLoginUtil.SmsVerifyListener() {
                    @Override
                    public void onVerified(String phoneCC, String phone, String captcha) {
                        dismissLoading();
                        AccountSdkVerifyPhoneDataBean dataBean = new AccountSdkVerifyPhoneDataBean();
                        dataBean.setCaptcha(captcha);
                        dataBean.setFrom(0);
                        dataBean.setPhoneCC(phoneCC);
                        dataBean.setPhoneNum(phone);
                        AccountSdkVerifyPhoneActivity.start4(AccountSdkLoginSmsActivity.this, dataBean);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page-open event is reported before setContentView, and initView must follow the
        // layout because it looks up views by id.
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "4", "1", "C4A1L1");
        setContentView(R.layout.accountsdk_login_sms_activity);
        initView();
    }

    /**
     * The code the phone length filter was last applied for; it is null until the first onResume.
     */
    private String lastAreaCode;

    /**
     * The filter is always applied on the first resume, and after that only when the helper's code
     * is non-null and has changed. onActivityResult runs before onResume, so picking "44" after
     * "86" updates the helper first and the filter is applied again here; a null code on the first
     * resume leaves lastAreaCode null, so the next resume applies it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastAreaCode == null || (AccountAppealHelper.phoneCountryCode != null
                && !AccountAppealHelper.phoneCountryCode.equals(lastAreaCode))) {
            lastAreaCode = AccountAppealHelper.phoneCountryCode;
            LoginInputHelper.setPhoneLengthFilter(this, AccountAppealHelper.phoneCountryCode, phoneEdit);

        }
    }


}
