package weixin;

import android.content.Context;

/**
 * The WeChat sign-in token that the WeChat platform keeps after an authorisation, in the
 * preferences file "com_weixin_sdk_android" (as TencentAuthStore does for QQ).
 */
public class WeixinAuthStore {
    private static final String PREFS = "com_weixin_sdk_android";

    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("access_token", null);
    }
}
