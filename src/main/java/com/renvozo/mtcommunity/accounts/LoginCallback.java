/*
 * Handles the reply to the credential check that LoginRequest sends after a login. On success it
 * stores the user, applies account sync data, saves the current uid and reads the optional
 * auto_create flag, then does the dialog and activity work on the UI thread. On failure it hands
 * the response to LoginFailureRunnable on the UI thread. The LoginRequest it holds supplies the
 * dialogs, request code, tag and activity type, and gets its loginDialog cleared when the activity
 * finishes.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.JsonElement;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtxx.global.config.AppConfig;

import app.bridge.CommunityLauncher;
import app.database.CommunityDatabase;

import app.community.AccountSyncController;

class LoginCallback extends BaseResponseCallback<UserBean> {
    final boolean isRegister;
    final LoginRequest loginRequest;
    final Activity activity;

    LoginCallback(LoginRequest loginRequest, Activity activity, boolean isRegister) {
        this.loginRequest = loginRequest;
        this.activity = activity;
        this.isRegister = isRegister;
    }

    private void onLoginSuccess(UserBean userBean, Activity activity, int autoCreate, boolean isRegister) {
        Dialog loginDialog = loginRequest.loginDialog;
        // The user and uid are written a second time only while the login dialog is still showing,
        // and only then is the progress dialog dismissed as well.
        if (loginDialog != null && loginDialog.isShowing()) {
            CommunityDatabase.getInstance().updateUser(userBean);
            AccountLoginHelper.saveCurrentUid(userBean.getUid(), true);
            loginRequest.dismissLoginDialog(activity);
            loginRequest.dismissProgress();
        } else {
            loginRequest.dismissLoginDialog(activity);
        }
        // An auto_create of 1 opens the recommendation screen only when testing is enabled; every
        // other case posts result 0 through an AccountEvent.
        if (autoCreate == 1 && AppConfig.isTestingEnabled()) {
            CommunityLauncher.openAttentionRecommend(activity, userBean.getUid(), loginRequest.requestCode,loginRequest.requestTag, loginRequest.activityType);
        } else {
            loginRequest.notifyLoginResult(0, isRegister);
        }
        if (activity != null) {
            activity.finish();
            loginRequest.loginDialog = null;
        }
    }


    @Override
    public void handleResponseSuccess(UserBean userBean, boolean fromCache) {
        super.handleResponseSuccess(userBean, fromCache);
        AccountLoginHelper.syncUserInfo(userBean);
        CommunityDatabase.getInstance().updateUser(userBean);
        AccountSyncController.applyAccountSyncFromResponse(getResponseBean());
        AccountLoginHelper.saveCurrentUid(userBean.getUid(), true);
        // auto_create comes from the raw response data, not from UserBean; a missing key gives 0,
        // while {"auto_create":1} gives 1.
        JsonElement autoCreateElement = getResponseBean().getData().getAsJsonObject()
                .get("auto_create");
        final int autoCreate;
        if (autoCreateElement != null) {
            autoCreate = autoCreateElement.getAsInt();
        } else {
            autoCreate = 0;
        }


        // Dialogs and activities are touched only on the UI thread, so that work runs through
        // runOnUiThread.
        activity.runOnUiThread(() -> onLoginSuccess(userBean, activity, autoCreate, isRegister));
    }

    @Override
    public void handleResponseFailure(ResponseBean responseBean) {
        super.handleResponseFailure(responseBean);
        activity.runOnUiThread(new LoginFailureRunnable(this, responseBean));
    }

}
