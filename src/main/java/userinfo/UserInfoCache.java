/*
 * Caches parsed user info, its save time, the access token and the user name in one
 * SharedPreferences file opened through PreferenceUtils with a fixed name and mode. saveUserInfo
 * stores JSON together with the current time. getCachedUserInfo reads that JSON back through
 * parseUserInfo, and isUserInfoExpired compares the stored time with a timeout in seconds.
 * clearCache removes every key in that file.
 */
package userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.libmtsns.framwork.util.SNSLog;

import org.json.JSONObject;

import app.prefs.PreferenceUtils;
import account.UserInfo;

public class UserInfoCache {

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    public static UserInfo getCachedUserInfo(Context context) {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
        		context,
        		"com_facebook_sdk_android",
        		32768);
        String userInfoJson = sharedPreferences.getString("USERINFO",
                null);

        return parseUserInfo(userInfoJson);
    }

    /**
     * Parses profile JSON into a UserInfo. An empty input or any parse failure returns null
     * instead of a partly filled object.
     */
    public static UserInfo parseUserInfo(String userInfoJson) {

        if (TextUtils.isEmpty(userInfoJson)) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        try {
            JSONObject userObject = new JSONObject(userInfoJson);

            // id and name are required: getString throws when either is missing, and the catch
            // turns that into null.
            userInfo.id = userObject.getString("id");
            userInfo.name = userObject.getString("name");

            String genderofString = userObject
                    .optString("gender", null);
            // A missing or empty gender maps to "1", "male" maps to "1", and any other value maps
            // to "2".
            if (TextUtils.isEmpty(genderofString)) {
                userInfo.gender = "1";
            } else {
                userInfo.gender = genderofString.equals("male")
                        ? "1" : "2";
            }

            userInfo.link = userObject.optString("link");

            String locationString = userObject.optString(
                    "location", null);

            // The location may be a nested object or a JSON string. optString turns either into
            // text, which is parsed again here, and its id is required.
            if (!TextUtils.isEmpty(locationString)) {
                JSONObject locationObject = new JSONObject(locationString);

                userInfo.locationId = locationObject
                        .getString("id");

                String locationName = locationObject
                        .getString("name");

                if (!TextUtils.isEmpty(locationName)) {
                    // Splits the name on comma plus space. Example: "Springfield, Ohio" sets city
                    // "Springfield" and state "Ohio"; a name with no comma fills only city.
                    String[] address = locationName.split(", ");
                    if (address != null && address.length > 0) {
                        userInfo.city = address[0];
                        if (address.length > 1) {
                            userInfo.state = address[1];
                        }
                    }
                }
            }

        } catch (Exception e) {
            SNSLog.logError(e.toString());
            return null;
        }
        return userInfo;

    }

    /**
     * timeout is in seconds and is compared with elapsed milliseconds. Example: saved 90,000 ms
     * ago with timeout 60 gives 90,000 > 60,000, so it has expired. With no saved time the stored
     * value is 0, so any recent clock reading counts as expired.
     */
    public static boolean isUserInfoExpired(Context context, long timeout) {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
        		context,
        		"com_facebook_sdk_android",
        		32768);
        long updateTime = sharedPreferences.getLong(
                "USERINFO_UPDATE_TIME", 0l);

        long curTime = System.currentTimeMillis();
        long delta = curTime - updateTime;
        // A save time in the future is reset to now and treated as expired, so the next check
        // measures from the reset.
        if (delta < 0l) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("USERINFO_UPDATE_TIME",
                    System.currentTimeMillis()).commit();
            return true;
        }
        return delta > timeout * 1000l;
    }

    public static String getAccessToken(Context context) {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
        		context,
        		"com_facebook_sdk_android",
        		32768);
        String accessToken = sharedPreferences.getString(
        		"access_token",
                "");
        return accessToken;
    }
    
    public static boolean saveUserInfo(Context context, String userInfoJson) {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
        		context,
        		"com_facebook_sdk_android",
        		32768);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("USERINFO", userInfoJson);
        editor.putLong("USERINFO_UPDATE_TIME",
                System.currentTimeMillis());
        // Saves the JSON and its time in one commit; the result says whether the write succeeded.
        return editor.commit();
    }
    
    public static void saveUserName(Context context, String userName) {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
        		context,
        		"com_facebook_sdk_android",
        		32768);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userName", userName);
        editor.commit();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        
        // A null context or token skips the write entirely, so any token already saved is kept.
        if (context != null && accessToken != null) {
            SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(
            		context, 
            		"com_facebook_sdk_android", 
            		32768);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("access_token", accessToken);
            editor.commit();
        }
    }

    public static void clearCache(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceUtils.getSharedPreferences(
        		context,           
        		"com_facebook_sdk_android", 
        		32768);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the file, including the token and user name, not only the user
        // info.
        editor.clear();
        editor.commit();
    }
}
