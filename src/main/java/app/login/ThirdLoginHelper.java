/*
 * Signs a user in with a third-party platform token and routes the server's answer.
 * loginWithPlatform shows a shared loading dialog and posts the token and client parameters to the
 * login endpoint. Its response handler dismisses the dialog on the UI thread, then dispatches on
 * the meta code. A successful login goes through handleLoginSuccess, which either finishes through
 * LoginSuccessUtil or, when the server asks for a phone, opens showBindPhoneDialog. The two static
 * dialog fields are shared across calls: lock guards the loading dialog, and each dismiss listener
 * clears its field so the next call builds a new dialog.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkBindDataBean;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.library.account.open.PlatformToken;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountSdkLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dialog.CommonDialog;
import com.renvozo.meitupic.meltenor.core.redirect.LoadingDialog;
import org.greenrobot.eventbus.EventBus;
import app.model2.ReadOnlyText;
import toast.ToastUtil;
import app.net.download.StringResponseHandler;
import api.AccountApi;
import account.eventbus.AccountSdkFacade;
import account.api.StatisticsReporter;
import account.config.JsonUtils;

public class ThirdLoginHelper {
    /**
     * Null whenever no loading dialog exists; it is set in loginWithPlatform and cleared by that
     * dialog's dismiss listener.
     */
    private static LoadingDialog loadingDialog;
    private static CommonDialog bindPhoneDialog;

    /**
     * Serialises creating and showing loadingDialog against the response callbacks' decision to
     * schedule its dismissal.
     */
    private static final Object lock = new Object();

    public static void showToast(final Activity activity, final String tips) {
        // The ReadOnlyText event is posted even for an empty tip. The toast appears only for a
        // non-empty tip, uses the application context, and is posted to the UI thread so the HTTP
        // callbacks can call this method.
        EventBus.getDefault().post(new ReadOnlyText(tips));
        if (!TextUtils.isEmpty(tips)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToastWithContext(activity.getApplicationContext(), tips);
                }
            });
        }
    }

    /**
     * Does nothing for a null bean. Otherwise the bean is serialised back to JSON, and that string
     * is what LoginSuccessUtil and the bind flow receive.
     */
    private static void handleLoginSuccess(Activity activity, String platform, AccountSdkLoginSuccessBean accountSdkLoginSuccessBean) {
        if (accountSdkLoginSuccessBean == null) {
            return;
        }

        AccountSdkLoginSuccessBean.UserBean user = accountSdkLoginSuccessBean.getUser();
        String loginData = JsonUtils.toJson(accountSdkLoginSuccessBean);

        // Only login types 1 and 2 report an event; any other type reports none.
        int loginType = LoginSuccessUtil.getLoginTypeFromJson(loginData);
        if (loginType == 1) {
            StatisticsReporter.reportEvent(null, "2", "3", "C2A3L2");
        } else if (loginType == 2) {
            StatisticsReporter.reportEvent(null, "2", "3", "C2A3L1");
        }

        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d(AccountApi.loginPath + " loginSuccess loginData:" + loginData);
        }
        // When the server requires a phone, the bind prompt is skipped if the user already has
        // one. Without auto mode only getPhone counts, and a null user means bind. With auto mode
        // an associated phone also counts, and a null user leaves shouldBind true. Example: auto
        // mode, assoc_phone set and phone empty give shouldBind false and a direct success.
        if (accountSdkLoginSuccessBean.isNeed_phone()) {
            boolean shouldBind = true;
            if (!AccountSdkFacade.isAutoEnabled()) {
                shouldBind = user == null || TextUtils.isEmpty(user.getPhone());
            } else {
                if (user != null) {
                    boolean hasAssocPhone = !TextUtils.isEmpty(user.getAssoc_phone());
                    boolean hasPhone = !TextUtils.isEmpty(user.getPhone());
                    shouldBind = !(hasAssocPhone || hasPhone);
                }
            }
            if (shouldBind) {
                showBindPhoneDialog(activity, platform, loginData);
            } else {
                LoginSuccessUtil.handleLoginSuccess(activity, 0, platform, loginData, false);
            }
        } else {
            LoginSuccessUtil.handleLoginSuccess(activity, 0, platform, loginData, false);
        }
    }

    /**
     * 第三方平台登录
     */
    public static void loginWithPlatform(final Activity activity, PlatformToken platformToken, final AccountSdkPlatform platform) {
        synchronized (lock) {
            // A dialog that is still showing is reused and shown again. Otherwise a new one is
            // made that cannot be cancelled or closed by an outside touch while the request runs.
            if (loadingDialog == null || (!loadingDialog.isShowing())) {
                loadingDialog = new LoadingDialog(activity);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets the next login create a new dialog and turns the
                        // posted dismiss below into a no-op.
                        loadingDialog = null;
                    }
                });
            }
            loadingDialog.show();
        }

        HttpRequest2 cus_build = new HttpRequest2();
        String url = AccountSdkFacade.getClientSecret() + AccountApi.loginPath;
        cus_build.url(url);
        HashMap params = AccountApi.getBaseParams();
        params.put("client_secret", AccountSdkFacade.getClientSecretValue());
        params.put("grant_type", "external_account");
        params.put("platform", platform.getValue());
        params.put("external_token", platformToken.getAccessToken());
        params.put("expires_in", platformToken.getExpiresIn());
        params.put("refresh_token", platformToken.getRefreshToken());
        // yyuid is added only for YY_LIVE. The assoc flag is added only in auto mode, which
        // matches the assoc-phone check in handleLoginSuccess.
        if (platform == AccountSdkPlatform.YY_LIVE) {
            params.put("yyuid", String.valueOf(platformToken.getYyUid()));
        }
        if (AccountSdkFacade.isAutoEnabled()) {
            params.put("client_config_bind_phone_allow_assoc", "1");
        }

        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            // only the parameter names, the values carry secrets and tokens
            AccountSdkLog.d("AccountSdkLoginThirdUtil login : " + '\n' + params.keySet().toString());
        }
        AccountApi.prepareRequest(cus_build, false, "", params, false);

        HttpClient.getInstance().execute(cus_build, new StringResponseHandler() {

            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String response) {
                synchronized (lock) {
                    // The field is checked under lock, but the dismissal runs later on the UI
                    // thread, so it is checked again there in case the dismiss listener has
                    // already cleared it.
                    if (loadingDialog != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });
                    }
                }

                if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.d("AccountSdkLoginThirdUtil login result :" + '\n' + " " + response);
                }

                // Non-200 status, a null bean or malformed JSON show the generic request error.
                // Code 0 logs in. 40719 with a message opens the logout dialog with a phone appeal
                // link that carries no phone details. 26083 with a message shows it and opens the
                // login-protection web page with the sid and platform. Any other code with a
                // message just shows it. A null meta, or a non-zero code with an empty message,
                // shows nothing.
                if (statusCode == 200) {
                    try {
                        AccountSdkLoginResponseBean loginResponseBean = JsonUtils.fromJson(response, AccountSdkLoginResponseBean.class);
                        if (loginResponseBean != null) {
                            AccountSdkLoginResponseBean.MetaBean meta = loginResponseBean.getMeta();
                            if (meta != null && meta.getCode() == 0) {
                                handleLoginSuccess(activity, platform.getValue(), loginResponseBean.getResponse());
                            } else if (meta != null && meta.getCode() == 40719 && !TextUtils.isEmpty(meta.getMsg())) {
                                AccountSdkLoginUtils.showLogoutDialog(activity, meta.getMsg(), AccountAppealHelper.buildPhoneAppealUrl("", ""), meta.getSid());
                            } else if (meta != null && meta.getCode() == 26083 && !TextUtils.isEmpty(meta.getMsg())) {
                                showToast(activity, meta.getMsg());
                                // Example: sid "abc" and platform value "qq" give
                                // "&sid=abc&platform=qq".
                                String redirectParam = "&sid=" + meta.getSid() + "&platform=" + platform.getValue();
                                AccountSdkWebViewActivity.P5(activity, AccountSdkFacade.getLoginClientId(), "/index.html#/client/dispatch?action=login_protect_verify", redirectParam);
                            } else if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                showToast(activity, meta.getMsg());
                            }
                        } else {
                            showToast(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        showToast(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                    }
                } else {
                    showToast(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }

            @Override
            public void onException(HttpRequest2 request, Exception exception) {
                if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                    exception.printStackTrace();
                }
                synchronized (lock) {
                    if (loadingDialog != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });
                    }
                }
                // Unlike onResponse, this path skips the error toast once the activity is
                // finishing.
                if (!activity.isFinishing()) {
                    showToast(activity, activity.getResources().getString(R.string.accountsdk_login_request_error));
                }
            }
        });
    }

    /**
     * Safe to call off the UI thread: the dialog is built and shown there. Nothing is shown if the
     * activity is already finishing.
     */
    public static void showBindPhoneDialog(final Activity activity, final String platform, final String loginData) {
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.a("AccountSdkLoginActivity showBindDialog");
        }

        StatisticsReporter.reportEvent(null, "2", "1", "C2A1L1");

        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable, so the dialog closes only through its buttons.
                    bindPhoneDialog = new CommonDialog.Builder(activity).setCancelable(false)
                            .setTitle(activity.getString(R.string.accountsdk_bind_phone))
                            .setMessage(activity.getString(R.string.accountsdk_bindphone_dialog_content))
                            .setNegativeButton(activity.getString(R.string.accountsdk_cancel))
                            .setPositiveButton(activity.getString(R.string.accountsdk_bindphone_dialog_sure))
                            .setButtonListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onConfirmClick() {
                                    StatisticsReporter.reportEvent(null, "2", "1", "C2A2L1S1");

                                    // Passes the platform and the serialised login JSON to the
                                    // bind flow in CANCEL_AND_BIND mode.
                                    AccountSdkBindDataBean accountSdkBindDataBean = new AccountSdkBindDataBean();
                                    accountSdkBindDataBean.setPlatform(platform);
                                    accountSdkBindDataBean.setLoginData(loginData);
                                    AccountSdkFacade.startBind(activity, BindUIMode.CANCEL_AND_BIND, accountSdkBindDataBean, true);
                                }

                                @Override
                                public void onCancelClick() {
                                    // Cancel only reports an event; no success handling runs here,
                                    // so this class never applies the login held in loginData.
                                    StatisticsReporter.reportEvent(null, "2", "1", "C2A2L1S2");
                                }

                                @Override
                                public void onExtraClick() {
                                }
                            })
                            .build();
                    bindPhoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            bindPhoneDialog = null;
                        }
                    });
                    bindPhoneDialog.show();
                }
            });
        }
    }
}
