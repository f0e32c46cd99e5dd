/*
 * Device helpers: dp-to-pixel conversion from display density, and identifier lookups that catch
 * their failures. getUniqueId chains the lookups, trying the phone-state device id, then the Wi-Fi
 * hardware address, then ANDROID_ID, and keeps the first non-empty result. The phone-state lookups
 * leave their empty-string default when READ_PHONE_STATE is not granted.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
 * 设备工具类
 */

public class DeviceUtils2 {

    public static float dpToPxFloat(Context context, float dpValue) {
        // No rounding: at density 2.75, 10dp gives 27.5.
        float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return (dpValue * scale);
    }

    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds non-negative results to the nearest pixel: 10dp at
        // density 2.75 is 27.5 + 0.5 = 28.0, giving 28.
        return (int) (dpValue * scale + 0.5f);
    }

    // 依次尝试IMEI、mac地址、ANDROID_ID
    public static String getUniqueId(Context context) {
        String deviceId = getImei(context);
        // TextUtils.isEmpty treats null and the empty string alike, so either one moves on to the
        // next source.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress3(context);
            if (TextUtils.isEmpty(deviceId)) {
                // This last step has no try block, and its result is returned even when empty.
                deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId;
    }

    /**
     * 获取sim卡序列号
     * 需要权限Manifest.permission.READ_PHONE_STATE
     *
     * @param context 上下文
     * @return SIM卡数据
     */
    public static String getSimSerialNumber2(@NonNull Context context) {
        String simCode = "";
        try {
            // Without the permission, the empty string returns before the telephony service is
            // touched.
            if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                return simCode;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simCode = tm.getSimSerialNumber();
            // Normalises a null serial to the empty string. An exception also leaves the empty
            // default, so this method never returns null.
            if (TextUtils.isEmpty(simCode)) {
                simCode = "";
            }
        } catch (Exception e) {
        }
        return simCode;
    }

    /**
     * 获取设备id
     * 需要权限Manifest.permission.READ_PHONE_STATE
     *
     * @param context 上下文
     * @return 设备ID
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager mTelephonyMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Unlike the SIM serial lookup, a null from the telephony service is returned as
                // it is.
                imei = mTelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * 获取用户身份唯一标识
     * 需要权限Manifest.permission.READ_PHONE_STATE
     *
     * @param context 上下文
     * @return 用户身份唯一标识
     */
    public static String getImsi(Context context) {
        String imsi = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager mTelephonyMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Follows the same pattern as getImei: empty without permission, and null from the
                // service passes through.
                imsi = mTelephonyMgr.getSubscriberId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsi;
    }

    // 获取mac地址，取不到时读取/sys/class/net/wlan0/address
    public static String getMacAddress3(Context context) {
        String mac = "";
        try {
            WifiManager wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            WifiInfo winfo = wifi.getConnectionInfo();
            mac = winfo.getMacAddress();
            // That fixed address is treated as no answer, so the file fallback below runs.
            if ("02:00:00:00:00:00".equals(mac)) {
                mac = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(mac)) {
            try {
                // Only an IOException is caught here. It leaves mac as it was after the first
                // attempt.
                Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(streamReader);
                String line;
                try {
                    // The loop stops after the first line read, trimmed. An empty output leaves
                    // mac unchanged, which may be empty or null.
                    for (; null != (line = input.readLine()); ) {
                        if (line != null) {
                            mac = line.trim();
                            break;
                        }
                    }
                } finally {
                    // The finally block closes the reader and destroys the process even when
                    // reading fails.
                    input.close();
                    process.destroy();
                }
            } catch (IOException e) {
            }
        }
        return mac;
    }
}
