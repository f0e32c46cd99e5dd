/*
 * Writes the user's web access token into the WebView cookie store for the hosts and domains named
 * in a server-provided auth list. writeCookie is the entry point: while the static auth list is
 * empty it first loads the list with fetchAuthList. It then either writes a supplied webViewToken
 * directly or exchanges the access token for one through fetchFuzzyToken. writeTokenCookies
 * finally sets token and client-id cookies for every entry and flushes. State lives in statics
 * shared by all callers: the auth list, which is filled at most once, and supportCookie, which is
 * cleared when the constructor cannot set up the cookie managers.
 */
package account.cookie;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;
import app.net.download.StringResponseHandler;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.bean.AccountAuthBean;
import com.renvozo.library.account.bean.AccountSdkFuzzyTokenBean;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.webauth.AccountSdkSigMessage;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonCookieManager;
import com.renvozo.webview.core.CommonCookieSyncManager;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 写入Cookie
 */
public class AccountCookieManager {
    /**
     * These are the server bases chosen by getHostUrl. They are public and non-final, so other
     * code can replace them before requests are built.
     */
    public static String preHost = "http://preaccount.example";
    public static String betaHost = "https://betaaccount.example";
    public static String onlineHost = "https://account.example";

    private static volatile AccountCookieManager instance;

    /**
     * Starts true and is only ever set false, by the constructor when the cookie managers cannot
     * be created. clearCookies, writeTokenCookies and writeCookie all return early while it is
     * false.
     */
    private static boolean supportCookie = true;

    /**
     * Holds the flattened cookie targets from an auth-list response. It is never cleared, so once
     * it holds entries a later response cannot replace them.
     */
    private static List<AccountAuthBean.AuthBean> authBeanList = new ArrayList<>();

    /**
     * Adds only while the list is empty, so the first non-empty list wins. In writeCookie the list
     * is offered twice, once inside fetchAuthList and once by its callback, and the second call
     * changes nothing unless the first list was empty.
     */
    private static synchronized void addAuthBeans(List<AccountAuthBean.AuthBean> beans) {
        if (authBeanList.isEmpty()) {
            authBeanList.addAll(beans);
        }
    }

    /**
     * Runs once, through getInstance. If either cookie call throws, cookies are disabled for the
     * rest of the process instead of failing later.
     */
    private AccountCookieManager() {
        try {
            CommonCookieSyncManager.createInstance(BaseApplication.getApplication());
            CommonCookieManager.getInstance().setAcceptCookie(true);
        } catch (Exception e) {
            supportCookie = false;
            e.printStackTrace();
        }
    }

    /**
     * Platform type 2 selects betaHost, 1 selects preHost, and any other value selects onlineHost.
     */
    public static String getHostUrl() {
        String hostUrl = onlineHost;
        if (AccountSdkFacade.getPlatformType() == 2) {
            hostUrl = betaHost;
        } else if (AccountSdkFacade.getPlatformType() == 1) {
            hostUrl = preHost;
        }
        return hostUrl;
    }

    public static AccountCookieManager getInstance() {

        // Double-checked locking: the volatile field makes the fully built instance visible to
        // threads that skip the synchronized block.
        if (instance == null) {
            synchronized (AccountCookieManager.class) {
                if (instance == null) {
                    instance = new AccountCookieManager();
                }
            }
        }
        return instance;
    }

    public static void fetchAuthList(final AuthListCallback callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(getHostUrl() + AccountApi.authListPath);
        HashMap<String, String> params = AccountApi.buildCommonParams();
        // The signature message is built from the URL and the parameters before they are copied
        // into form fields. It is kept only so it can be passed to reportSigVerifyFailed when the
        // response carries code 10104.
        final AccountSdkSigMessage sigMessage = AccountApi.buildSigMessage(request.getUrl(), "", params);
        for (String key : params.keySet()) {
            request.addForm(key, params.get(key));
        }
        AccountApi.getClient().execute(request, new StringResponseHandler() {


            @Override
            public void onException(HttpRequest2 req, Exception exception) {
                if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.log(exception.toString());
                }
            }

            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String rawContent) {
                // Non-200 statuses and bodies that fail to parse are dropped silently. The
                // callback then never fires, and the list stays empty.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                        AccountSdkLog.log("read auth list from online:" + rawContent);
                    }
                    AccountAuthBean bean = null;
                    try {
                        bean = JsonUtils.fromJson(rawContent, AccountAuthBean.class);
                    } catch (JsonSyntaxException jsonSyntaxException) {
                        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                            AccountSdkLog.log("read auth list fail from online: json error");
                            jsonSyntaxException.printStackTrace();
                        }
                    }

                    if (bean == null) {
                        return;
                    }

                    AccountAuthBean.MetaBean meta = bean.getMeta();
                    // Any non-zero meta code stops processing, while a missing meta is treated as
                    // success.
                    if (meta != null && meta.getCode() != 0) {
                        if (meta.getCode() == 10104) {
                            try {
                                reportSigVerifyFailed(sigMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }

                    AccountAuthBean.ResponseBean responseBean = bean.getResponse();
                    List<AccountAuthBean.AuthBean> list;
                    // Each data entry carries its own cookie list. Entries that are null or have
                    // no cookies are skipped and the rest are concatenated, so entries holding 2
                    // and 3 cookies plus one without cookies give a list of 5.
                    if (responseBean != null) {
                        list = new ArrayList<>();
                        List<AccountAuthBean.Cookies> items = responseBean.getData();
                        if (items != null) {
                            for (AccountAuthBean.Cookies values : items) {
                                if (values == null || values.getCookies() == null) {
                                    continue;
                                }
                                List<AccountAuthBean.AuthBean> cookieList = values.getCookies();
                                list.addAll(cookieList);
                            }
                            // An empty result is still stored and delivered. Because addAuthBeans
                            // only fills an empty list, an empty one lets a later fetch fill it.
                            // When data is null, neither storing nor the callback happens.
                            addAuthBeans(list);
                            if (callback != null) {
                                callback.onAuthListLoaded(list);
                            }
                        }
                    }
                }

            }


        });
    }


    /**
     * Skipped when cookies are unsupported or when the store reports having none.
     */
    public void clearCookies() {
        if (!supportCookie) {
            return;
        }
        CommonCookieManager cookieManager = CommonCookieManager.getInstance();
        if (cookieManager.hasCookies()) {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Writes the token exactly as given, so writeCookie passes a web token rather than the account
     * access token. expires is in seconds since the epoch.
     */
    public void writeTokenCookies(String accessToken, long expires) {
        if (!supportCookie) {
            return;
        }
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.warn("===== syncAccessToken write token to cookie");
        }
        // A null token becomes an empty value, so empty-valued token cookies are written rather
        // than none.
        if (accessToken == null) {
            accessToken = "";
        }
        // This method never loads the auth list itself. Called before writeCookie has loaded the
        // list, it writes nothing.
        if (authBeanList.isEmpty()) {
            AccountSdkLog.log("error: web auth list is empty");
            return;
        }
        CommonCookieManager cookieManager = CommonCookieManager.getInstance();
        // Seconds are scaled to milliseconds, so expires 1700000000 becomes 1700000000000 ms. An
        // expires of 0 gives the epoch, an expiry already in the past, so the cookies would be
        // discarded at once.
        Date expireDate = new Date(expires * 1000);
        // Locale.US keeps day and month names in English whatever the device language. The GMT
        // zone matches the literal GMT suffix in the pattern.
        SimpleDateFormat yyTimeFormat = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        yyTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String yyExpireTime = yyTimeFormat.format(expireDate);
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.log("write to cookie token expire time " + yyExpireTime);
        }
        for (AccountAuthBean.AuthBean authBean : authBeanList) {
            if (authBean == null) {
                continue;
            }
            // Each entry gets up to six cookies. Under its host it gets the token, its own client
            // id when present, and the login client id, and the same three again under its domain.
            if (!TextUtils.isEmpty(authBean.getHost())) {
                cookieManager.setCookie(authBean.getHost(), "__mt_access_token__=" + accessToken + "; expires=" + yyExpireTime);
                if (!TextUtils.isEmpty(authBean.getClient_id())) {
                    cookieManager.setCookie(authBean.getHost(), "__mt_client_id__=" + authBean.getClient_id() + "; expires=" + yyExpireTime);
                }
                cookieManager.setCookie(authBean.getHost(), "__mt_account_client_id__=" + AccountSdkFacade.getLoginClientId() + "; expires=" + yyExpireTime);
            }
            if (!TextUtils.isEmpty(authBean.getDomain())) {
                // The domain attribute always starts with a dot: a domain of abc is written as
                // domain=.abc, while .abc is used unchanged. The raw domain is passed as the URL
                // either way.
                if (authBean.getDomain().startsWith(".")) {
                    cookieManager.setCookie(authBean.getDomain(), "__mt_access_token__=" + accessToken + "; domain=" + authBean.getDomain() + "; expires=" + yyExpireTime);
                    if (!TextUtils.isEmpty(authBean.getClient_id())) {
                        cookieManager.setCookie(authBean.getDomain(), "__mt_client_id__=" + authBean.getClient_id() + "; domain=" + authBean.getDomain() + "; expires=" + yyExpireTime);
                    }
                    cookieManager.setCookie(authBean.getDomain(), "__mt_account_client_id__=" + AccountSdkFacade.getLoginClientId() + "; domain=" + authBean.getDomain() + "; expires=" + yyExpireTime);
                } else {
                    cookieManager.setCookie(authBean.getDomain(), "__mt_access_token__=" + accessToken + "; domain=." + authBean.getDomain() + "; expires=" + yyExpireTime);
                    if (!TextUtils.isEmpty(authBean.getClient_id())) {
                        cookieManager.setCookie(authBean.getDomain(), "__mt_client_id__=" + authBean.getClient_id() + "; domain=." + authBean.getDomain() + "; expires=" + yyExpireTime);
                    }
                    cookieManager.setCookie(authBean.getDomain(), "__mt_account_client_id__=" + AccountSdkFacade.getLoginClientId() + "; domain=." + authBean.getDomain() + "; expires=" + yyExpireTime);
                }
            }

        }
        // Flushes once, after every entry is set, rather than after each cookie.
        cookieManager.flush();
    }

    /**
     * 写入cookie
     *
     * @param accessToken  accessToken
     * @param expires      过期时间（秒）
     * @param webViewToken 直接写入cookie的token，为空时用accessToken在线获取
     */
    public void writeCookie(final String accessToken, final long expires, final String webViewToken) {
        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("===== Write Cookie: mIsSupportCookie = " + supportCookie);
            AccountSdkLog.debug("===== Write Cookie: webViewToken empty:" + TextUtils.isEmpty(webViewToken));
            AccountSdkLog.debug("===== Write Cookie: accessToken empty:" + TextUtils.isEmpty(accessToken));
        }
        // Both checks come before any network call. With cookies unsupported or no access token,
        // neither the auth list nor a fuzzy token is requested, and a supplied webViewToken is
        // ignored as well.
        if (!supportCookie) {
            return;
        }
        if (TextUtils.isEmpty(accessToken)) { //如果token为空字符串直接返回
            return;
        }
        if (authBeanList.isEmpty()) {
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.debug("===== Write Cookie: authBeanList is empty , request from http now ====");
            }
            // The write waits on the list request. If that request fails or returns a non-zero
            // code, the callback never runs, no cookie is written, and nothing retries.
            fetchAuthList(new AuthListCallback() {
                @Override
                public void onAuthListLoaded(@NonNull List<AccountAuthBean.AuthBean> authBeans) {
                    addAuthBeans(authBeans);
                    // A supplied webViewToken is written as is. Otherwise the access token is
                    // exchanged by fetchFuzzyToken, which writes only on success.
                    if (!TextUtils.isEmpty(webViewToken)) {
                        writeTokenCookies(webViewToken, expires);
                    } else {
                        fetchFuzzyToken(accessToken, expires);
                    }
                }
            });
        } else {
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.debug("===== Write Cookie: authBeanList is not empty ====");
            }
            if (!TextUtils.isEmpty(webViewToken)) {
                writeTokenCookies(webViewToken, expires);
            } else {
                fetchFuzzyToken(accessToken, expires);
            }
        }

    }

    /**
     * Signs a request with the common parameters and exchanges the access token for a web token.
     * It writes that token with the caller's expiry, not one taken from the response.
     */
    private void fetchFuzzyToken(String accessToken, final long expireTime) {
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        request.url(getHostUrl() + AccountApi.fuzzyTokenPath);
        AccountApi.signRequest(request, false, accessToken, AccountApi.buildCommonParams(), false);
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
        AccountApi.getClient().execute(request, new StringResponseHandler() {
            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String rawContent) {
                // Each failure path (non-200, unparsable body, non-zero meta code, missing
                // response or empty token) returns without writing anything or reporting it.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                        AccountSdkLog.log("read fuzzy token from online");
                    }
                    try {
                        AccountSdkFuzzyTokenBean bean = JsonUtils.fromJson(rawContent, AccountSdkFuzzyTokenBean.class);
                        if (bean == null) {
                            return;
                        }
                        AccountSdkFuzzyTokenBean.MetaBean meta = bean.getMeta();
                        if (meta != null && meta.getCode() != 0) {
                            return;
                        }
                        AccountSdkFuzzyTokenBean.ResponseBean response = bean.getResponse();
                        if (response != null) {
                            String web_token = response.getAccess_token();
                            if (TextUtils.isEmpty(web_token)) {
                                return;
                            }
                            writeTokenCookies(web_token, expireTime);
                        }
                    } catch (JsonSyntaxException e) {
                        AccountSdkLog.log("read fuzzy token  fail from online: json error");
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onException(HttpRequest2 req, Exception exception) {
                AccountSdkLog.log(exception.toString());
            }
        });
    }

    /**
     * Sends the rejected signature's path, parameter string, sig and sigTime as form fields,
     * leaving out empty ones, and ignores the response.
     */
    private static void reportSigVerifyFailed(AccountSdkSigMessage message) {
        if (message == null) {
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        // Only platform type 0 uses the online statistics endpoint; types 1 and 2 both go to the
        // pre endpoint.
        if (AccountSdkFacade.getPlatformType() == 0) {
            request.url("https://api.account.example/statistics/sig_verify_failed.json");
        } else {
            request.url("http://preapi.account.example/statistics/sig_verify_failed.json");
        }
        if (!TextUtils.isEmpty(message.getPath())) {
            request.addForm("path", message.getPath());
        }
        if (!TextUtils.isEmpty(message.getParam_str())) {
            request.addForm("param_str", message.getParam_str());
        }
        if (!TextUtils.isEmpty(message.getSig())) {
            request.addForm("sig", message.getSig());
        }
        if (!TextUtils.isEmpty(message.getSigTime())) {
            request.addForm("sigTime", message.getSigTime());
        }
        AccountApi.getClient().execute(request, null);
    }

    /**
     * Called only after a 200 response with a zero or missing meta code and non-null data, and the
     * list it receives may be empty.
     */
    private interface AuthListCallback {
        void onAuthListLoaded(@NonNull List<AccountAuthBean.AuthBean> list);
    }
}
