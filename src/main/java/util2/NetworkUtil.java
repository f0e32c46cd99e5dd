/*
 * Reports network connectivity from the active NetworkInfo, using the context from ContextUtil.
 */
package util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 检查网络是否可用
 */
public final class NetworkUtil {

    public static boolean isNetworkAvailable() {

        Context context = ContextUtil.getContext();
        // When no context can be obtained, the network is reported as available.
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
            // No active network, or one that is not connected, counts as unavailable.
            if (networkinfo == null || !networkinfo.isConnected()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // 获取网络状态出现异常时按网络可用处理
            return true;
        }
    }
}
