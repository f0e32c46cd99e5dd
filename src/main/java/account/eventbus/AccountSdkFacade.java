/*
 * Holds the account SDK's settings as static fields for the whole process and routes page requests
 * to the login, bind and web-view screens. The token getters each reload the connect bean from
 * AccountTokenStore under the login client id, so they reflect whatever was stored last rather
 * than a copy held here. Most flag getters return constants; the rest follow the abroad flag, so
 * setEnvironmentFlag changes which login kinds are offered. Third-party sign-in goes through the
 * share platforms with a WeakPlatformListener, and the account web pages are reached as hash
 * routes opened in the local web page activity.
 */
package account.eventbus;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.libmtsns.SinaWeibo.PlatformSinaWeibo;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.bind.AccountSdkBindActivity;
import com.renvozo.library.account.bean.AccountSdkBindDataBean;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.common.enums.BindUIMode;
import com.renvozo.library.account.open.PlatformToken;
import com.renvozo.library.account.open.UI;
import com.renvozo.library.account.open.UserMessage;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.mtcommunity.accounts.WeakPlatformListener;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.login.FullScreenLoginUtil;
import app.login.LoginDataHolder;
import app.login.ThirdLoginHelper;
import sns.PlatformManager;

/**
 * The account SDK's entry point: its settings (client, hosts, environment, flags), the login
 * state read from AccountTokenStore, and the calls that open the login, bind and account pages.
 * The sign-in service itself is not part of this app; its host is api.account.example (online),
 * preapi/betaapi (pre and beta environments).
 */
public class AccountSdkFacade {

    public static final String SDK_VERSION = "3.0.0";

    /**
     * This is the default login client id, and setClientCredentials replaces it only with a
     * non-empty id. It also keys the stored session in connect() and the web pages opened by
     * openWebView.
     */
    private static String loginClientId = "1089867602";
    private static String clientSecretValue = "";
    private static String clientId = "";
    /** 0 online, 1 pre, 2 beta. */
    private static int platformType = 0;
    /**
     * False means the CN service. It decides between email login and quick login, and it sets
     * isPlatformFlagB.
     */
    private static boolean abroad = false;
    private static boolean debug = false;
    private static boolean flagF = false;
    /**
     * The field is final, so getClientConfigs hands back the same instance for the life of the
     * process.
     */
    private static final AccountSdkClientConfigs clientConfigs = new AccountSdkClientConfigs();
    /**
     * getPlatforms returns this list itself, not a copy, so changes made through it are seen by
     * every later caller.
     */
    private static final List<AccountSdkPlatform> platforms = new ArrayList<>();
    /**
     * This is held only in memory, unlike the tokens, which are read from AccountTokenStore.
     */
    private static UserMessage userMessage;
    private static Session sessionHandler;

    // ---- settings ----

    public static String getLoginClientId() {
        return loginClientId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getClientSecretValue() {
        return clientSecretValue;
    }

    public static void setClientCredentials(String newClientId, String newClientSecret) {
        // An empty or null id leaves the current one in place, while a null secret is stored as
        // "". For example, (null, null) keeps the client id and empties the secret.
        if (!TextUtils.isEmpty(newClientId)) {
            loginClientId = newClientId;
        }
        clientSecretValue = newClientSecret == null ? "" : newClientSecret;
    }

    /** The account API's base URL for the current environment. */
    public static String getApiHost() {
        // Any value other than 1 or 2 falls back to the online host.
        switch (platformType) {
            case 1:
                return "http://preapi.account.example";
            case 2:
                return "https://betaapi.account.example";
            default:
                return "https://api.account.example";
        }
    }

    /** The base URL that the account requests append their paths to; the same as getApiHost(). */
    public static String getClientSecret() {
        return getApiHost();
    }

    public static int getPlatformType() {
        return platformType;
    }

    /** True selects the abroad (non-CN) account service. */
    public static void setEnvironmentFlag(boolean isAbroad) {
        abroad = isAbroad;
    }

    public static boolean isAbroad() {
        return abroad;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static AccountSdkClientConfigs getClientConfigs() {
        return clientConfigs;
    }

    /** The third-party platforms the host app offers; empty means the server's configuration decides. */
    public static List<AccountSdkPlatform> getPlatforms() {
        return platforms;
    }

    /**
     * Email login and quick login sit on opposite sides of the abroad flag: abroad offers email
     * login only, otherwise quick login only.
     */
    public static boolean isEmailLoginEnabled() {
        return abroad;
    }

    public static boolean isQuickLoginEnabled() {
        return !abroad;
    }

    /**
     * This getter and the flag getters below through isFlagB return constants, except
     * isPlatformFlagB, which follows the abroad flag. No setter changes the constants.
     */
    public static boolean isAutoEnabled() {
        return true;
    }

    public static boolean isPlatformFlagB() {
        return abroad;
    }

    public static boolean isLoginTypeFlag() {
        return false;
    }

    public static boolean isStateValid() {
        return true;
    }

    public static boolean isFlagA() {
        return true;
    }

    public static boolean isFlagB() {
        return true;
    }

    public static void setFlagF(boolean value) {
        flagF = value;
    }

    public static String getLocalModular() {
        return "";
    }

    public static String getLocalModularAssetsPath() {
        return "";
    }

    /** The identity-auth kinds this client supports, as the JSON array the account web pages read. */
    public static String buildIdentityAuthJson() {
        // This is an empty JSON array, "[]", so the web pages are told of no identity-auth kinds.
        return new JSONArray().toString();
    }

    // ---- login state ----

    private static AccountSdkLoginConnectBean connect() {
        // The bean is read anew on every call under the current login client id, so changing the
        // credentials switches which stored session these getters see.
        return AccountTokenStore.loadConnectBean(getLoginClientId());
    }

    public static String getAccessToken() {
        String token = connect().getAccess_token();
        // A null token becomes "" here. The other getters pass the bean's value through unchanged.
        return token == null ? "" : token;
    }

    public static String getRefreshToken() {
        return connect().getRefresh_token();
    }

    public static long getExpiresAt() {
        return connect().getExpires_at();
    }

    public static long getRefreshExpiresAt() {
        return connect().getRefresh_expires_at();
    }

    public static String getIdEx() {
        return connect().getId_ex();
    }

    /** The logged-in user's id. */
    public static String getUserId() {
        return getIdEx();
    }

    /** The token the open platform (YY) logins use; "" until one is fetched. */
    public static String getOpenAccessToken() {
        return connect().getOpen_access_token();
    }

    public static void setOpenAccessToken(String token) {
        // Read, change, write back: the whole bean is saved under the login client id, so its
        // other fields are stored as they were just read.
        AccountSdkLoginConnectBean bean = connect();
        bean.setOpen_access_token(token);
        AccountTokenStore.saveConnectBeanForUid(bean, getLoginClientId());
    }

    public static String getUserEx() {
        return connect().getUser_ex();
    }

    public static boolean isLoggedIn() {
        return AccountTokenStore.hasAccessToken(connect());
    }

    public static boolean isLogin() {
        return isLoggedIn();
    }

    public static void clearSession() {
        // Only the token store is cleared; the userMessage held here is left as it is.
        AccountTokenStore.logout();
    }

    public static void saveUserMessage(UserMessage message) {
        userMessage = message;
    }

    public static UserMessage getUserMessage() {
        return userMessage;
    }

    public static Session getSessionHandler() {
        return sessionHandler;
    }

    /** The host app's callbacks; this app registers none, so these only log. */
    public static void getAccountCallback() {
        AccountSdkLog.d("account callback: none registered");
    }

    public static void getAccountInfo() {
        AccountSdkLog.d("account info: default style");
    }

    public static void getSessionCallback() {
        AccountSdkLog.d("session callback: none registered");
    }

    public static void getAccountSession() {
        AccountSdkLog.d("account session: none registered");
    }

    public static void handleActivityResult() {
        AccountSdkLog.d("activity result: none registered");
    }

    /**
     * A login page's platform icon: the platform's sign-in (share SDK), whose token
     * WeakPlatformListener hands to the account login (ThirdLoginHelper). Google signs in through
     * GoogleSignInHelper, so it has no platform here.
     */
    public static void requestPlatformLogin(Activity activity, AccountSdkPlatform platform) {
        // QQ, WeChat, Weibo and Facebook map to their share platform classes. Any other platform,
        // null included, gives null.
        Class<? extends SharePlatform2> type = platform == AccountSdkPlatform.QQ ? PlatformTencent.class
                : platform == AccountSdkPlatform.WECHAT ? PlatformWeixin.class
                : platform == AccountSdkPlatform.SINA ? PlatformSinaWeibo.class
                : platform == AccountSdkPlatform.FACEBOOK ? PlatformFacebook.class : null;
        if (type == null) {
            // The request is only logged; no callback tells the caller that nothing was started.
            AccountSdkLog.d("platform login: no sign-in for " + platform);
            return;
        }
        SharePlatform2 sns = PlatformManager.getPlatform(activity, type);
        // The listener is set before authorize so the sign-in result reaches it.
        sns.setShareListener(new WeakPlatformListener(activity));
        sns.authorize();
    }

    public static void onMdTopBarShown() {
        AccountSdkLog.d("top bar shown");
    }

    public static void onMdStyleApplied() {
        AccountSdkLog.d("md style applied");
    }

    // ---- pages ----

    public static void startLogin(Activity activity) {
        FullScreenLoginUtil.loginFullScreen(activity, null);
    }

    public static void startLoginWithOptions(Activity activity, LoginOptions options) {
        // A given login data bean is stored in the shared LoginDataHolder before the screen opens.
        // Without one, the holder keeps what it had.
        if (options != null && options.getLoginDataBean() != null) {
            LoginDataHolder.loginDataBean = options.getLoginDataBean();
        }
        // HALF_SCREEN goes to the default-scene login. Null options or any other ui opens full
        // screen, and LoginOptions never holds a null ui.
        if (options != null && options.getUi() == UI.HALF_SCREEN) {
            FullScreenLoginUtil.loginWithDefaultScene(activity, options);
        } else {
            FullScreenLoginUtil.loginFullScreen(activity, options);
        }
    }

    public static void startRegister(Activity activity) {
        // Registering opens the same full-screen login as startLogin.
        FullScreenLoginUtil.loginFullScreen(activity, null);
    }

    public static void startBind(Activity activity, BindUIMode mode, AccountSdkBindDataBean data, boolean newData) {
        // The data is passed only when newData is true; otherwise the bind page gets null.
        AccountSdkBindActivity.launch(activity, newData ? data : null, null, mode);
    }

    public static void startBindWithNewData(Activity activity, BindUIMode mode, boolean newData) {
        // newData is not read, so the bind page always gets null data.
        AccountSdkBindActivity.launch(activity, null, null, mode);
    }

    public static void bindPlatformToken(Activity activity, PlatformToken token, AccountSdkPlatform platform) {
        ThirdLoginHelper.loginWithPlatform(activity, token, platform);
    }

    public static void bindPlatformTokenWithWebView(Activity activity, WebView webView, PlatformToken token, AccountSdkPlatform platform, int requestCode) {
        // webView and requestCode are not read; this performs the same login as bindPlatformToken.
        ThirdLoginHelper.loginWithPlatform(activity, token, platform);
    }

    public static void openWebView(Activity activity, String path) {
        // The page is opened under the login client id, with the path as the hash route to show.
        AccountSdkWebViewActivity.startLocalWebPage(activity, getLoginClientId(), path, null);
    }

    public static void openAccountPage(Activity activity) {
        openWebView(activity, "#/client/dispatch?action=account");
    }

    public static void startForgetPassword(Activity activity, String param) {
        // param is appended with no separator, e.g. "&x=1" gives
        // "#/client/dispatch?action=account_appeal&x=1". Null adds nothing.
        openWebView(activity, "#/client/dispatch?action=account_appeal" + (param == null ? "" : param));
    }

    public static void startSetPassword(Activity activity) {
        openWebView(activity, "#/client/dispatch?action=set_password");
    }

    public static void openSetPasswordPage(Activity activity, String param) {
        // Unlike startForgetPassword, this method adds the "&" itself: "a=1" gives
        // "...action=set_password&a=1". Null or empty adds nothing.
        openWebView(activity, "#/client/dispatch?action=set_password" + (TextUtils.isEmpty(param) ? "" : "&" + param));
    }
}
