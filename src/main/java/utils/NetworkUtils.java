package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接工具类
 */
public class NetworkUtils {
    private static NetworkInfo networkInfo;
    private static ConnectivityManager connectivityManager;

    /**
     * 判断网络的连接状态
     *
     * @param context Context
     * @return 网络类型
     */
    public static String getNetworkType(Context context) {
        // Returns an empty string when no network is connected or the lookup fails.
        String netType = "";
        try {
            // 获取ConnectivityManager对象对应的NetworkInfo对象
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return netType;
            }
            if (networkInfo.getTypeName().toLowerCase().contains("wifi")) {
                netType = "wifi";
            } else {
                // Non-Wi-Fi types are classified by the lowercased extra info. The checks run in
                // order, so "3gnet" maps to "3g". Unmatched text is returned lowercased, and null
                // extra info gives "other".
                if (networkInfo.getExtraInfo() != null) {
                    netType = networkInfo.getExtraInfo().toLowerCase();
                    if (netType.contains("3g")) {
                        netType = "3g";
                    } else if (netType.contains("net")) {
                        netType = "net";
                    } else if (netType.contains("wap")) {
                        netType = "wap";
                    }
                } else {
                    netType = "other";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }
}
