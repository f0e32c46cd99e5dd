/*
 * Reads connection details: the Wi-Fi MAC address, the kind of the active connection and whether
 * Wi-Fi is connected. getNetworkType reports the kind as "WIFI", "2G", "3G", "4G" or "NoNetwork",
 * and passes mobile subtypes to mapNetworkSubtype. Each method first checks the context and the
 * permissions it needs. On any missing piece or exception, each returns the caller's default
 * (false for isWifiConnected), and exceptions are logged only when ApmLog is enabled.
 */
package apm.util;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    /**
     * Needs ACCESS_WIFI_STATE, and gets the Wi-Fi service from the application context. A null
     * context, a missing permission, a null manager or connection info, a null address or an
     * exception each give defaultValue.
     */
    public static String getWifiMacAddress(Context context, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                return defaultValue;
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return defaultValue;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return defaultValue;
            }

            String macAddress = wifiInfo.getMacAddress();

            if (macAddress != null) {
                return macAddress;
            }
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("isMacEnable errors.", e);
            }
        }

        return defaultValue;
    }


    /**
     * 获取当前网络类型。
     *
     * @param context      上下文。
     * @param defaultValue 获取不到时的值。
     * @return 当前网络类型。
     */
    public static String getNetworkType(Context context, String defaultValue) {
        // Needs both ACCESS_NETWORK_STATE and INTERNET. A missing permission or service gives
        // defaultValue.
        if (context == null) {
            return defaultValue;
        }

        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return defaultValue;
            }

            if (!CommonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                return defaultValue;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return defaultValue;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // An absent or disconnected active network gives the fixed "NoNetwork", which is
            // distinct from the caller's default.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return "NoNetwork";
            }

            int type = activeNetwork.getType();
            // Only Wi-Fi and mobile are classified. Any other connection type returns
            // defaultValue.
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_MOBILE: {
                    int subType = activeNetwork.getSubtype();
                    // For example, a mobile network with subtype LTE gives "4G".
                    return mapNetworkSubtype(subType, defaultValue);
                }
                default: {
                    return defaultValue;
                }
            }
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("getNetworkType errors.", e);
            }
        }

        return defaultValue;
    }

    /**
     * 判断当前WIFI是否已连接。
     *
     * @param context 上下文。
     * @return 当前WIFI是否已连接。
     */
    public static boolean isWifiConnected(Context context) {
        // Uses the same two permission checks as getNetworkType. A missing context, permission or
        // service, or any exception, gives false.
        if (context == null) {
            return false;
        }

        try {
            if (!CommonUtil.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                return false;
            }

            if (!CommonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                return false;
            }

            ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (systemService == null) {
                return false;
            }

            // Asks about the Wi-Fi network by type, not about the active network.
            NetworkInfo networkInfo = systemService.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            if (ApmLog.isEnabled()) {
                ApmLog.error("isWifiEnable errors.", e);
            }
        }

        return false;
    }

    /**
     * Groups telephony subtypes into "2G", "3G" and "4G". Any subtype not listed, including an
     * unknown one, returns defaultValue. For example, HSPAP gives "3G".
     */
    private static String mapNetworkSubtype(int subType, String defaultValue) {
        switch (subType) {
            /**
             * 2G
             */
            case TelephonyManager.NETWORK_TYPE_GPRS: //2.5G：GPRS网络
            case TelephonyManager.NETWORK_TYPE_EDGE: //2.75G：EDGE, 增强型GPRS
            case TelephonyManager.NETWORK_TYPE_CDMA: // CDMA（IS95）
            case TelephonyManager.NETWORK_TYPE_1xRTT: //CDMA的升级版, 被称为2.5G网络
            case TelephonyManager.NETWORK_TYPE_IDEN: //集群移动电话系统
                return "2G";

                /**
                 * 3G
                 */
            case TelephonyManager.NETWORK_TYPE_UMTS: //3G：UMTS
            case TelephonyManager.NETWORK_TYPE_HSDPA: //3G：HSDPA
            case TelephonyManager.NETWORK_TYPE_HSPA: //3G：HSPA
            case TelephonyManager.NETWORK_TYPE_HSUPA: //3G：HSUPA
            case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G, 3.5G, 广泛采用的一种3G数据通信标准
            case TelephonyManager.NETWORK_TYPE_EVDO_A: //3.5G：EVDO高速数据传输
            case TelephonyManager.NETWORK_TYPE_EVDO_B: //EVDO的升级版, 3G到4G的过渡版本,但是b版本可以一个信道提供更宽的带宽，支持多路用户
            case TelephonyManager.NETWORK_TYPE_EHRPD: //3G到4G的一个过渡，演进的高速率分组数据（HRPD）
            case TelephonyManager.NETWORK_TYPE_HSPAP: //HSPAP,3G到4G的一个过渡
                return "3G";

                /**
                 * 4G
                 */
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";

            default:
                return defaultValue;
        }
    }
}
