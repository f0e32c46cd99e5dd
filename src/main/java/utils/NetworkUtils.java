/*
 * Reads connectivity state through ConnectivityManager and tells the user when no network is
 * available. Most checks go through activeInfo, which turns a null context, a missing service or
 * an exception into null, so they report disconnected instead of throwing. The many same-meaning
 * names only forward to isNetworkAvailable, isWifi or handleNoNetwork. isRestricted, getDns and
 * getWifiIpAddress query the system services directly.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.renvozo.framework.R;

import java.net.InetAddress;

/**
 * 网络连接工具类
 */
public class NetworkUtils {
    /** When set, analytics payloads are sent without the native encryption. */
    public static boolean skipEncryption = false;
    /**
     * Overwritten by each getNetworkType call with the active network it found.
     */
    private static NetworkInfo networkInfo;
    private static ConnectivityManager connectivityManager;

    /**
     * 判断网络的连接状态
     *
     * @param context Context
     * @return 网络类型
     */
    public static String getNetworkType(Context context) {
        String netType = "";
        try {
            // 获取ConnectivityManager对象对应的NetworkInfo对象
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                // No active network, or one not yet connected, returns the empty string, the same
                // value an exception produces.
                return netType;
            }
            // The type name is checked first, so any type name containing wifi gives wifi whatever
            // the extra info holds.
            if (networkInfo.getTypeName().toLowerCase().contains("wifi")) {
                netType = "wifi";
            } else {
                if (networkInfo.getExtraInfo() != null) {
                    // Other types match their lower-cased extra info against 3g, net and wap in
                    // that order, so internet gives net and 3gnet gives 3g. A value that matches
                    // none is returned lower-cased as it is, and missing extra info gives other.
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

    /** Network state codes of {@link #getNetworkState}. */
    public static final int STATE_NONE = -1;
    public static final int STATE_MOBILE = 0;
    public static final int STATE_WIFI = 1;

    /**
     * Central lookup that returns null instead of throwing, so callers need only a null check.
     */
    private static NetworkInfo activeInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        // This and the aliases below, up to isOffline, all defer to isNetworkAvailable; isOffline
        // negates it.
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetEnable(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean canNetworking(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOffline(Context context) {
        return !isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeInfo(context);
        // Requires a connected network as well as TYPE_WIFI, so a Wi-Fi network that is still
        // connecting reads false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiConnected(Context context) {
        // The next two methods are aliases of isWifi.
        return isWifi(context);
    }

    public static boolean isWifiAvailable(Context context) {
        return isWifi(context);
    }

    /** Whether the connection is metered (mobile data), so that heavy traffic is held back. */
    public static boolean isRestricted(Context context) {
        // Offline returns false, so false means either no network or an unmetered one.
        if (!isNetworkAvailable(context)) {
            return false;
        }
        // A null context never gets here, because isNetworkAvailable already returned false for
        // it.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.isActiveNetworkMetered();
    }

    /** {@link #STATE_NONE}, {@link #STATE_MOBILE} or {@link #STATE_WIFI}. */
    public static int getNetworkState(Context context) {
        if (!isNetworkAvailable(context)) {
            return STATE_NONE;
        }
        // Any connected network that is not Wi-Fi counts as STATE_MOBILE.
        return isWifi(context) ? STATE_WIFI : STATE_MOBILE;
    }

    /** The DNS servers of the active network, comma separated, or null when none is known. */
    public static String getDns(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception on this path, such as from a null context, is caught below and gives
            // null.
            LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
            if (properties == null || properties.getDnsServers().isEmpty()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            // Joins the addresses in the order the link lists them, with commas and no spaces: two
            // servers give a,b.
            for (InetAddress address : properties.getDnsServers()) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(address.getHostAddress());
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The Wi-Fi IPv4 address in dotted form, or fallback when Wi-Fi is not connected. */
    public static String getWifiIpAddress(Context context, String fallback) {
        try {
            if (!isWifi(context)) {
                return fallback;
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifi.getConnectionInfo().getIpAddress();
            // A Wi-Fi connection that has no address yet reports 0, which returns fallback.
            if (ip == 0) {
                return fallback;
            }
            // The int holds the first octet in its low byte, so it is unpacked from low to high:
            // 0x0101A8C0 gives 192.168.1.1. The mask after >> 24 removes the sign extension when
            // the top byte is 128 or more.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Tells the user that the network is unavailable: on an activity, a dialog that offers the
     * system's network settings; elsewhere a toast. state is the code that the caller read with
     * {@link #getNetworkState} (or -2 for a failed request).
     */
    public static void handleNoNetwork(Context context, int state) {
        if (context == null) {
            return;
        }
        // A finishing activity gets the toast instead of the dialog, as every non-activity context
        // does.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            final Activity activity = (Activity) context;
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.feedback_error_network)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // A failure to open the settings screen is swallowed.
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        } catch (Exception ignored) {
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.feedback_error_network, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openNetworkSettings(Context context, int state) {
        // This and the six methods after it forward unchanged to handleNoNetwork.
        handleNoNetwork(context, state);
    }

    public static void handleNetworkUnavailable(Context context, int state) {
        handleNoNetwork(context, state);
    }

    public static void restoreNetworkType(Context context, int state) {
        handleNoNetwork(context, state);
    }

    public static void showNetworkErrorTip(Context context, int state) {
        handleNoNetwork(context, state);
    }

    public static void showErrorTip(Context context, int state) {
        handleNoNetwork(context, state);
    }

    public static void showNetworkError(Context context, int state) {
        handleNoNetwork(context, state);
    }

    public static void showNoNetworkTip(Context context, int state) {
        handleNoNetwork(context, state);
    }
}
