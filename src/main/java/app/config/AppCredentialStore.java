/*
 * Stores the app secret and app key in one named SharedPreferences file, each written with a
 * blocking commit so the value is on disk when the call returns.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceUtils;

public class AppCredentialStore
{
    public static void saveAppSecret(Context context,String appSecret){
        SharedPreferences sp = PreferenceUtils.getPrefs(context, "com_tiktok_sdk_android");
        sp.edit().putString("appSecret", appSecret).commit();
    }

    public static void saveAppKey(Context context,String appKey){
        SharedPreferences sp = PreferenceUtils.getPrefs(context, "com_tiktok_sdk_android");
        // The key is lowercase "appkey", unlike "appSecret"; readers must use the exact spelling.
        sp.edit().putString("appkey", appKey).commit();
    }

}
