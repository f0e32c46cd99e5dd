/*
 * Shows the SMS code login screen by placing a PhoneSmsLoginFragment in the ll_login container.
 * The fragment is built from the pageFrom number and optional phone extra that start() puts in the
 * intent. The class extends the base login activity directly, so the fragment switching and back
 * handling of AccountSdkFragmentTransactionActivity do not apply here.
 */
package com.renvozo.library.account.activity.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import login.PhoneSmsLoginFragment;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;

/**
 * 手机获取验证码
 */
@PageTracking
public class AccountSdkLoginScreenSmsActivity extends BaseAccountLoginRegisterActivity {

    public static void start(Context context, int pageFrom, @Nullable AccountSdkPhoneExtra extra) {
        Intent intent = new Intent(context, AccountSdkLoginScreenSmsActivity.class);
        intent.putExtra("pageFrom", pageFrom);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_screen_sms_activity);
        AccountSdkPhoneExtra accountSdkPhoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        // pageFrom falls back to 0 when the intent lacks it, as when the activity is launched
        // without start().
        PhoneSmsLoginFragment smsLoginFragment = PhoneSmsLoginFragment.newInstance(getIntent().getIntExtra("pageFrom", 0),accountSdkPhoneExtra);
        // Pushed onto the base stack before the transaction commits, the same order the other
        // login screens use.
        pushFragment(smsLoginFragment);
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_login, smsLoginFragment).commitNowAllowingStateLoss();
    }

}
