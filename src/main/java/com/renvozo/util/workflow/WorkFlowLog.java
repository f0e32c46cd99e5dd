/*
 * Static debug-log switch for the workflow package; messages go to logcat under the WorkFlow tag
 * only when enabled.
 */
package com.renvozo.util.workflow;

import android.util.Log;

class WorkFlowLog {

    private static boolean enabled;

    static void log(String msg) {
        if (enabled) {
            Log.d("WorkFlow", msg);
        }
    }

    static void setEnabled(boolean enabled) {
        WorkFlowLog.enabled = enabled;
    }
}
