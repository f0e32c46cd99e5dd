/*
 * Receives the result of a third-party platform authorization and hands a usable token to the
 * account SDK. onResult returns early when the activity has been collected or the result is null,
 * then branches on the result code: 0 builds and binds a token, two codes show toasts, two finish
 * the activity, and the rest only log. onPlatformLogin uses the plain SDK bind for
 * AbsMakeupLoginActivity, and for any other activity uses the web view bind only when a web view
 * is set.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.framework.R;
import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.account.open.PlatformToken;
import com.renvozo.webview.core.CommonWebView;

import java.lang.ref.WeakReference;

import share.ShareResult;

import logging.Logger2;

import toast.ToastUtil;

import account.eventbus.AccountSdkFacade;

public class WeakPlatformListener extends ShareListener {
    /**
     * Held weakly so the listener does not keep the activity alive; once it is collected, onResult
     * does nothing.
     */
    private WeakReference<Activity> activityRef;

    /**
     * When set, tokens from activities other than the login activity are bound through this web
     * view together with requestCode.
     */
    private CommonWebView webView;

    private int requestCode;

    public WeakPlatformListener(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onCancel(SharePlatform2 platform, int shareType) {
        Logger2.log("WeakPlatformListener", "onCancel");
        final Activity activity = activityRef.get();
    }

    @Override
    public void onResult(SharePlatform2 platform, int shareType, ShareResult result, Object... extra) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (result == null) {
            return;
        }
        switch (result.getCode()) {
            case 0:
                // A null token or an empty access token ends the flow without any message.
                PlatformToken token = AccountLoginHelper.buildPlatformToken(activity, platform);
                if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                    onPlatformLogin(activity,token,platform);
                    Logger2.log("WeakPlatformListener","RESULT OK");
                }
                break;
            case -1005:
                ToastUtil.showResToast(R.string.feedback_error_network);
                break;
            case -1011:
                ToastUtil.showResToast(R.string.login_fail);
                Logger2.log("WeakPlatformListener","RESULT_UNKNOW" + result.getMessage());
                break;
            case -1003:
            // Both codes finish the activity without showing a toast.
            case -1002:
                Logger2.log("WeakPlatformListener","RESULT_RELOGIN RESULT_LOGIN_FIRST");
                activity.finish();
                break;
            case -1008:
                Logger2.log("WeakPlatformListener","RESULT_USER_CANCEL");
                break;
            default:
                Logger2.log("WeakPlatformListener","RESULT_UNKNOW" + result.getMessage());
                break;
        }
    }

    public void onPlatformLogin(Activity activity, PlatformToken token, SharePlatform2 platform) {
        if (activity instanceof AbsMakeupLoginActivity) {
            Logger2.log("WeakPlatformListener","onPlatformLogin from login activity " + activity + "   " + this);
            AccountSdkFacade.bindPlatformToken(activity, token, AccountLoginHelper.toAccountSdkPlatform(platform));
        } else {
            Logger2.log("WeakPlatformListener","onPlatformLogin from sdk activity " + activity + "   " + this);
            if (webView == null) {
                AccountSdkFacade.bindPlatformToken(activity, token, AccountLoginHelper.toAccountSdkPlatform(platform));
            } else {
                AccountSdkFacade.bindPlatformTokenWithWebView(activity, webView, token, AccountLoginHelper.toAccountSdkPlatform(platform), requestCode);
            }
        }
    }
}
