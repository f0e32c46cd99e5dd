/*
 * Persists a social login session in one shared preferences file. It stores the OAuth access and
 * refresh tokens with their expiry and uid, the user's profile JSON with the time it was saved,
 * and a user name. The save methods write the values, loadAccessToken, the read methods and
 * loadUserInfo read them back, and isUserInfoExpired compares the saved time with a caller's
 * limit. All writes use commit, so each finishes on disk before returning.
 */
package weibo.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.renvozo.libmtsns.framwork.util.SNSLog;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONObject;

import app.prefs.PreferenceUtils;
import account.UserInfo;

public class WeiboAuthStore {

    public static void clearUserSession(Context context) {
        if (context == null) return;

        // Clears every key in the file at once, so tokens, uid, profile JSON, its timestamp and
        // the user name are all removed.
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    public static UserInfo loadUserInfo(Context context) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        // A missing entry gives null, which parseUserInfo turns into a null result.
        String userInfoJson = pref.getString("user_info", null);
        return parseUserInfo(userInfoJson);
    }

    public static UserInfo parseUserInfo(String userInfoJson) {
        // Null or empty input and any parse failure both return null, so callers cannot tell them
        // apart.
        if (TextUtils.isEmpty(userInfoJson)) return null;
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject jsonObject = new JSONObject(userInfoJson);
            userInfo.name = jsonObject.optString("screen_name");
            String gender = jsonObject.optString("gender");
            // Any gender other than "m", including a missing field read as "", maps to "2".
            userInfo.gender = gender.equals("m") ? "1" : "2";
            userInfo.userAvatar = jsonObject.optString("profile_image_url");
            userInfo.rawProfileUrl = jsonObject.optString("profile_url");
            userInfo.rawJson = userInfoJson;
            // -1 marks an absent or non-numeric field and is stored as an empty string; province
            // 11 becomes "11".
            int province = jsonObject.optInt("province", -1);
            userInfo.provinceId = province == -1 ? "" : ("" + province);
            int city = jsonObject.optInt("city", -1);
            userInfo.cityId = city == -1 ? "" : "" + city;
            SNSLog.debug("weibo province:" + userInfo.provinceId + " city:" + userInfo.cityId);
        } catch (Exception e) {
            SNSLog.error(e.toString());
            // On any exception the partly filled object is discarded.
            userInfo = null;
        }
        return userInfo;
    }

    public static boolean isUserInfoExpired(Context context, long expireSeconds) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        // With no saved time the value is 0, so the age becomes the whole epoch time and the info
        // counts as expired for any realistic limit.
        long lastUpdateTime = pref.getLong("USERINFO_UPDATE_TIME", 0);
        long delt = System.currentTimeMillis() - lastUpdateTime;

        // the stored time lies in the future (clock changed): reset it and treat as expired
        if (delt < 0) {
            pref.edit().putLong("USERINFO_UPDATE_TIME", System.currentTimeMillis()).commit();
            return true;
        }

        // The limit is in seconds and the age in milliseconds. With a limit of 3600, the info
        // expires once more than 3,600,000 ms have passed; an age of exactly that is not expired.
        return delt > expireSeconds * 1000;
    }

    public static boolean isLoggedIn(Context context) {
        if (context == null) return false;

        // loadAccessToken returns non-null for a non-null context, so the token object built from
        // the stored token and expiry decides the result.
        return loadAccessToken(context).isSessionValid();
    }

    public static Oauth2AccessToken loadAccessToken(Context context) {
        if (context == null) return null;
        Oauth2AccessToken oauthToken = new Oauth2AccessToken();
        // Reads the same file name as the other methods, but straight from the context rather than
        // through PreferenceUtils.
        SharedPreferences pref = context.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE);
        // Missing values default to "" and 0 rather than null.
        oauthToken.setToken(pref.getString("access_token", ""));
        oauthToken.setRefreshToken(pref.getString("refresh_token", ""));
        oauthToken.setExpiresTime(pref.getLong("expires_in", 0));
        return oauthToken;
    }

    public static String readRefreshToken(Context context) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        String refreshToken = pref.getString("refresh_token", "");
        // Logs only whether a token exists and masks its value.
        SNSLog.debug("refreshToken: pref:" + (TextUtils.isEmpty(refreshToken) ? "" : "***"));
        return pref.getString("refresh_token", "");
    }

    public static String readAccessToken(Context context) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        String accessToken = pref.getString("access_token", "");
        SNSLog.debug("readToken: pref:" + (TextUtils.isEmpty(accessToken) ? "" : "***"));
        return pref.getString("access_token", "");
    }

    public static String readUid(Context context) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        return pref.getString("uid", "");
    }

    public static boolean saveUserInfo(Context context, String userInfo) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        Editor editor = pref.edit();
        editor.putString("user_info", userInfo);
        // isUserInfoExpired measures against the time stamped here; the method returns commit's
        // success flag.
        editor.putLong("USERINFO_UPDATE_TIME", System.currentTimeMillis());
        return editor.commit();
    }

    public static void saveUserName(Context context, String userInfo) {
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        Editor editor = pref.edit();
        editor.putString("userName", userInfo);
        editor.commit();
    }

    public static void saveAccessToken(Context context, Oauth2AccessToken token, String uid) {
        // A null context or token writes nothing; the uid is stored as given.
        if (context == null || token == null) {
            return;
        }
        SharedPreferences pref = PreferenceUtils.getSharedPreferences(context, "com_weibo_sdk_android", 0);
        Editor editor = pref.edit();
        editor.putString("uid", uid);
        editor.putString("access_token", token.getToken());
        editor.putString("refresh_token", token.getRefreshToken());
        editor.putLong("expires_in", token.getExpiresTime());
        editor.commit();
    }

}
