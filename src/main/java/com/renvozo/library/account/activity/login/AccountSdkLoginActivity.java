/*
 * Shows the one-tap login screen for the phone number given to launch, with that number,
 * operator-specific agreement and service texts, and a grid of third-party login icons. initView
 * looks up the operator name once and keeps it in a field, so the top-bar back, system back and
 * quick-login handlers can tag their statistics events with it. The quick-login button looks the
 * operator up again at click time and starts QuickLogin only after the network check passes. An
 * SMS entry is shown through SmsEntryCallback, which gets the ViewStub and writes the inflated
 * view back into smsEntryView.
 */
package com.renvozo.library.account.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.util.MobileOperatorHelper;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import login.agreement.OperatorAgreementTexts;

import app.login.AccountAppealHelper;
import app.login.LoginIconGrid;
import app.login.QuickLogin;

import account.api.StatisticsReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.eventbus.AccountSdkFacade;

public class AccountSdkLoginActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {

    /**
     * Operator name from MobileOperatorHelper, or "" when no operator is found; set in initView
     * and read by every statistics map built in this class.
     */
    private String operatorName;
    /**
     * View inflated from the login_with_sms_or_password stub; stays null until SmsEntryCallback
     * inflates it, then is reused so the stub is inflated at most once.
     */
    View smsEntryView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen. phoneExtra goes into
     * the extras only when non-null, and the phone goes under QUICK_LOGIN_PHONE only when
     * non-empty; initView reads both back from the intent.
     */
    public static void launch(Context context, String phone, @Nullable AccountSdkPhoneExtra phoneExtra) {
        Intent intent = new Intent(context, AccountSdkLoginActivity.class);
        if (phoneExtra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, phoneExtra);
            intent.putExtras(bundle);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("QUICK_LOGIN_PHONE", phone);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //初始化视图
    public void initView() {
        TextView tvTips = findViewById(R.id.tv_login_tips);
        tvTips.setText(R.string.accountsdk_bottom_login_tips_zh);
        AccountSdkNewTopBar topBar = findViewById(R.id.accountsdk_login_top_bar);
        final TextView tvQuickLoginNumber = findViewById(R.id.tv_login_quick_number);
        TextView tvAgreement = findViewById(R.id.tv_login_agreement);
        AccountCustomButton btnQuick = findViewById(R.id.btn_login_quick);
        TextView tvOperator = findViewById(R.id.tv_login_operator);
        GridView gvLoginThird = findViewById(R.id.gv_login_third);
        final ViewStub otherEntry = findViewById(R.id.login_with_sms_or_password);

        // When launch got an empty phone the extra is absent, so the number field stays blank.
        tvQuickLoginNumber.setText(getIntent().getStringExtra("QUICK_LOGIN_PHONE"));

        MobileOperator mobileOperator = MobileOperatorHelper.getMobileOperator(this);
        // With no detected operator, the agreement helpers and every event map receive "".
        operatorName = mobileOperator != null ? mobileOperator.getOperatorName() : "";
        tvAgreement.setText(OperatorAgreementTexts.getPrivacyRuleText(this, operatorName));
        tvOperator.setText(OperatorAgreementTexts.getServiceText(this, operatorName));
        AgreementTextHelper.showQuickLoginAgreement(this, tvAgreement, operatorName);

        final AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();

        final List<AccountSdkPlatform> platforms = new ArrayList<>();
        // The list handed to SmsEntryCallback holds only SMS; the callback returns it from
        // getSelectedPlatforms.
        platforms.add(AccountSdkPlatform.SMS);

        final AccountSdkPhoneExtra phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        // The same scene is used for the icon grid and for the page-view event at the end of
        // initView.
        SceneType sceneType = SceneType.FULL_SCREEN;

        //显示第三方图标
        LoginIconGrid.showGridWithFilter(this, gvLoginThird,
                128, 1,
                false, sceneType, phoneExtra, configs,
                new SmsEntryCallback(this, otherEntry, phoneExtra, platforms));

        //顶部栏
        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-bar back reports the same event code as onBackPressed, then finishes the
                // screen.
                Map<String, String> map = new HashMap<>();
                map.put("platform", operatorName);
                map.put("page", "login");
                StatisticsReporter.reportEventWithMap(SceneType.FULL_SCREEN, "10", "2", "C10A2L1S5", map);
                finish();
            }
        });

        //立即登录
        btnQuick.setOnClickListener(this);

        //打点
        Map<String, String> map = new HashMap<>();
        map.put("platform", operatorName);
        map.put("page", "login");
        // Page-view event, sent once for each initView call, so once for each onCreate.
        StatisticsReporter.reportEventWithMap(sceneType, "10", "1", "C10A1L1", map);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the event is still reported after the screen has started to finish.
        super.onBackPressed();
        // 点击系统的返回键，打点
        Map<String, String> map = new HashMap<>();
        map.put("platform", operatorName);
        map.put("page", "login");
        StatisticsReporter.reportEventWithMap(SceneType.FULL_SCREEN, "10", "2", "C10A2L1S5", map);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login_quick) {
            Map<String, String> map = new HashMap<>();
            map.put("platform", operatorName);
            map.put("page", "login");
            StatisticsReporter.reportEventWithMap(SceneType.FULL_SCREEN, "10", "2", "C10A2L1S1", map);
            // The click event above is reported whether or not this check passes; QuickLogin
            // starts only when it returns true.
            if (AccountAppealHelper.checkNetwork(this, true)) {
                // Looked up again at click time, so the operator passed here may differ from the
                // operatorName used in the events.
                MobileOperator mobileOperator = MobileOperatorHelper.getMobileOperator(this);
                QuickLogin.quickLogin(this,
                        mobileOperator != null ? mobileOperator.getOperatorName() : "",
                        0, AccountSdkPhoneExtra.getPhoneExtra(getIntent()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_quick_activity);
        // initView must run after setContentView, because its findViewById calls need the
        // quick-login layout.
        initView();
    }

}
