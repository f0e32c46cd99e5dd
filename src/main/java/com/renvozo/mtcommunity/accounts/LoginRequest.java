/*
 * Drives the account login flow as one shared instance whose @Subscribe methods take login SDK
 * events on the main thread. A login or register event records the sign-in source, reports
 * analytics, shows a login dialog and sends a credential check; LoginCallback and
 * LoginFailureRunnable then call back into this object to close dialogs, post an AccountEvent or
 * open the account info screen. Callers set the activity, request code, tag and activity type
 * beforehand, since these are copied into events, analytics and intents. Web view start and show
 * events open and close a separate progress dialog.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.renvozo.framework.R;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.protocol.AccountSdkJsFunLoginConnected;
import com.renvozo.library.analytics.AnalyticsAgent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.mtcommunity.accounts.login.AccountsInfoActivity;
import com.renvozo.mtcommunity.common.bean.UserBean;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import api.requests.AccountApi;

import app.abtest.AbTestManager;
import app.database.CommunityDatabase;
import logging.Logger2;
import app.model2.ActivityConfig;
import events.ActivityFinishEvent;
import app.model2.ActivityOptions;
import app.model2.LoginHistoryBackEvent;
import app.model2.Placeholder;
import events.WebViewStartEvent;
import app.prefs.PreferenceUtils;
import progress.ProgressHelper;

import analytics.report.StatisticsManager;

import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.library.account.util.AccountTokenStore;

import json.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import toast.ToastUtil;

import useragreement.UserAgreementHelper;

import account.eventbus.AccountSdkFacade;

public class LoginRequest {

    private static LoginRequest singleton;

    /**
     * Dialog shown while the credential check runs; it is nulled after a result is posted, when
     * the flow's activity finishes, and on the finish events, so each login builds a fresh one.
     */
    protected WaitingDialog loginDialog;

    protected WaitingDialog progressDialog;

    /**
     * Held weakly so a finished activity can be collected; showProgress and dismissProgress return
     * early once it is gone.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Stays -1 until set; it goes into AccountEvent, the analytics labels and the account info
     * intent, and isSpecialCode tests it.
     */
    int requestCode = -1;

    String requestTag = "default_tag";

    /**
     * Reported as "aid" only when zero or above, and passed on to the account info screen.
     */
    public long activityId;

    public String activityPopup;

    int activityType;

    /**
     * Sign-in source code set by saveRegisterFrom and also saved to preferences; it stays null
     * until a login event arrives.
     */
    private String registerFrom;

    private LoginRequest() {
        init();
    }

    public static LoginRequest getInstance() {
        if (singleton == null) {
            synchronized (LoginRequest.class) {
                singleton = new LoginRequest();
            }
        }
        return singleton;
    }

    protected void init() {
        AccountLoginHelper.saveCurrentUid(0, false);
    }

    public void setActivicyType(int activityType) {
        this.activityType = activityType;
    }

    public void setActivity(Activity activityRef) {
        this.activityRef = new WeakReference<>(activityRef);
    }

    public void setRequestCode(int requestCode){
        this.requestCode = requestCode;
    }

    public void setRequestTag(String requestTag){
        this.requestTag = requestTag;
    }

    /**
     * Once the activity is gone this returns and leaves progressDialog set; exceptions from
     * dismiss are printed and swallowed.
     */
    final void dismissProgress() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the passed activity is null-checked and the field is left set, so callers that want it
     * cleared null it themselves, as the finish handlers do.
     */
    final void dismissLoginDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for the two error codes in LoginFailureRunnable: it resets the uid, copies the SDK's
     * suggested profile into a local UserBean only when the stored connect data holds an access
     * token, and opens the account info screen in either case.
     */
    final void syncSuggestedInfo(Activity activity) {
        //同步授权信息到数据库
        AccountLoginHelper.saveCurrentUid(0, false);
        AccountSdkLoginConnectBean connectBean = AccountTokenStore
                .loadConnectBean(AccountSdkFacade.getLoginClientId());
        if (AccountTokenStore.hasAccessToken(connectBean)) {
            // The suggested info is a JSON string; bad JSON is printed and leaves accountBean
            // null, which skips the database write.
            String extra = connectBean.getSuggested_info_ex();
            MTAccountBean accountBean = null;
            try {
                accountBean = GsonHolder.get().fromJson(extra, MTAccountBean.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            UserBean userBean = new UserBean();
            userBean.setUid(AccountLoginHelper.getCurrentUid());
            if (accountBean != null) {
                // Avatar, name and gender are copied only when non-empty, while country, province
                // and city are copied as they are.
                if (!TextUtils.isEmpty(accountBean.getAvatar())) {
                    userBean.setAvatar_url(accountBean.getAvatar());
                }

                if (!TextUtils.isEmpty(accountBean.getScreen_name())) {
                    userBean.setScreen_name(accountBean.getScreen_name());
                }

                if (!TextUtils.isEmpty(accountBean.getGender())) {
                    userBean.setGender(accountBean.getGender());
                }

                userBean.setCountry_id(accountBean.getCountry());
                userBean.setProvince_id(accountBean.getProvince());
                userBean.setCity_id(accountBean.getCity());
                if (!TextUtils.isEmpty(accountBean.getBirthday())) {
                    // For "1990-05-17" the calendar is set to 1990, 4, 17; only the date fields
                    // change, so the time of day stays the current one, and the stored value is in
                    // seconds.
                    String[] birthDay = accountBean.getBirthday().split("-");
                    Calendar calendar = Calendar.getInstance();
                    // Calendar 的月份从 0 开始
                    calendar.set(Integer.parseInt(birthDay[0]), Integer.parseInt(birthDay[1]) - 1,
                            Integer.parseInt(birthDay[2]));
                    userBean.setBirthday(calendar.getTimeInMillis() / 1000L);
                }
                CommunityDatabase.getInstance().updateUser(userBean);
            }
        }
        openAccountsInfo(activity);
    }

    /**
     * Cancel listener for the login dialog: backing out of it clears the user session.
     */
    private static void onLoginCancel(DialogInterface dialogInterface) {
        AccountLoginHelper.clearUserSession();
    }

    /**
     * For these request codes a failed check posts result 4 and finishes the activity instead of
     * syncing the profile or showing a toast.
     */
    final boolean isSpecialCode() {
        return requestCode == 11 || requestCode == 12 || requestCode == 14
                || requestCode == 16 || requestCode == 18 || requestCode == 22 || requestCode == 23
                || requestCode == 24 || requestCode == 28 || requestCode == 34 || requestCode == 43|| requestCode == 35 || requestCode == 44 || requestCode == 46;
    }

    /**
     * Sends the success analytics, then shows the login dialog before starting the check, so
     * LoginCallback can test whether that dialog is still showing.
     */
    private void trackLoginSuccess(Activity activity, boolean isRegister) {
        AnalyticsAgent.setUserId(AccountSdkFacade.getIdEx());
        AbTestManager.resetExperiments();
        HashMap<String, String> param = new HashMap<>(10);

        boolean counted = UserAgreementHelper.isAgreementCounted();
        boolean ifAgreement = UserAgreementHelper.isStatisticRecorded();


        // The agreement choice goes out only once: the counted flag is set after the first report,
        // and later logins omit the 类型 key.
        if (!counted) {
            param.put("类型", ifAgreement ? "同意" : "不同意");
            UserAgreementHelper.setAgreementCounted(true);
        }
        if(activityId >= 0){
            param.put("aid", String.valueOf(activityId));
        }
        if(!TextUtils.isEmpty(activityPopup)){
            param.put("id", String.valueOf(activityPopup));
        }
        // Both branches send the same parameters and differ only in the event name.
        if (isRegister) {
            param.put("分类", AccountLoginHelper.getFromSourceLabel(requestCode));
            param.put("detail", AccountLoginHelper.getActionLabel(activityType));
            FeedEventReporter.onAccountEvent("account_registersucess",param);
        } else {
            param.put("分类", AccountLoginHelper.getFromSourceLabel(requestCode));
            param.put("detail", AccountLoginHelper.getActionLabel(activityType));
            FeedEventReporter.onAccountEvent("account_longinsucess",param);
        }
        showLoadingDialog(activity);

        fetchUserInfo(activity, isRegister);

    }


    /**
     * The callback keeps this object, the activity and the register flag; its reply drives the
     * rest of the flow.
     */
    private void fetchUserInfo(Activity activity, boolean isRegister) {
        AccountApi api = new AccountApi();
        api.verifyCredentialsFromUsa(AccountLoginHelper.isUsRegion(),new LoginCallback(this, activity, isRegister));
    }

    /**
     * Result 1 also shows a login failure toast. The event takes its request code, tag and
     * activity type from this object's current state, and loginDialog is dropped afterwards.
     */
    final void notifyLoginResult(int result, boolean isRegister) {
        if (result == 1) {
            ToastUtil
                    .showShortToast(BaseApplication.getApplication().getString(R.string.login_fail));
        }
        AccountEvent accountEvent = new AccountEvent(result);
        accountEvent.setRegister(isRegister);
        accountEvent.setRequest(requestCode, requestTag);
        accountEvent.setType(activityType);
        EventBus.getDefault().post(accountEvent);
        loginDialog = null;
    }

    /**
     * An empty tag or an unmatched platform gives "1", and each of the five matched platforms
     * gives a code from "2" to "6". The code goes into registerFrom and preferences, and is
     * reported as a register event only when needReport is true.
     */
    private void saveRegisterFrom(String tag, boolean needReport) {
        String source = "1";
        if (!TextUtils.isEmpty(tag)) {
            AccountSdkPlatform accountSdkPlatform = AccountSdkJsFunLoginConnected.findPlatform(tag);
            if (accountSdkPlatform == AccountSdkPlatform.FACEBOOK) {
                source = "5";
            } else if (accountSdkPlatform == AccountSdkPlatform.QQ) {
                source = "4";
            } else if (accountSdkPlatform == AccountSdkPlatform.SINA) {
                source = "3";
            } else if(accountSdkPlatform == AccountSdkPlatform.WECHAT){
                source = "2";
            } else if(accountSdkPlatform == AccountSdkPlatform.GOOGLE){
                source = "6";
            }
            else {
                source = "1";
            }
        }

        registerFrom = source;
        PreferenceUtils.putString2(BaseApplication.getApplication(), "KEY_RESISTER_FROM", registerFrom);
        if (needReport) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("from", source);
            reportEvent("register", jsonObject);
        }
    }

    /**
     * A new dialog replaces the field unless one is already showing. It can be closed with Back
     * but not by touching outside.
     */
    private void showProgress() {
        Activity activity = activityRef.get();
        if(activity==null){
            return;
        }
        try {
            if (activity.isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            progressDialog = new WaitingDialog(activity);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showProgress, this always replaces loginDialog, even if one is already showing, and
     * attaches the cancel listener that clears the session.
     */
    private void showLoadingDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            if (activity.isFinishing()) {
                return;
            }
            loginDialog = new WaitingDialog(activity);
            loginDialog.setCancelable(true);
            loginDialog.setCanceledOnTouchOutside(false);
            loginDialog.setOnCancelListener(LoginRequest::onLoginCancel);
            if (loginDialog != null && !loginDialog.isShowing()) {
                loginDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports account_fil and opens the account info screen in create mode, passing the request
     * context along; registerFrom is added only when set.
     */
    private void openAccountsInfo(Activity activity) {
        if (activity == null) {
            return;
        }
        FeedEventReporter.onAccountEvent("account_fil",
            AccountLoginHelper.getFromSourceLabel(requestCode),
            AccountLoginHelper.getActionLabel(activityType), activityId, activityPopup);
        Intent intent = new Intent(activity, AccountsInfoActivity.class);
        intent.putExtra("current_tag", "tag_create");
        intent.putExtra("KEY_ACTIVITY_TYPE", activityType);
        if (!TextUtils.isEmpty(registerFrom)) {
            intent.putExtra("statistics_register_from", registerFrom);
        }
        intent.putExtra("KEY_ACTIVITY_ID", activityId);
        intent.putExtra("KEY_ACTIVITY_POPUP", activityPopup);
        intent.putExtra("account_request_code", requestCode);
        intent.putExtra("request_tag",requestTag);
        activity.startActivity(intent);
    }

    private void reportEvent(String key, JsonObject jsonObject) {
        StatisticsManager.getInstance().onEvent(key, jsonObject);
    }

    /**
     * A non-empty tag is parsed as the SDK's success bean, and only register_process true with
     * is_register 1 counts as a registration; an empty tag is treated as a plain login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityConfig activityConfig) {
        Logger2.log("AccountsLoginManager", "account login success");
        if (activityConfig != null) {
            Activity activity = activityConfig.activity;
            Logger2.log("AccountsLoginManager", activityConfig.label + "   platform");
            String tag = activityConfig.tag;
            if (!TextUtils.isEmpty(tag)) {
                AccountSdkLoginSuccessBean accountSdkLoginSuccessBean = JsonUtils.getGson().fromJson(tag,
                        AccountSdkLoginSuccessBean.class);
                if (accountSdkLoginSuccessBean != null && accountSdkLoginSuccessBean.isRegister_process()
                        && accountSdkLoginSuccessBean.getIs_register() == 1) {
                    saveRegisterFrom(activityConfig.label, true);
                    trackLoginSuccess(activity, true);
                } else {
                    saveRegisterFrom(activityConfig.label, false);
                    trackLoginSuccess(activity, false);

                }
            } else {
                saveRegisterFrom(activityConfig.label, false);
                trackLoginSuccess(activity, false);
            }
        }
    }

    /**
     * This event always counts as a registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityOptions activityOptions) {
        Logger2.log("AccountsLoginManager", "account register success");
        if (activityOptions != null) {
            Activity activity = activityOptions.activity;
            saveRegisterFrom(activityOptions.label, true);
            trackLoginSuccess(activity, true);
        }
    }

    /**
     * Both finish events hide the global progress and the login dialog and drop loginDialog, so
     * the next login creates a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityFinishEvent activityFinishEvent) {
        Logger2.log("AccountsLoginManager", "AccountSdkActivityFinishEvent");
        ProgressHelper.setProgressVisible(false, true);
        dismissLoginDialog(activityRef == null ? null : activityRef.get());
        loginDialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginHistoryBackEvent loginHistoryBackEvent) {
        Logger2.log("AccountsLoginManager", "AccountSdkLoginActivityFinishEvent");
        ProgressHelper.setProgressVisible(false, true);
        dismissLoginDialog(activityRef == null ? null : activityRef.get());
        loginDialog = null;
    }

    /**
     * The start and show events bracket the progress dialog, and both are ignored until
     * setActivity has been called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebViewStartEvent webViewStartEvent) {
        Logger2.log("AccountsLoginManager", "account webView start success");
        if (webViewStartEvent != null) {
            if (activityRef != null) {
                showProgress();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Placeholder placeholder) {
        Logger2.log("AccountsLoginManager", "account webView show success");
        if (placeholder != null) {
            if (activityRef != null) {
                ProgressHelper.setProgressVisible(false, true);
                dismissProgress();
            }
        }
    }

}
