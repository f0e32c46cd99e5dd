/*
 * Writes error and debug messages under the tag InBilling, only while debug logging has been
 * turned on.
 */
package billing;

import android.util.Log;

public class BillingLog {

    /**
     * Off by default, so nothing is logged until setDebug(true).
     */
    private static boolean debug = false;

    /**
     * 设置是否启动日志
     */
    public static void setDebug(boolean d) {
        debug = d;
    }

    /**
     * 打印错误日志
     */
    public static void logError(String msg) {
        if (debug) {
            Log.e("InBilling", msg);
        }
    }

    public static void logDebug(String msg) {
        if (debug) {
            Log.d("InBilling", msg);
        }
    }
}
