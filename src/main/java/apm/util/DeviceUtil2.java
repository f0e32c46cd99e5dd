/*
 * Reads two device values: the telephony device id, which needs READ_PHONE_STATE and falls back to
 * a default, and the default display's pixel size as a string.
 */
package apm.util;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 采集设备相关信息
 */
public class DeviceUtil2 {

    /**
     * want to use imei as device id, but imei maybe not exist.
     */
    public static String getDeviceId3(Context context, String defaultStr) {
        // Every failure returns defaultStr. That covers a missing permission, a null telephony
        // service or any thrown exception, and exceptions are swallowed without logging.
        String deviceId = defaultStr;
        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                return defaultStr;
            }

            TelephonyManager mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = mTelephonyMgr.getDeviceId();

            if (imei != null) {
                deviceId = imei;
            }
        } catch (Exception e) {

        }

        return deviceId;
    }

    /**
     * 获取屏幕的分辨率
     *
     * @param context 上下文
     * @return 屏幕分辨率
     */
    public static String getScreenResolution(Context context) {
        // A null context, a null window service or a null display each give null instead of a
        // size.
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }

        Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return null;
        }

        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        // Height comes first, so a 1080-wide by 1920-high portrait screen gives "1920x1080".
        return metric.heightPixels + "x" + metric.widthPixels;
    }
}
