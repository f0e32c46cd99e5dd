/*
 * Answers whether the device has a connected active network by asking ConnectivityManager through
 * the context from ContextUtil. It returns false only when the lookup succeeds and finds no active
 * network, or one that is not connected; every other path returns true.
 */
package net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import util2.ContextUtil;

public class NetworkUtil {

    public static boolean isNetworkConnected() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            // ContextUtil has not been initialized
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A failed lookup counts as connected
        boolean result = true;
        try {
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            result = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception ignore) {
        }
        return result;
    }
}
