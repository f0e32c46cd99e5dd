/*
 * Opens a screen that hosts QuickLoginDialog as the first fragment in the ll_login container and
 * passes along the optional phone extra from start(). Back navigation and later fragment switches
 * come from AccountSdkFragmentTransactionActivity.
 */
package com.renvozo.library.account.activity.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import login.QuickLoginDialog;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;

@PageTracking
public class AccountSdkLoginScreenActivity extends AccountSdkFragmentTransactionActivity {

    public static void start(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent intent = new Intent(context, AccountSdkLoginScreenActivity.class);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getContainerId() {
        return R.id.ll_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so the container the transaction targets exists.
        setContentView(R.layout.accountsdk_login_screen_activity);
        QuickLoginDialog dialog = QuickLoginDialog.newInstance(AccountSdkPhoneExtra.getPhoneExtra(getIntent()));
        // Pushed before the commit so the stack holds exactly this dialog, and goBack from it
        // finishes the activity.
        super.pushFragment(dialog);
        getSupportFragmentManager().beginTransaction().replace(getContainerId(), dialog).commitNowAllowingStateLoss();
    }

}
