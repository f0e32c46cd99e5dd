/*
 * Drives phone binding and association for account login against the account HTTP API. The flow's
 * context lives in static fields shared by all these methods. requestIsRegistered runs first: it
 * stores the web view and, through getIntentData, resets and reloads registerProcess,
 * registerToken and accessToken from the login data. Later requests read these fields to choose
 * endpoints and tokens. An unregistered number goes to requestBindPhone, while a registered one
 * opens the bind-failure dialog, whose confirm calls requestAssocPhone. handleLoginResponse then
 * either finishes with an EventBus flag and a web-view notification, or shows the
 * association-failure dialog for another try. Errors become toasts on the UI thread.
 */
package com.renvozo.library.account.util;

import com.renvozo.grace.http.HttpRequest2;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkAssocPhoneBean;
import com.renvozo.library.account.bean.AccountSdkIsRegisteredBean;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.protocol.AccountSdkJsFunBindPhone;
import com.renvozo.webview.core.CommonWebView;
import api.AccountApi;
import dialog.DialogBuilder;
import app.model2.FlagHolder;
import app.login.LoginSuccessUtil;
import app.net.download.StringResponseHandler;
import account.eventbus.AccountSdkFacade;
import account.api.StatisticsReporter;
import account.config.JsonUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

/**
 * 手机号绑定工具类
 */
public class PhoneBindHelper {

    /**
     * 是否走的新注册流程，默认false
     */
    public static boolean registerProcess = false;

    /**
     * 注册新用户的token
     */
    public static String registerToken = "";

    /**
     * 页面入口，区分主流程下的其他页面入口
     */
    public static String from = "";

    /**
     * 登录成功返回的用户信息，返回到页面和本地存储
     */
    public static String loginData = "";

    /**
     * 请求时使用的Access-Token
     */
    public static String accessToken = "";

    /**
     * 手机号已注册，第三方账号绑定失败弹窗
     */
    static DialogBuilder bindPhoneFailDialog;

    /**
     * 手机号关联失败弹窗
     */
    static DialogBuilder assocFailDialog;

    /**
     * H5绑定手机号页面，绑定成功后通知web的标识
     */
    public static CommonWebView webView;

    /**
     * 获取数据
     *
     * @param fromStr   登录页面来源，区分主流程登录的其他登录页面入口
     * @param loginData 账号登录返回用户信息
     */
    private static void getIntentData(String fromStr, String loginData) {
        // Logging is gated by level, and the login data and tokens are written as *** when
        // non-empty so their values stay out of this log line.
        if (AccountSdkLog.getLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("loginDataAction begin : from=" + fromStr + ",loginData=" + (TextUtils.isEmpty(loginData) ? "" : "***"));
        }
        // All three derived values are reset before parsing. This keeps a previous flow's token or
        // register flag from carrying into this one when parsing is skipped or fails.
        registerProcess = false;
        registerToken = "";
        accessToken = "";
        from = fromStr;
        PhoneBindHelper.loginData = loginData;
        // Parsing runs only when both from and loginData are non-empty. Otherwise the fields keep
        // their reset values, e.g. registerProcess stays false, which sends later requests to the
        // plain bind and associate endpoints.
        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(PhoneBindHelper.loginData)) {
            try {
                JSONObject loginDataObject = new JSONObject(PhoneBindHelper.loginData);
                if (loginDataObject.has("register_process")) {
                    // optBoolean yields false for a value that is neither a boolean nor a
                    // boolean-like string.
                    registerProcess = loginDataObject.optBoolean("register_process");
                }
                if (loginDataObject.has("register_token")) {
                    registerToken = loginDataObject.getString("register_token");
                }
                if (TextUtils.isEmpty(accessToken)) {
                    if (loginDataObject.has("access_token")) {
                        accessToken = loginDataObject.getString("access_token");
                    }
                }

            } catch (JSONException e) {
                // On a JSON error, fields read before the failing key keep their parsed values and
                // the rest stay reset.
                e.printStackTrace();
                AccountSdkLog.debug("getIntentData:JSONException");
            }
        }
        if (AccountSdkLog.getLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("loginDataAction end : mRegisterProcess=" + registerProcess + ",mRegisterToken=" + (TextUtils.isEmpty(registerToken) ? "" : "***") + ",mAccessToken=" + (TextUtils.isEmpty(accessToken) ? "" : "***"));
        }
    }


    /**
     * 请求是否注册
     *
     * @param activity    调用者
     * @param from        登录页面来源，区分主流程登录的其他登录页面入口
     * @param loginData   账号登录返回用户信息
     * @param phoneCC     手机号区号
     * @param phoneNumber 手机号
     * @param verifyCode  验证码，默认可为""
     * @param callback    返回码为20162时的回调
     * @param sceneType   统计的触发场景 {@link SceneType}
     * @param webView     绑定手机号跳转进来的触发 {@link CommonWebView}
     */
    public static void requestIsRegistered(final BaseAccountSdkActivity activity, String from, String loginData,
                                           final String phoneCC, final String phoneNumber, @Nullable final String verifyCode,
                                           final RetryCallback callback, CommonWebView webView, final SceneType sceneType,
                                           final int mode) {
        // Stored statically so the notify methods can reach the page once the flow ends. A null
        // view means no page is notified.
        PhoneBindHelper.webView = webView;
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        // Must run before the request below and before any later bind or associate call, because
        // those read the state it sets.
        getIntentData(from, loginData);
        com.renvozo.grace.http.c_2 request = new com.renvozo.grace.http.c_2();
        request.url(AccountSdkFacade.getClientSecret() + AccountApi.PATH_IS_REGISTERED);
        HashMap<String, String> requestParams = AccountApi.getCommonParams();
        requestParams.put("phone_cc", phoneCC);
        requestParams.put("phone", phoneNumber);
        requestParams.put("verify_code", verifyCode);
        // This check uses the SDK's current token, not the accessToken parsed from loginData. When
        // that token is absent, no header is sent and an empty string goes to addCommonParams.
        String authCookie = AccountSdkFacade.getAccessToken();
        if (!TextUtils.isEmpty(authCookie)) {
            request.addHeader("Access-Token", authCookie);
        } else {
            authCookie = "";
        }
        AccountApi.addCommonParams(request, false, authCookie, requestParams, false);
        com.renvozo.grace.http.a_2.e().j(request, new StringResponseHandler() {
                    @Override
                    public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
                        // dismissHost runs first on every response, whether it succeeds or fails.
                        AccountSdkLoginUtils.dismissHost(activity);
                        if (statusCode == HttpURLConnection.HTTP_OK) {//数据请求和保存正常
                            try {
                                AccountSdkIsRegisteredBean bindResponseBean = JsonUtils.fromJson(responseStr, AccountSdkIsRegisteredBean.class);
                                if (bindResponseBean != null) {
                                    AccountSdkIsRegisteredBean.MetaBean meta = bindResponseBean.getMeta();
                                    if (meta != null && meta.getCode() == 0) {
                                        AccountSdkIsRegisteredBean.ResponseInfo response = bindResponseBean.getResponse();
                                        if (response != null && !TextUtils.isEmpty(response.getIs_registered() + "")) {
                                            AccountSdkIsRegisteredBean.UserData userData = response.getUser();
                                            // is_registered 0 continues straight into binding,
                                            // passing sceneType and mode on for statistics. Any
                                            // other value shows the already-registered dialog with
                                            // that account's user data, so the phone can be
                                            // associated instead.
                                            if (response.getIs_registered() == 0) {
                                                requestBindPhone(activity, phoneCC, phoneNumber, verifyCode, sceneType, mode);
                                            } else {
                                                showBindPhoneFailDialog(activity, userData, phoneCC, phoneNumber, verifyCode);
                                            }
                                        }
                                    } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                        // A non-zero code that carries a message is toasted, and
                                        // 20162 calls callback.onRetryRequired first. A non-zero
                                        // code with an empty message, or a null meta, ends with no
                                        // feedback beyond dismissHost.
                                        if (meta.getCode() == 20162) {
                                            // callback is dereferenced only on this code.
                                            callback.onRetryRequired();
                                        }
                                        showErrorMessage(activity, meta.getMsg());
                                    }
                                } else {
                                    // A null parse result, a JSON syntax error, a non-200 status
                                    // and a transport exception all end in the same generic
                                    // request-error toast.
                                    showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                            }
                        } else {//请求失败提示信息
                            showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        }
                    }

                    @Override
                    public void onException(HttpRequest2 request, Exception ex) {
                        AccountSdkLoginUtils.dismissHost(activity);
                        showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                }
        );
    }

    /**
     * 绑定手机号
     *
     * @param activity    调用者
     * @param phoneCC     手机号区号
     * @param phoneNumber 手机号
     * @param verifyCode  用户输入的验证码
     * @param sceneType   统计的触发场景 {@link SceneType}
     */
    public static void requestBindPhone(final BaseAccountSdkActivity activity, final String phoneCC,
                                        final String phoneNumber, @Nullable final String verifyCode,
                                        final SceneType sceneType, final int mode) {
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        String url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_BIND_PHONE;
        //新流程，请求绑定手机号接口传register_token,并变更URL为注册接口
        if (registerProcess && !TextUtils.isEmpty(registerToken)) {
            // Both the URL switch and the register_token parameter need registerProcess true and a
            // non-empty registerToken. For example, loginData with register_process true but no
            // register_token still uses PATH_BIND_PHONE.
            url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_REGISTER_BIND_PHONE;
        }
        if (AccountSdkLog.getLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.info("requestBindPhone:" + "mRegisterProcess=" + registerProcess + ",mRegisterToken=" + (TextUtils.isEmpty(registerToken) ? "" : "***") + ",url=" + url);
        }
        com.renvozo.grace.http.c_2 request = new com.renvozo.grace.http.c_2();
        request.url(url);
        HashMap<String, String> requestParams = AccountApi.getCommonParams();
        requestParams.put("phone_cc", phoneCC);
        requestParams.put("phone", phoneNumber);
        requestParams.put("verify_code", verifyCode);
        if (registerProcess && !TextUtils.isEmpty(registerToken)) {
            requestParams.put("register_token", registerToken);
        }
        // Falls back to the SDK token when loginData had none, and writes it back into the static
        // accessToken, so a later requestAssocPhone in the same flow sends it too.
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = AccountSdkFacade.getAccessToken();
        }
        AccountApi.addCommonParams(request, false, accessToken, requestParams, false);
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
        com.renvozo.grace.http.a_2.e().j(request, new StringResponseHandler() {
                    @Override
                    public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
                        AccountSdkLoginUtils.dismissHost(activity);
                        if (statusCode == HttpURLConnection.HTTP_OK) {//数据请求和保存正常
                            try {
                                AccountSdkLoginResponseBean bindResponseBean = JsonUtils.fromJson(responseStr, AccountSdkLoginResponseBean.class);
                                if (bindResponseBean != null) {
                                    AccountSdkLoginResponseBean.MetaBean meta = bindResponseBean.getMeta();
                                    // On code 0, a statistics event is chosen from
                                    // register_process and mode before the login handling.
                                    if (meta != null && meta.getCode() == 0) {
                                        if (bindResponseBean.getResponse().isRegister_process()) {
                                            // Mode 2 reports the same event whatever
                                            // register_process is. Otherwise a true flag reports
                                            // "4","3","C4A3L2", and a false one reports
                                            // "4","3","C4A3L1" for mode 0 or "3","3","C3A3L1" for
                                            // any other mode, e.g. mode 1 without
                                            // register_process.
                                            if (mode == 2) {
                                                StatisticsReporter.reportEvent(sceneType, "12", "3", "C12A3L1");
                                            } else {
                                                StatisticsReporter.reportEvent(sceneType, "4", "3", "C4A3L2");
                                            }
                                        } else {
                                            if (mode == 2) {
                                                StatisticsReporter.reportEvent(sceneType, "12", "3", "C12A3L1");
                                            } else if (mode == 0) {
                                                StatisticsReporter.reportEvent(sceneType, "4", "3", "C4A3L1");
                                            } else {
                                                StatisticsReporter.reportEvent(sceneType, "3", "3", "C3A3L1");
                                            }
                                        }
                                        // With no logged-in account, the bind response becomes the
                                        // login through handleLoginSuccess. With one, the stored
                                        // account list and the phone history entry are updated
                                        // from the response.
                                        if (!AccountSdkFacade.isLoggedIn()) {
                                            LoginSuccessUtil.handleLoginSuccess(activity, 0, from, JsonUtils.toJson(bindResponseBean.getResponse()), false);
                                        } else {
                                            AccountLocalStore.updateAccountList("update", "0", bindResponseBean.getResponse());
                                            AccountSdkUserHistoryBean accountSdkUserHistoryBean = new AccountSdkUserHistoryBean();
                                            // The history entry is written only when both the
                                            // response and its user are present. uid and phone_cc
                                            // are turned into strings by concatenation.
                                            if (bindResponseBean.getResponse() != null && bindResponseBean.getResponse().getUser() != null) {
                                                accountSdkUserHistoryBean.setUid(bindResponseBean.getResponse().getUid() + "");
                                                accountSdkUserHistoryBean.setPhone_cc(bindResponseBean.getResponse().getUser().getPhone_cc() + "");
                                                accountSdkUserHistoryBean.setPhone(bindResponseBean.getResponse().getUser().getPhone());
                                                AccountLocalStore.updateHistoryUser(accountSdkUserHistoryBean);
                                            }
                                        }
                                        // Reached on every code-0 response, after the login or
                                        // account update, with the user's phone_cc and phone.
                                        finishWithBindFailure(activity, bindResponseBean.getResponse().getUser().getPhone_cc(), bindResponseBean.getResponse().getUser().getPhone());
                                    } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                        // A non-zero code is toasted only when it carries a
                                        // message. A null parse result gives no toast on this
                                        // path.
                                        showErrorMessage(activity, meta.getMsg());
                                    }
                                }

                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                            }
                        } else {//请求失败提示信息
                            showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        }
                    }

                    @Override
                    public void onException(HttpRequest2 request, Exception ex) {
                        AccountSdkLoginUtils.dismissHost(activity);
                        showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                }
        );
    }

    /**
     * 关联手机号
     */
    public static void requestAssocPhone(final BaseAccountSdkActivity activity, final String phoneCC, final String phoneNumber, @Nullable final String verifyCode, final boolean isAllowUpdate) {
        // Both dialog confirm buttons land here: the already-registered dialog sends no
        // allow_update, and the association-failure dialog sends allow_update 1.
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        String url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_ASSOC_PHONE;
        // Same switch as requestBindPhone: the register endpoint and register_token are used only
        // when registerProcess is true and registerToken is non-empty.
        if (registerProcess && !TextUtils.isEmpty(registerToken)) {//新流程，请求关联手机号接口传register_token
            url = AccountSdkFacade.getClientSecret() + AccountApi.PATH_REGISTER_ASSOC_PHONE;
        }
        com.renvozo.grace.http.c_2 request = new com.renvozo.grace.http.c_2();
        request.url(url);
        HashMap<String, String> requestParams = AccountApi.getCommonParams();
        requestParams.put("phone_cc", phoneCC);
        requestParams.put("phone", phoneNumber);
        requestParams.put("verify_code", verifyCode);
        if (isAllowUpdate) {
            requestParams.put("allow_update", "1");
        }
        if (registerProcess && !TextUtils.isEmpty(registerToken)) {
            requestParams.put("register_token", registerToken);
        }

        // There is no token fallback here. The static accessToken is sent as getIntentData or
        // requestBindPhone left it, and with an empty one no Access-Token header is added.
        AccountApi.addCommonParams(request, false, accessToken, requestParams, false);
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
        com.renvozo.grace.http.a_2.e().j(request, new StringResponseHandler() {
            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String responseStr) {
                AccountSdkLoginUtils.dismissHost(activity);
                if (statusCode == HttpURLConnection.HTTP_OK) { //数据请求和保存正常
                    AccountSdkLog.debug("requestAssocPhone:" + responseStr);
                    // Only 200 responses are parsed here; body-level codes are sorted out in
                    // handleLoginResponse.
                    handleLoginResponse(activity, phoneCC, phoneNumber, verifyCode, responseStr);
                } else { //请求失败提示信息
                    showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }

            @Override
            public void onException(HttpRequest2 request, Exception ex) {
                AccountSdkLog.debug("requestAssocPhone:onException " + ex.toString());
                AccountSdkLoginUtils.dismissHost(activity);
                showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
        });
    }

    /**
     * 处理关联手机号接口的返回结果
     *
     * @param activity    当前上下文
     * @param responseStr 接口返回的JSON
     * @param phoneCC     手机号区号
     * @param phoneNumber 手机号
     * @param verifyCode  用户输入的验证码
     */
    public static void handleLoginResponse(BaseAccountSdkActivity activity, String phoneCC, String phoneNumber, String verifyCode, String responseStr) {
        try {
            // Picks the response type from registerProcess only: true expects a full login
            // response, and false expects an association result.
            if (registerProcess) {
                AccountSdkLoginResponseBean assocPhoneResponseBean = JsonUtils.fromJson(responseStr, AccountSdkLoginResponseBean.class);
                if (assocPhoneResponseBean != null) {
                    AccountSdkLoginResponseBean.MetaBean meta = assocPhoneResponseBean.getMeta();
                    if (meta != null) {
                        if (meta.getCode() == 0) {
                            // In the register flow the response itself is the login, handed over
                            // with the argument 1. The registered-account dialog is then closed,
                            // and success is reported with the user's assoc_phone_cc parsed to an
                            // int, assoc_phone and uid.
                            LoginSuccessUtil.handleLoginSuccess(activity, 1, from, JsonUtils.toJson(assocPhoneResponseBean.getResponse()), false);
                            dismissBindPhoneFailDialog();
                            finishWithBindSuccess(activity,Integer.parseInt(assocPhoneResponseBean.getResponse().getUser().getAssoc_phone_cc()),assocPhoneResponseBean.getResponse().getUser().getAssoc_phone(),assocPhoneResponseBean.getResponse().getUid());
                        } else if (meta.getCode() == 40801) {
                            // Code 40801 reopens the association-failure dialog with the same
                            // inputs, so the retry adds allow_update. Other codes toast their
                            // message, and a null meta or parse result does nothing.
                            showAssocFailDialog(activity, phoneCC, phoneNumber, verifyCode);
                        } else {
                            showErrorMessage(activity, meta.getMsg());
                        }
                    }

                }

            } else {
                AccountSdkAssocPhoneBean assocPhoneResponseBean = JsonUtils.fromJson(responseStr, AccountSdkAssocPhoneBean.class);
                if (assocPhoneResponseBean != null) {
                    AccountSdkAssocPhoneBean.MetaBean meta = assocPhoneResponseBean.getMeta();
                    if (meta != null) {
                        if (meta.getCode() == 0) {
                            // When no one is logged in, the cached loginData is parsed and its
                            // user receives the four assoc fields from the response before it
                            // becomes the login. loginData must therefore hold a user object here.
                            if (!AccountSdkFacade.isLoggedIn()) {
                                AccountSdkLoginSuccessBean accountSdkLoginSuccessBean = JsonUtils.fromJson(loginData, AccountSdkLoginSuccessBean.class);
                                accountSdkLoginSuccessBean.getUser().setAssoc_phone(assocPhoneResponseBean.getResponse().getAssoc_phone());
                                accountSdkLoginSuccessBean.getUser().setAssoc_phone_cc(assocPhoneResponseBean.getResponse().getAssoc_phone_cc());
                                accountSdkLoginSuccessBean.getUser().setAssoc_uid(assocPhoneResponseBean.getResponse().getAssoc_uid());
                                accountSdkLoginSuccessBean.getUser().setAssoc_phone_encoded(assocPhoneResponseBean.getResponse().getAssoc_phone_encoded());
                                LoginSuccessUtil.handleLoginSuccess(activity, 1, from, JsonUtils.toJson(accountSdkLoginSuccessBean), false);
                            } else {
                                // When someone is logged in, the first stored account from
                                // AccountLocalStore is written back to the account list; the
                                // response fields are not merged into it here.
                                List<AccountSdkLoginSuccessBean> accountSdkLoginSuccessBeanList = JsonUtils.fromJsonToList(AccountLocalStore.getUserInfoJson(), AccountSdkLoginSuccessBean.class);
                                if (accountSdkLoginSuccessBeanList != null && !accountSdkLoginSuccessBeanList.isEmpty()) {
                                    AccountLocalStore.updateAccountList("update", "0", accountSdkLoginSuccessBeanList.get(0));
                                }
                            }
                            dismissBindPhoneFailDialog();
                            // assoc_phone_cc is parsed as an int and assoc_uid as a long, so both
                            // must be numeric strings, e.g. "1" and "1001" become 1 and 1001L.
                            finishWithBindSuccess(activity,Integer.parseInt(assocPhoneResponseBean.getResponse().getAssoc_phone_cc()),assocPhoneResponseBean.getResponse().getAssoc_phone(),Long.parseLong(assocPhoneResponseBean.getResponse().getAssoc_uid()));
                        } else if (meta.getCode() == 40801) {
                            showAssocFailDialog(activity, phoneCC, phoneNumber, verifyCode);
                        } else {
                            showErrorMessage(activity, meta.getMsg());
                        }
                    }

                }

            }
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors become the generic toast in this method.
            e.printStackTrace();
            showErrorMessage(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
        }
    }

    /**
     * 关联手机号成功后结束页面并通知web页面
     *
     * @param bindReturnCode 手机号区号
     * @param phoneCC        手机号
     * @param phoneNumber    用户id
     */
    public static void finishWithBindSuccess(final BaseAccountSdkActivity activity, final int bindReturnCode, final String phoneCC, final long phoneNumber) {
        // Callers pass the association's phone country code as bindReturnCode, the phone as
        // phoneCC and the uid as phoneNumber. All three are forwarded unchanged to
        // buildAssocPhoneScript.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The EventBus flag is posted and the activity finished before the web page is
                // notified; the notification itself is queued on the web view.
                EventBus.getDefault().post(new FlagHolder(1, true));
                activity.finish();
                notifyWebBindSuccess(bindReturnCode, phoneCC, phoneNumber);
            }
        });
    }

    /**
     * 绑定手机号成功后结束页面并通知web页面
     *
     * @param bindReturnCode 手机号区号
     * @param phoneCC        手机号
     */
    public static void finishWithBindFailure(final BaseAccountSdkActivity activity, final int bindReturnCode, final String phoneCC) {
        // Called by requestBindPhone after a code-0 bind, with the user's phone_cc and phone. It
        // posts FlagHolder(0, true), where the association path posts 1, then finishes and
        // notifies the page through buildPhoneScript.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new FlagHolder(0, true));
                activity.finish();
                notifyWebBindFailure(bindReturnCode, phoneCC);
            }
        });
    }

    /**
     * 关闭"第三方账号绑定手机号失败"弹窗
     */
    private static void dismissBindPhoneFailDialog() {
        // Dismisses only when the dialog exists and is showing, so a flow that never opened it is
        // unaffected.
        if (bindPhoneFailDialog != null && bindPhoneFailDialog.isShowing()) {
            bindPhoneFailDialog.dismiss();
        }
    }

    /**
     * 显示错误信息
     *
     * @param context      当前上下文
     * @param errorMessage 错误信息
     */
    private static void showErrorMessage(final BaseAccountSdkActivity context, final String errorMessage) {
        // Posted with runOnUiThread, so this can be called from any thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.showToast(errorMessage);
            }
        });
    }

    /**
     * 显示"第三方账号绑定手机号失败后的弹窗"
     *
     * @param activity    当前上下文
     * @param responseStr 已注册账号的用户信息
     * @param phoneCC     手机号区号
     * @param phoneNumber 手机号
     * @param verifyCode  用户输入的验证码
     */
    public static void showBindPhoneFailDialog(final BaseAccountSdkActivity activity, AccountSdkIsRegisteredBean.UserData responseStr, String phoneCC, String phoneNumber, @Nullable String verifyCode) {
        // The task builds and shows the dialog on the UI thread, and a new dialog replaces any
        // that is still open.
        activity.runOnUiThread(new BindPhoneFailDialogTask(activity, responseStr, phoneCC, phoneNumber, verifyCode));
    }

    /**
     * 关联失败弹窗
     *
     * @param activity    当前上下文
     * @param phoneCC     手机号区号
     * @param phoneNumber 手机号
     * @param verifyCode  用户输入的验证码
     */
    public static void showAssocFailDialog(final BaseAccountSdkActivity activity, final String phoneCC, final String phoneNumber, @Nullable final String verifyCode) {
        // Same pattern for the association-failure dialog; each call captures its own inputs for
        // the retry.
        activity.runOnUiThread(new AssocFailDialogTask(activity, phoneCC, phoneNumber, verifyCode));
    }


    /**
     * Supplied by the caller of requestIsRegistered, and invoked before the toast when the
     * is-registered check returns meta code 20162.
     */
    public interface RetryCallback {
        void onRetryRequired();
    }


    /**
     * 关联手机号成功后通知web页面
     */
    public static void notifyWebBindSuccess(int bindReturnCode, final String phoneCC, final long phoneNumber) {
        // Does nothing when no web view was passed to requestIsRegistered. Otherwise the script is
        // built immediately and posted to the view, which runs it with loadUrl.
        if (webView != null) {
            final String javaScriptFunc = AccountSdkJsFunBindPhone.buildAssocPhoneScript(bindReturnCode,phoneCC,phoneNumber);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(javaScriptFunc);
                }
            });
        }
    }


    /**
     * 绑定手机号成功后通知web页面
     *
     * @param bindReturnCode 手机号区号
     * @param phoneCC        手机号
     */
    public static void notifyWebBindFailure(int bindReturnCode, final String phoneCC) {
        // Works like notifyWebBindSuccess, but builds the script with buildPhoneScript from two
        // values.
        if (webView != null) {
            final String javaScriptFunc = AccountSdkJsFunBindPhone.buildPhoneScript(bindReturnCode,phoneCC);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(javaScriptFunc);
                }
            });
        }
    }

}
