/*
 * Stores the account module's login session in the private "ACCOUNT_TABLE" shared preferences and
 * rebuilds it into one shared, cached connect bean. The two login saves write tokens encrypted
 * through encryptToken under keys ending in a client id. They also pass the encrypted access token
 * to WebH5Storage as an SSO record and write cookies. loadConnectBean decrypts the tokens back and
 * remembers the results in decryptedTokenCache. Both login saves drop the cached bean first, so
 * the next load refills it from preferences; the bean is guarded by connectBeanLock and shared
 * with every caller. clearAccountData wipes the whole table along with web files, cookies and
 * quick-login state.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.api.LogoutRequest;
import com.renvozo.library.account.bean.AccountModuleClientBean;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.account.sso.AccountSSOBean;
import com.renvozo.library.application.BaseApplication;
import account.config.JsonUtils;
import account.config.TokenCipher;
import account.cookie.AccountCookieManager;
import account.eventbus.AccountSdkFacade;
import quicklogin.operator.QuickLoginFactory;
import app.account.webh5.WebH5Storage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTokenStore {

    /**
     * Client id of the last login save or load: set at the end of saveLoginConnect and at the
     * start of loadConnectBean.
     */
    private static String currentUid;
    /**
     * The one bean instance handed out by loadConnectBean; null means getOrCreateConnectBean must
     * build a new one. It is volatile so a reference replaced under the lock is seen by other
     * threads.
     */
    private static volatile AccountSdkLoginConnectBean cachedConnectBean;
    /**
     * Maps a plain value to its encrypted form. It is emptied at the start of each
     * saveLoginConnect, so it only ever holds values from the current save.
     */
    private static ConcurrentHashMap<String, String> encryptedTokenCache = new ConcurrentHashMap<>();
    /**
     * Maps a stored encrypted string to its decrypted text. It is private and nothing in this
     * class clears it, so entries last for the life of the process.
     */
    private static ConcurrentHashMap<String, String> decryptedTokenCache = new ConcurrentHashMap<>();
    /**
     * Guards cachedConnectBean. It is reentrant because loadConnectBean holds it while calling
     * getOrCreateConnectBean, which locks it again.
     */
    private static final ReentrantLock connectBeanLock = new ReentrantLock();


    /**
     * Drops the in-memory bean first, then erases every key in ACCOUNT_TABLE, including the
     * unlogin and temporary tokens. It then deletes the web H5 files, clears account cookies and
     * releases quick-login state. apply() writes to disk asynchronously.
     */
    public static void clearAccountData() {
        clearConnectBeanCache();
        SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        WebH5Storage.deleteWebH5Files();
        AccountCookieManager.getInstance().clearCookies(); //clear account cookies
        QuickLoginFactory.release();
    }

    public static void logout() {
        // The logout request is issued before clearAccountData wipes the stored tokens.
        LogoutRequest.logout();
        clearAccountData();
    }

    /**
     * encrypt 为 false 时解密
     */
    private static String encryptToken(String source, boolean encrypt) {
        // Null or empty input is returned unchanged without reaching TokenCipher, so an empty
        // stored value decrypts to an empty string.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        return TokenCipher.transform(source, encrypt);
    }

    /**
     * Random UUID with its four dashes removed, leaving 32 hex characters (36 - 4).
     */
    private static String createRandomId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    /**
     * Lazily creates the shared bean inside the lock, so two threads cannot each create and
     * publish their own instance after the cache was cleared.
     */
    @NonNull
    private static AccountSdkLoginConnectBean getOrCreateConnectBean() {
        final ReentrantLock lock = connectBeanLock;
        lock.lock();
        try {
            AccountSdkLoginConnectBean bean = cachedConnectBean;
            if (bean == null) {
                bean = new AccountSdkLoginConnectBean();
                cachedConnectBean = bean;
            }
            return bean;
        } finally {
            lock.unlock();
        }
    }

    /**
     * True only for a non-null bean whose access token is non-empty.
     */
    public static boolean hasAccessToken(AccountSdkLoginConnectBean connectBean) {
        if (connectBean == null) {
            return false;
        }
        final String token = connectBean.getAccess_token();
        return (!TextUtils.isEmpty(token));
    }

    /**
     * When the bean carries module clients, the main entry is keyed by the facade's login client
     * id and each module client gets its own keyed entry. The module client whose id equals
     * currentClientId also has its tokens and times copied into the passed bean. Without module
     * clients, everything is keyed by currentClientId. Either way an SSO record and cookies are
     * written, and currentUid becomes currentClientId.
     */
    public static void saveLoginConnect(@NonNull AccountSdkLoginConnectBean bean, String currentClientId) {
        // Dropping the cached bean makes the next loadConnectBean reread what this method writes
        // instead of returning stale tokens.
        clearConnectBeanCache();
        encryptedTokenCache.clear();
        SystemClock.elapsedRealtime();
        String webviewToken = bean.getWebview_token();
        SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        List<AccountModuleClientBean> clientBeans = bean.getModuleClients();
        String rawAccessToken = bean.getAccess_token();
        String rawRefreshToken = bean.getRefresh_token();
        String encryptedAccessToken = null;
        // Access token, refresh token, client id and webview token each follow this pattern: reuse
        // an encrypted form made earlier in this save, otherwise encrypt and remember it. Empty
        // inputs stay empty and are never cached.
        if (!TextUtils.isEmpty(rawAccessToken) && encryptedTokenCache.containsKey(rawAccessToken)) {
            encryptedAccessToken = encryptedTokenCache.get(rawAccessToken);
        }
        if (TextUtils.isEmpty(encryptedAccessToken)) {
            encryptedAccessToken = encryptToken(rawAccessToken, true);
            if (!TextUtils.isEmpty(encryptedAccessToken) && !TextUtils.isEmpty(rawAccessToken)) {
                encryptedTokenCache.put(rawAccessToken, encryptedAccessToken);
            }
        }

        String encryptedRefreshToken = null;
        if (!TextUtils.isEmpty(rawRefreshToken) && encryptedTokenCache.containsKey(rawRefreshToken)) {
            encryptedRefreshToken = encryptedTokenCache.get(rawRefreshToken);
        }
        if (TextUtils.isEmpty(encryptedRefreshToken)) {
            encryptedRefreshToken = encryptToken(rawRefreshToken, true);
            if (!TextUtils.isEmpty(encryptedRefreshToken) && !TextUtils.isEmpty(rawRefreshToken)) {
                encryptedTokenCache.put(rawRefreshToken, encryptedRefreshToken);
            }
        }

        // In the module-client branch, the main token keys and the open access token key use the
        // facade's login client id, not currentClientId.
        String rawClientId = AccountSdkFacade.getLoginClientId();
        String encryptedClientId = null;
        if (!TextUtils.isEmpty(rawClientId) && encryptedTokenCache.containsKey(rawClientId)) {
            encryptedClientId = encryptedTokenCache.get(rawClientId);
        }
        if (TextUtils.isEmpty(encryptedClientId)) {
            encryptedClientId = encryptToken(rawClientId, true);
            if (!TextUtils.isEmpty(encryptedClientId) && !TextUtils.isEmpty(rawClientId)) {
                encryptedTokenCache.put(rawClientId, encryptedClientId);
            }
        }

        // The open access token is stored as given, without encryption, in both branches.
        String openAccessTokenKey = "OPEN_ACCESS_TOKEN" + rawClientId;
        editor.putString(openAccessTokenKey, bean.getOpen_access_token());

        // Module-client branch: the response carries tokens for several clients at once.
        if (clientBeans != null && !clientBeans.isEmpty()) {
            editor.putString("PREFERENCES_KEY_TOKEN_" + rawClientId, encryptedAccessToken);

            String encryptedWebViewToken = null;
            if (!TextUtils.isEmpty(webviewToken) && encryptedTokenCache.containsKey(webviewToken)) {
                encryptedWebViewToken = encryptedTokenCache.get(webviewToken);
            }
            if (TextUtils.isEmpty(encryptedWebViewToken)) {
                encryptedWebViewToken = encryptToken(webviewToken, true);
                if (!TextUtils.isEmpty(encryptedWebViewToken) && !TextUtils.isEmpty(webviewToken)) {
                    encryptedTokenCache.put(webviewToken, encryptedWebViewToken);
                }
            }
            editor.putString("PREFERENCES_KEY_WEBVIEW_TOKEN_" + rawClientId, encryptedWebViewToken);
            editor.putString("PREFERENCES_KEY_REFRESH_TOKEN_" + rawClientId, encryptedRefreshToken);
            editor.putLong("PREFERENCES_KEY_REFRESH_EXPIRES_" + rawClientId, bean.getRefresh_expires_at());
            editor.putLong("PREFERENCES_KEY_EXPIRES_" + rawClientId, bean.getExpires_at());
            editor.putLong("PREFERENCES_KEY_REFRESH_TIME_" + rawClientId, bean.getRefresh_time());
            // The suggested-info, user and uid keys have no client suffix, so a single value is
            // shared by every client id.
            editor.putString("PREFERENCES_KEY_SUGGEST_INFO", bean.getSuggested_info_ex());
            editor.putString("PREFERENCES_KEY_USER", bean.getUser_ex());
            editor.putString("PREFERENCES_KEY_UID", bean.getId_ex());

            // The SSO record gets encrypted values, while the cookie below receives the raw access
            // and webview tokens.
            final AccountSSOBean ssoBean = new AccountSSOBean();
            ssoBean.setAccess_token(encryptedAccessToken);
            ssoBean.setClient_id(encryptedClientId);
            WebH5Storage.cacheSsoAccount(ssoBean);

            AccountCookieManager.getInstance().writeCookie(
                    rawAccessToken, bean.getExpires_at(), webviewToken);

            // Module tokens are encrypted directly, without the plain-to-encrypted map; an empty
            // token is stored as empty.
            for (int i = 0; i < clientBeans.size(); i++) {
                AccountModuleClientBean subBean = clientBeans.get(i);
                String clientId = subBean.getClient_id();

                editor.putString("PREFERENCES_KEY_TOKEN_" + clientId, encryptToken(subBean.getAccess_token(), true));
                editor.putString("PREFERENCES_KEY_REFRESH_TOKEN_" + clientId, encryptToken(subBean.getRefresh_token(), true));
                editor.putLong("PREFERENCES_KEY_REFRESH_EXPIRES_" + clientId, subBean.getRefresh_expires_at());
                editor.putLong("PREFERENCES_KEY_EXPIRES_" + clientId, subBean.getExpires_at());
                editor.putLong("PREFERENCES_KEY_REFRESH_TIME_" + clientId, subBean.getRefresh_time());

                // After return, the caller's bean describes currentClientId's module client. The
                // stored main entry and the cookie keep the original values because they were
                // written above, before this copy.
                if (clientId.equals(currentClientId)) {
                    bean.setAccess_token(subBean.getAccess_token());
                    bean.setRefresh_token(subBean.getRefresh_token());
                    bean.setExpires_at(subBean.getExpires_at());
                    bean.setRefresh_expires_at(subBean.getRefresh_expires_at());
                    bean.setRefresh_time(subBean.getRefresh_time());
                }
            }
        } else {
            // Single-client branch. A null currentClientId produces keys ending in the text "null"
            // through string concatenation.
            editor.putString("PREFERENCES_KEY_TOKEN_" + currentClientId, encryptedAccessToken);
            editor.putString("PREFERENCES_KEY_REFRESH_TOKEN_" + currentClientId, encryptedRefreshToken);
            editor.putLong("PREFERENCES_KEY_REFRESH_EXPIRES_" + currentClientId, bean.getRefresh_expires_at());
            editor.putLong("PREFERENCES_KEY_EXPIRES_" + currentClientId, bean.getExpires_at());
            editor.putLong("PREFERENCES_KEY_REFRESH_TIME_" + currentClientId, bean.getRefresh_time());

            // User fields are overwritten only when the client being saved is the facade's login
            // client, so a save for another client keeps the stored profile.
            if (currentClientId != null && currentClientId.equals(AccountSdkFacade.getLoginClientId())) {
                editor.putString("PREFERENCES_KEY_SUGGEST_INFO", bean.getSuggested_info_ex());
                editor.putString("PREFERENCES_KEY_USER", bean.getUser_ex());
                editor.putString("PREFERENCES_KEY_UID", bean.getId_ex());
            }
            final AccountSSOBean ssoBean = new AccountSSOBean();
            ssoBean.setAccess_token(encryptedAccessToken);
            // If the client id encrypted to an empty value above, the login client id is read and
            // encrypted again for the SSO record.
            if (!TextUtils.isEmpty(encryptedClientId)) {
                ssoBean.setClient_id(encryptedClientId);
            } else {
                ssoBean.setClient_id(encryptToken(AccountSdkFacade.getLoginClientId(), true));
            }
            WebH5Storage.cacheSsoAccount(ssoBean);
            // In this branch the bean was not modified, so its getters return the input values.
            AccountCookieManager.getInstance().writeCookie(
                    bean.getAccess_token(), bean.getExpires_at(), bean.getWebview_token());
        }
        editor.apply();
        // Set after apply(); SharedPreferences applies the edits to its in-memory state at once,
        // so loads right after this see them.
        currentUid = currentClientId;
    }

    /**
     * Stored as given, unencrypted, under a fixed key not tied to any client id; clearAccountData
     * erases it.
     */
    public static void saveTempAccessToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFERENCES_KEY_TEMP_ACCESSTOKEN", token);
        editor.apply();
    }

    /**
     * Stored unencrypted under a fixed key; getUnloginToken reads it back.
     */
    public static void saveUnloginToken(Context context, String token) {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PREFERENCES_KEY_UNLOGIN_TOKEN", token);
        editor.apply();
    }

    /**
     * Refills the shared cached bean from preferences for uid and returns that same instance, so
     * all callers share one object that later loads overwrite. Missing keys give empty tokens and
     * strings, zero expiry times and a refresh time of 86400. A null uid reads keys ending in
     * "null".
     */
    public static AccountSdkLoginConnectBean loadConnectBean(String uid) {
        final ReentrantLock lock = connectBeanLock;
        lock.lock();
        try {
            // Either way, currentUid equals uid afterwards.
            if (uid == null || !uid.equals(currentUid)) {
                currentUid = uid;
            }

            // The lock is already held here; reentrancy lets getOrCreateConnectBean take it again
            // without blocking.
            final AccountSdkLoginConnectBean bean = getOrCreateConnectBean();
            SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);

            fillTokensFromPreferences(preferences, uid, bean);
            bean.setRefresh_expires_at(preferences.getLong("PREFERENCES_KEY_REFRESH_EXPIRES_" + uid, 0));
            bean.setExpires_at(preferences.getLong("PREFERENCES_KEY_EXPIRES_" + uid, 0));
            // Defaults to 24 * 60 * 60 = 86400 when no refresh time was saved for uid.
            bean.setRefresh_time(preferences.getLong("PREFERENCES_KEY_REFRESH_TIME_" + uid, 24 * 60 * 60));
            final String suggestedInfoEx = preferences.getString("PREFERENCES_KEY_SUGGEST_INFO", "");
            bean.setSuggested_info_ex(suggestedInfoEx);
            String userEx = preferences.getString("PREFERENCES_KEY_USER", "");
            bean.setUser_ex(userEx);
            String user_id = preferences.getString("PREFERENCES_KEY_UID", "");
            bean.setId_ex(user_id);
            String openAccessToken = preferences.getString("OPEN_ACCESS_TOKEN" + uid, "");
            bean.setOpen_access_token(openAccessToken);
            return bean;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Falls back to the device id when no token is stored, without persisting it. Only when the
     * result is still empty does it create a 32-character random id and store it, so later calls
     * return that same id.
     */
    public static String getUnloginToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        String unLoginToken = preferences.getString("PREFERENCES_KEY_UNLOGIN_TOKEN", DeviceIdProvider.getDeviceId());
        if (TextUtils.isEmpty(unLoginToken)) {
            unLoginToken = createRandomId();
            AccountTokenStore.saveUnloginToken(context, unLoginToken);
        }
        return unLoginToken;
    }

    /**
     * Writes one bean's tokens and times under uid, with no module-client handling and no profile
     * fields, then refreshes the SSO record and cookies. Unlike saveLoginConnect, it leaves
     * currentUid unchanged.
     */
    public static void saveConnectBeanForUid(@NonNull AccountSdkLoginConnectBean bean, String uid) {
        clearConnectBeanCache();
        SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // An empty access token stays empty; the SSO record below reuses this same encrypted
        // value.
        String encryptedToken = encryptToken(bean.getAccess_token(), true);
        editor.putString("PREFERENCES_KEY_TOKEN_" + uid, encryptedToken);

        String openAccessTokenKey = "OPEN_ACCESS_TOKEN" + uid;
        editor.putString(openAccessTokenKey, bean.getOpen_access_token());

        editor.putString("PREFERENCES_KEY_REFRESH_TOKEN_" + uid, encryptToken(bean.getRefresh_token(), true));
        editor.putLong("PREFERENCES_KEY_REFRESH_EXPIRES_" + uid, bean.getRefresh_expires_at());
        editor.putLong("PREFERENCES_KEY_EXPIRES_" + uid, bean.getExpires_at());
        editor.putLong("PREFERENCES_KEY_REFRESH_TIME_" + uid, bean.getRefresh_time());
        editor.apply();
        final AccountSSOBean ssoBean = new AccountSSOBean();
        ssoBean.setAccess_token(encryptedToken);
        ssoBean.setClient_id(encryptToken(AccountSdkFacade.getLoginClientId(), true));
        WebH5Storage.cacheSsoAccount(ssoBean);
        AccountCookieManager.getInstance().writeCookie(
                bean.getAccess_token(), bean.getExpires_at(), bean.getWebview_token());
    }

    /**
     * Nulling the cache makes the next getOrCreateConnectBean build a fresh bean.
     */
    static void clearConnectBeanCache() {
        setConnectBeanCache(null);
    }

    /**
     * Decrypts the stored access and refresh tokens for uid, checking decryptedTokenCache first.
     * An absent or empty stored value gives an empty token and nothing is cached.
     */
    private static void fillTokensFromPreferences(SharedPreferences preferences,
                                                  String uid,
                                                  AccountSdkLoginConnectBean bean) {
        String encryptedAccessToken = preferences.getString("PREFERENCES_KEY_TOKEN_" + uid, "");
        String encryptedRefreshToken = preferences.getString("PREFERENCES_KEY_REFRESH_TOKEN_" + uid, "");
        String decryptedAccessToken = TextUtils.isEmpty(encryptedAccessToken)
                ? null
                : decryptedTokenCache.get(encryptedAccessToken);
        // Turning null into an empty string lets the single isEmpty check below handle both a
        // cache miss and an empty stored value; a cache hit is used only when non-empty.
        if (decryptedAccessToken == null) {
            decryptedAccessToken = "";
        }
        if (TextUtils.isEmpty(decryptedAccessToken)) {
            decryptedAccessToken = encryptToken(encryptedAccessToken, false);
            if (!TextUtils.isEmpty(encryptedAccessToken) && !TextUtils.isEmpty(decryptedAccessToken)) {
                decryptedTokenCache.put(encryptedAccessToken, decryptedAccessToken);
            }
        }

        String decryptedRefreshToken = TextUtils.isEmpty(encryptedRefreshToken)
                ? null
                : decryptedTokenCache.get(encryptedRefreshToken);
        if (decryptedRefreshToken == null) {
            decryptedRefreshToken = "";
        }
        if (TextUtils.isEmpty(decryptedRefreshToken)) {
            decryptedRefreshToken = encryptToken(encryptedRefreshToken, false);
            if (!TextUtils.isEmpty(encryptedRefreshToken) && !TextUtils.isEmpty(decryptedRefreshToken)) {
                decryptedTokenCache.put(encryptedRefreshToken, decryptedRefreshToken);
            }
        }

        bean.setAccess_token(decryptedAccessToken);
        bean.setRefresh_token(decryptedRefreshToken);
    }

    /**
     * Replaces the bean inside the lock so it cannot interleave with getOrCreateConnectBean's
     * check-then-create.
     */
    private static void setConnectBeanCache(@Nullable AccountSdkLoginConnectBean bean) {
        final ReentrantLock lock = connectBeanLock;
        lock.lock();
        try {
            cachedConnectBean = bean;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Merges user data into the stored user JSON for the login client. With no stored JSON, the
     * whole serialised user is saved. Otherwise only the seven phone and associated-account keys
     * are overwritten and all other keys are kept. A null bean or user does nothing.
     */
    static void saveUserInfo(AccountSdkLoginSuccessBean bean) {
        if (bean == null) {
            return;
        }
        AccountSdkLoginSuccessBean.UserBean userBean = bean.getUser();
        if (userBean == null) {
            return;
        }
        String userBeanJsonStr = JsonUtils.toJson(userBean);
        // Loading first refills the shared bean, so getUser_ex reflects what is stored right now.
        final AccountSdkLoginConnectBean connectBean = loadConnectBean(AccountSdkFacade.getLoginClientId());
        final String userInfoStr = connectBean.getUser_ex();
        // This branch updates both the shared bean and preferences; the merge branch changes only
        // preferences until the next load.
        if (TextUtils.isEmpty(userInfoStr)) {
            connectBean.setUser_ex(userBeanJsonStr);
            SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREFERENCES_KEY_USER", userBeanJsonStr);
            editor.apply();
        } else {
            try {
                JSONObject user = new JSONObject(userInfoStr);
                // Null phone values are stored as empty strings, because JSONObject.put with a
                // null value removes the key instead of storing it.
                user.put("phone", userBean.getPhone() != null ? userBean.getPhone() : "");
                user.put("phone_cc", userBean.getPhone_cc());
                user.put("has_phone", userBean.getHas_phone());
                user.put("assoc_phone", userBean.getAssoc_phone() != null ? userBean.getAssoc_phone() : "");
                user.put("assoc_phone_cc", userBean.getAssoc_phone_cc());
                user.put("assoc_uid", userBean.getAssoc_uid());
                user.put("has_assoc_phone", userBean.getHas_assoc_phone());

                SharedPreferences preferences = BaseApplication.getApplication().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREFERENCES_KEY_USER", user.toString());
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
