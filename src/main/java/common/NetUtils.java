/*
 * Answers connectivity questions through ConnectivityManager. activeNetwork gives the current
 * network info, or null when the context or service is missing. isNetEnable needs that network
 * connected, and the preload check also needs it unmetered. The ad position id plays no part in
 * the answer.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvozo.business.ads.core.GlobalAdConfig;

/** Network checks of the ad SDK. */
public final class NetUtils {
    private NetUtils() {
    }

    public static boolean isNetEnable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Materials are preloaded only over a network that is not metered. */
    public static boolean isNetAvailableForPreload(String adPositionId) {
        // The context comes from the ad SDK's global application, so when it is null, isNetEnable
        // returns false and no preload happens.
        Context context = GlobalAdConfig.getApplication();
        if (!isNetEnable(context)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && !manager.isActiveNetworkMetered();
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
