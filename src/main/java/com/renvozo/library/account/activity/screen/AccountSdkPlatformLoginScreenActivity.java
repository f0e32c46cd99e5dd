/*
 * Shows the third-party login screen. A PlatformLoginDialog built from the optional phone extra
 * becomes the first fragment in the body container, and stacking and back handling come from
 * AccountSdkFragmentTransactionActivity. Activity results are handed to
 * AccountSdkFacade.handleActivityResult after the default handling.
 */
package com.renvozo.library.account.activity.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import login.PlatformLoginDialog;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;

import account.eventbus.AccountSdkFacade;

/**
 * 第三方登录界面
 */
@PageTracking
public class AccountSdkPlatformLoginScreenActivity extends AccountSdkFragmentTransactionActivity {

    public static void start(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent intent = new Intent(context, AccountSdkPlatformLoginScreenActivity.class);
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
        return R.id.body;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code and passes nothing from the result. super runs
        // first, so fragments still receive the result through the standard dispatch.
        AccountSdkFacade.handleActivityResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_platform_login_screen_activity);
        PlatformLoginDialog dialog = PlatformLoginDialog.newInstance(AccountSdkPhoneExtra.getPhoneExtra(getIntent()));
        // Pushing before the commit makes this dialog the only stacked fragment, so back from it
        // finishes the activity.
        pushFragment(dialog);
        getSupportFragmentManager().beginTransaction().replace(getContainerId(), dialog).commitNowAllowingStateLoss();
    }

}
