/*
 * Gates debug and timing logs under one tag behind a per-instance switch, while error logs are
 * always written. Timing works in pairs: a start method stores the current time and its end method
 * logs the elapsed milliseconds, both only while the switch is on.
 */
package com.renvozo.core.cutoutengine;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "MTCutout";

    private boolean mDoTimeLog = false;
    private long mCurConfigStartTime;
    private long mCurFuncStartTime;

    private static String getExecutingMethodName(int depth) {
        // Reads the method name from stack frame index 4, so the result depends on how many calls
        // lie between the logged method and this one.
        String method_name = Thread.currentThread().getStackTrace()[4].getMethodName();
        return method_name;
    }

    public void d(String msg) {
        if (mDoTimeLog) {
            Log.d(TAG, msg);
        }
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void enableTimeLog(boolean do_log) {
        this.mDoTimeLog = do_log;
    }

    public void logCurConfigEndTime() {
        if (mDoTimeLog) {
            Log.d(TAG, "add config 2 enable cast" + (System.currentTimeMillis() - mCurConfigStartTime) + "ms");
        }
    }

    public void logCurConfigStartTime() {
        if (mDoTimeLog) {
            mCurConfigStartTime = System.currentTimeMillis();
        }
    }

    public void logCurrentFuncEndTime(String func_name) {
        if (mDoTimeLog) {
            long diff = System.currentTimeMillis() - mCurFuncStartTime;
            // A difference of 0 ms is not logged.
            if (diff > 0) {
                Log.d(TAG, func_name + " cast " + diff + " ms");
            }
        }
    }

    public void logCurrentFuncStartTime() {
        if (mDoTimeLog) {
            mCurFuncStartTime = System.currentTimeMillis();
        }
    }

    public void logFuncEnter(){
        if (mDoTimeLog) {
            Log.d(TAG, getExecutingMethodName(4) + " enter.");
        }
    }

    public void logFuncLeave(){
        if (mDoTimeLog) {
            Log.d(TAG, getExecutingMethodName(4) + " leave.");
        }
    }
}
