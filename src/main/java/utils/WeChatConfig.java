/*
 * Holds a process-wide app id that createWxApi passes to WXAPIFactory. setAppId must run before
 * createWxApi for a different id to take effect.
 */
package utils;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信配置类
 */

public class WeChatConfig {

    public static String appId = "YOUR_WECHAT_APP_ID";

    public static void setAppId(String appId) {
        WeChatConfig.appId = appId;
    }

    public static IWXAPI createWxApi(Context context) {
        return WXAPIFactory.createWXAPI(context, appId);
    }
}
