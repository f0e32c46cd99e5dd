package tencent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The QQ sign-in token that the QQ platform keeps after an authorisation: the access token and
 * its lifetime in seconds, in the preferences file "com_tencent_sdk_android".
 */
public class TencentAuthStore {
    private static final String PREFS = "com_tencent_sdk_android";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    public static long getExpiresIn(Context context) {
        return prefs(context).getLong("expires_in", 0);
    }
}
