/*
 * Builds the account API's requests: fixed endpoint paths, a fresh map of common client
 * parameters, and an MD5 request signature computed over the URL path, the key-sorted parameters,
 * the time in seconds, the access token and the login client id. signRequest and addCommonParams
 * both go through buildSigMessage and then add the result as "sig" and "sigTime" next to the
 * parameters. buildUrlWithParams reuses addCommonParams and writes everything out as a query
 * string. Many public constants and methods are aliases that forward to one implementation, so a
 * change of behavior belongs in the target, not the alias.
 */
package api;

import android.os.Build;
import android.text.TextUtils;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.webauth.AccountSdkSigMessage;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import account.eventbus.AccountSdkFacade;

/**
 * The account API's paths and the shared making of its requests: the common parameters every
 * call carries, the access token header and the request signature (an MD5 over the path, the
 * sorted parameters, the time and the client id).
 */
public class AccountApi {

    public static final String ACCESS_TOKEN_PATH = "/oauth/access_token.json";
    /**
     * Each alias holds the same string as the constant it is set from, so the six login-path names
     * all resolve to one endpoint and change together with ACCESS_TOKEN_PATH.
     */
    public static final String PATH_ACCESS_TOKEN = ACCESS_TOKEN_PATH;
    public static final String LOGIN_PATH = ACCESS_TOKEN_PATH;
    public static final String PATH_LOGIN = ACCESS_TOKEN_PATH;
    public static final String PHONE_LOGIN_PATH = ACCESS_TOKEN_PATH;
    public static final String loginPath = ACCESS_TOKEN_PATH;
    public static final String SSO_LOGIN_PATH = "/sso/access_token.json";
    public static final String OPEN_ACCESS_TOKEN_PATH = "/open/access_token.json";
    public static final String SMS_CODE_PATH = "/common/login_verify_code.json";
    public static final String SMS_SEND_PATH = SMS_CODE_PATH;
    public static final String VOICE_CODE_PATH = "/common/voice_verify_code.json";
    public static final String PATH_SMS_VERIFY = "/common/verify_code.json";
    public static final String IS_REGISTERED_PATH = "/common/is_registered.json";
    public static final String PATH_IS_REGISTERED = IS_REGISTERED_PATH;
    public static final String PHONE_REGISTER_PATH = "/users/register.json";
    public static final String ACCOUNT_CREATE_PATH = "/users/create.json";
    public static final String EMAIL_SEND_PATH = "/common/email_verify_code.json";
    /**
     * Set from EMAIL_SEND_PATH, so sending and verifying an email code use the same path.
     */
    public static final String PATH_EMAIL_VERIFY = EMAIL_SEND_PATH;
    public static final String PATH_CHECK_PASSWORD = "/common/check_password.json";
    public static final String BIND_PHONE_PATH = "/users/bind_phone.json";
    public static final String PATH_BIND_PHONE = BIND_PHONE_PATH;
    public static final String PATH_REGISTER_BIND_PHONE = "/users/register_bind_phone.json";
    public static final String PATH_ASSOC_PHONE = "/users/assoc_phone.json";
    public static final String PATH_REGISTER_ASSOC_PHONE = "/users/register_assoc_phone.json";
    public static final String PATH_CAPTCHA = "/captcha/show.json";
    public static final String SIGNED_PATH = "/users/signed.json";
    public static final String SIGNED_ALT_PATH = "/users/signed_alt.json";
    public static final String SIGNED_THIRD_PATH = "/users/signed_third.json";
    public static final String authListPath = "/common/auth_list.json";
    public static final String fuzzyTokenPath = "/common/fuzzy_token.json";

    public static HttpClient getHttpClient() {
        return HttpClient.getInstance();
    }

    public static HttpClient getClient() {
        return getHttpClient();
    }

    /** The parameters every account call carries. */
    public static HashMap<String, String> getCommonParams() {
        // A new map on every call, so callers may add or overwrite keys without affecting any
        // other request.
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AccountSdkFacade.getLoginClientId());
        // The locale's toString form, such as "en_US".
        params.put("client_language", Locale.getDefault().toString());
        // The platform API level as text, such as "33".
        params.put("client_os", String.valueOf(Build.VERSION.SDK_INT));
        params.put("client_model", String.valueOf(Build.MODEL));
        params.put("sdk_version", AccountSdkFacade.getSdkVersion());
        return params;
    }

    public static HashMap<String, String> getBaseParams() {
        return getCommonParams();
    }

    public static HashMap<String, String> newParams() {
        return getCommonParams();
    }

    public static HashMap<String, String> createParams() {
        return getCommonParams();
    }

    public static HashMap<String, String> buildCommonParams() {
        return getCommonParams();
    }

    public static HashMap<String, String> commonParams() {
        return getCommonParams();
    }

    public static HashMap<String, String> buildBaseParams(String clientId) {
        // Starts from the common parameters and then replaces the login client id with the given
        // one; every other common key stays.
        HashMap<String, String> params = getCommonParams();
        params.put("client_id", clientId);
        return params;
    }

    /** token, or "" for none. */
    public static String getAccessToken(String token) {
        return token == null ? "" : token;
    }

    private static String md5(String text) {
        try {
            // The 16 digest bytes, each written as two lower-case hex digits, give a 32-character
            // string; %02x prints a negative byte unsigned, so -1 becomes "ff".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields an empty signature instead of an exception reaching the caller.
            return "";
        }
    }

    private static String pathOf(String url) {
        try {
            String path = new URI(url).getPath();
            return path == null ? "" : path;
        } catch (Exception e) {
            return "";
        }
    }

    /** The signature of a call to url with params, made now. */
    public static AccountSdkSigMessage buildSigMessage(String url, String accessToken, Map<String, String> params) {
        // The TreeMap orders keys by natural String order, so {b=2, a=1} signs as "a=1&b=2"
        // whatever order the caller's map iterates in; an entry with a null key or value is left
        // out of the signed text.
        TreeMap<String, String> sorted = new TreeMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    sorted.put(e.getKey(), e.getValue());
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Keys and values go into the signed text raw, not URL-encoded.
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        AccountSdkSigMessage message = new AccountSdkSigMessage();
        message.setPath(pathOf(url));
        message.setParam_str(text.toString());
        // Seconds, not milliseconds: 12345678 ms gives "12345". The same value is sent as sigTime
        // next to sig.
        message.setSigTime(String.valueOf(System.currentTimeMillis() / 1000));
        // The parts are joined with no separators: path, parameter string, time, token (empty when
        // null) and client id follow each other directly.
        message.setSig(md5(message.getPath() + message.getParam_str() + message.getSigTime()
                + (accessToken == null ? "" : accessToken) + AccountSdkFacade.getLoginClientId()));
        return message;
    }

    /**
     * Puts params and their signature on request, as URL parameters when asQuery, else as form
     * fields, and accessToken, when there is one, in the Access-Token header. With withTime the
     * signature time goes along as sigTime.
     */
    public static void signRequest(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        // Copies only the non-null entries. No common parameters are added here, so callers who
        // need them must put them in params first.
        HashMap<String, String> all = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    all.put(e.getKey(), e.getValue());
                }
            }
        }
        // The signature is taken before sig and sigTime are put in, so neither is part of the
        // signed text.
        AccountSdkSigMessage message = buildSigMessage(request.getUrl(), accessToken, all);
        all.put("sig", message.getSig());
        all.put("sigTime", message.getSigTime());
        // HashMap order, so the parameters reach the request in no fixed order; the signature
        // doesn't depend on that, because it was built from a sorted copy.
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (asQuery) {
                request.addUrlParam(e.getKey(), e.getValue());
            } else {
                request.addForm(e.getKey(), e.getValue());
            }
        }
        // A null or empty token adds no header, and in both cases the signature used "" in its
        // place.
        if (!TextUtils.isEmpty(accessToken)) {
            request.addHeader("Access-Token", accessToken);
        }
    }

    /**
     * Forwards to signRequest unchanged, as do the five methods below.
     */
    public static void prepareRequest(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    public static void addCommonParams(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    public static void addSignedParams(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    public static void applyParams(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    public static void attachParams(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    public static void applySignature(HttpRequest2 request, boolean asQuery, String accessToken, Map<String, String> params, boolean withTime) {
        signRequest(request, asQuery, accessToken, params, withTime);
    }

    /** Adds the common parameters and the signature of a call to url into form. */
    public static void addCommonParams(String url, String accessToken, Map<String, String> form, boolean withTime) {
        if (form == null) {
            return;
        }
        // The caller's form entries are put over the common ones, so a client_id already in form
        // wins over the default.
        HashMap<String, String> all = getCommonParams();
        all.putAll(form);
        AccountSdkSigMessage message = buildSigMessage(url, accessToken, all);
        // form is changed in place: it ends up holding the common parameters, its own entries, sig
        // and sigTime.
        form.putAll(all);
        form.put("sig", message.getSig());
        form.put("sigTime", message.getSigTime());
    }

    /** url with the common parameters, params and the signature appended as its query. */
    public static String buildUrlWithParams(String url, String accessToken, Map<String, String> params, boolean withTime) {
        HashMap<String, String> all = new HashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        // Works on a copy, so the caller's params map is left as it was.
        addCommonParams(url, accessToken, all, withTime);
        StringBuilder out = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        // Pairs are appended in key order, each key and value encoded with Uri.encode, while the
        // signature itself was made over the unencoded values.
        for (Map.Entry<String, String> e : new TreeMap<>(all).entrySet()) {
            out.append(sep).append(android.net.Uri.encode(e.getKey())).append('=').append(android.net.Uri.encode(e.getValue()));
            sep = '&';
        }
        return out.toString();
    }
}
