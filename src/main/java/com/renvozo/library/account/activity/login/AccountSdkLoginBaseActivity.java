/*
 * Base for the login screens: it handles the shared lifecycle steps and turns a tap on a
 * third-party login icon into a statistics event and a login request. onIconClicked reports an
 * event chosen by the icon code and by bit 0x80 of type, then dispatches. QQ and WeChat need their
 * app to be installed first, SINA, Facebook and Google go through checkNetworkAndLogin, and
 * YY_LIVE calls MTYYSDK.login after its own network check. An unknown code reports nothing and
 * starts nothing, and each failed check shows a toast instead of a login.
 */
package com.renvozo.library.account.activity.login;

import android.content.Intent;

import account.config.KeyboardUtils;
import utils.NetworkUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.bean.AccountSdkIcon;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.DeviceIdProvider;
import com.renvozo.library.account.yy.MTYYSDK;

import account.api.StatisticsReporter;

import account.eventbus.AccountSdkFacade;

public class AccountSdkLoginBaseActivity extends BaseAccountLoginRegisterActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountSdkFacade.getAccountCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 隐藏软键盘
        KeyboardUtils.hideSoftInput(this, getCurrentFocus());
    }

    /**
     * 检查网络，网络不可用时提示
     *
     * @param platform 平台
     */
    public void checkNetworkAndLogin(AccountSdkPlatform platform) {
        // When NetworkUtils reports no network, no platform request is made and only the error
        // toast is shown.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AccountSdkFacade.requestPlatformLogin(this, platform);
        } else {
            showToast(getResources().getString(R.string.accountsdk_error_network));
        }
    }

    public void loginWithQq() {
        // Checked by package name; when the app is missing, the toast is shown and no network
        // check or login follows.
        if (!DeviceIdProvider.isAppInstalled("com.tencent.mobileqq")) {
            showToast(getResources().getString(R.string.accountsdk_login_qq_uninstalled));
        } else {
            checkNetworkAndLogin(AccountSdkPlatform.QQ);
        }
    }

    public void loginWithWechat() {
        if (!DeviceIdProvider.isAppInstalled("com.tencent.mm")) {
            showToast(getResources().getString(R.string.accountsdk_login_wechat_uninstalled));
        } else {
            checkNetworkAndLogin(AccountSdkPlatform.WECHAT);
        }
    }

    /**
     * 第三方登录点击
     *
     * @param iconCode 第三方平台
     */
    public void onIconClicked(final String iconCode, int type, SceneType sceneType) {
        // Reporting and dispatch are two separate chains over the same codes, so a new icon needs
        // a branch in both. iconCode must be non-null because equals is called on it.
        if (iconCode.equals(AccountSdkIcon.QQ.getValue())) {
            // For example, type 0x81 has the bit set and reports page=login, while 0x01 reports
            // page=register.
            if ((type & 0x80) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L2", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L2", "page=register");
            }
        } else if (iconCode.equals(AccountSdkIcon.SINA.getValue())) {
            if ((type & 0x80) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L3", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L3", "page=register");
            }
        } else if (iconCode.equals(AccountSdkIcon.WECHAT.getValue())) {
            if ((type & 0x80) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L1", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L1", "page=register");
            }

        } else if (iconCode.equals(AccountSdkIcon.FACEBOOK.getValue())) {
            if ((type & 0x80) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L4", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L4", "page=register");
            }
        } else if (iconCode.equals(AccountSdkIcon.GOOGLE.getValue())) {
            if ((type & 0x80) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L5", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L5", "page=register");
            }
        } else if (iconCode.equals(AccountSdkIcon.YY_LIVE.getValue())) {
            // YY_LIVE is always reported as page=login, whatever type holds.
            StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L13", "page=login");
        }
        if (iconCode.equals(AccountSdkIcon.QQ.getValue())) {
            loginWithQq();
        } else if (iconCode.equals(AccountSdkIcon.SINA.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.SINA);
        } else if (iconCode.equals(AccountSdkIcon.WECHAT.getValue())) {
            loginWithWechat();
        } else if (iconCode.equals(AccountSdkIcon.FACEBOOK.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.FACEBOOK);
        } else if (iconCode.equals(AccountSdkIcon.GOOGLE.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.GOOGLE);
        } else if (iconCode.equals(AccountSdkIcon.YY_LIVE.getValue())) {
            // YY_LIVE skips requestPlatformLogin and uses its own SDK, so it repeats the network
            // check here.
            if (NetworkUtils.isNetworkAvailable(this)) {
                MTYYSDK.login(this, null);
            } else {
                showToast(getResources().getString(R.string.accountsdk_error_network));
            }
        }
    }

}
