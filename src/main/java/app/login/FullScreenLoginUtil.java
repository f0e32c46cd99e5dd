/*
 * Routes a full-screen login request to a phone fallback screen, an SSO activity or the regular
 * login screen, and runs the SSO token check that the SSO route relies on. loginFullScreen picks
 * the route from the options' scene and from whether getSsoAccessToken returns non-empty text.
 * requestSsoLogin posts that same token to the account server; on a zero meta code it serializes
 * the inner response and hands it to LoginSuccessUtil.handleLoginSuccess. Its failure paths end in
 * showSsoError, which broadcasts the message on the default EventBus and shows it on the
 * activity's UI thread.
 */
package app.login;

import com.renvozo.grace.http.HttpRequest2;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.c_2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSsoActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountSdkLog;

import api.AccountApi;
import org.greenrobot.eventbus.EventBus;
import app.model2.ReadOnlyText;
import account.config.JsonUtils;
import app.net.download.StringResponseHandler;
import account.eventbus.AccountSdkFacade;
import account.eventbus.LoginOptions;
import account.api.StatisticsReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullScreenLoginUtil {

    /**
     * Shared by the routing decision and the check request; empty text means no SSO data, so
     * routing falls through to the normal login screen.
     */
    private static String ssoAccessToken = "";

    /**
     * Only a PHONE scene skips the SSO check. Any other scene, and a null options object, go to
     * SSO when a token is held and otherwise to the normal login, with options passed along only
     * when present.
     */
    public static void loginFullScreen(Context ctx, @Nullable LoginOptions options) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            // Logs only whether a token exists, never the token text itself.
            AccountSdkLog.d("fullScreenLogin -> hasSsoLoginData=" + !TextUtils.isEmpty(getSsoAccessToken()));
        }
        if (options != null) {
            switch (options.getLoginScene()) {
                case PHONE: {
                    LoginNavigator.startFallbackLogin(ctx, options.getPhoneExtra());
                    break;
                }
                default:
                    if (!TextUtils.isEmpty(getSsoAccessToken())) {
                        AccountSdkLoginSsoActivity.launchSsoLogin(ctx);
                    } else {
                        LoginNavigator.startLogin(ctx, options);
                    }
            }
        } else {
            if (!TextUtils.isEmpty(getSsoAccessToken())) {
                AccountSdkLoginSsoActivity.launchSsoLogin(ctx);
            } else {
                LoginNavigator.startLogin(ctx);
            }
        }
    }
    public static String getSsoAccessToken() {
        return FullScreenLoginUtil.ssoAccessToken;
    }

    /**
     * Opens the half-screen login instead of a full-screen route, passing a fixed 2 as the second
     * argument together with the caller's options.
     */
    public static void loginWithDefaultScene(Context context, @Nullable LoginOptions options) {
        LoginNavigator.startHalfScreenLogin(context, 2, options);
    }

    /**
     * Sends the held token as check_access_token and handles the reply asynchronously. The
     * caller's host dialogs are dismissed before sending, and the host is dismissed again at the
     * start of each callback, before any outcome is handled. showAsDialog chooses between an error
     * dialog and an inline error hint.
     */
    public static void requestSsoLogin(final SceneType sceneType, final BaseAccountSdkActivity activity, final boolean showAsDialog) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.i("LoginSso requestLoginSso");
        }
        AccountSdkLoginUtils.dismissHostDialogs(activity);
        c_2 req = new c_2();
        String url = AccountSdkFacade.getClientSecret() + AccountApi.SSO_LOGIN_PATH;
        req.url(url);
        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("check_access_token", ssoAccessToken);
        String unionSignContent = "";
        AccountApi.applyParams(req, false, unionSignContent, params, false);
        AccountApi.getHttpClient().enqueue(req, new StringResponseHandler() {
            @Override
            public void onException(HttpRequest2 request, Exception e) {
                AccountSdkLoginUtils.dismissHost(activity);
                showSsoError(activity, showAsDialog, "");
            }

            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, @Nullable String responseString) {
                AccountSdkLoginUtils.dismissHost(activity);
                if (statusCode == 200) {
                    try {
                        // Malformed JSON throws JsonSyntaxException and ends in the generic error;
                        // a null bean shows the generic error too.
                        AccountSdkLoginResponseBean bean = JsonUtils.fromJson(responseString, AccountSdkLoginResponseBean.class);
                        if (bean != null) {
                            AccountSdkLoginResponseBean.MetaBean metaBean = bean.getMeta();
                            // Code 0 is success: the event is reported with this request's scene,
                            // then only the inner response object is serialized again and passed
                            // on as login JSON with theme 0, an empty platform and isM false.
                            if (metaBean != null && metaBean.getCode() == 0) {
                                StatisticsReporter.reportEvent(sceneType, "5", "3", "C5A3L1");
                                String js = JsonUtils.toJson(bean.getResponse());
                                LoginSuccessUtil.handleLoginSuccess(activity, 0, "", js, false);
                            } else if (metaBean != null && metaBean.getCode() == 26083 && !TextUtils.isEmpty(metaBean.getMsg())) {
                                // For this code with a non-empty message, the request is marked
                                // handled, the message is shown, and a web page is opened that
                                // carries the server's sid.
                                activity.onRequestHandled();
                                showSsoError(activity, showAsDialog, metaBean.getMsg());
                                // Starts with '&' so it is appended to the page's existing query;
                                // for example, sid abc gives "&sid=abc".
                                String params = "&sid=" + metaBean.getSid();
                                AccountSdkWebViewActivity.start(
                                        activity, AccountSdkFacade.getLoginClientId(),
                                        "/index.html#/client/dispatch?action=login_protect_verify", params);
                            } else if (metaBean != null) {
                                // Any other code with a meta block shows the server message, or
                                // the generic text when that message is empty.
                                showSsoError(activity, showAsDialog, metaBean.getMsg());
                            }
                        } else {
                            showSsoError(activity, showAsDialog, "");
                        }
                    } catch (JsonSyntaxException e) {
                        showSsoError(activity, showAsDialog, "");
                    }
                } else {
                    showSsoError(activity, showAsDialog, "");
                }
            }
        });
    }

    /**
     * Posts the raw description, which may be empty, and then does the UI part through
     * runOnUiThread, so it can be called from the network callback.
     */
    private static void showSsoError(final BaseAccountSdkActivity activity, final boolean showAsDialog, final String errorDescription) {
        EventBus.getDefault().post(new ReadOnlyText(errorDescription));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: an empty description shows accountsdk_login_quick_error, while "Token
                // expired" is shown exactly as given.
                String reallyErrorDes = activity.getResources().getString(R.string.accountsdk_login_quick_error);
                if (!TextUtils.isEmpty(errorDescription)) {
                    reallyErrorDes = errorDescription;
                }
                if (showAsDialog) {
                    activity.showErrorMessage(reallyErrorDes);
                } else {
                    activity.showErrorHint(reallyErrorDes);
                }
            }
        });
    }

}
