/*
 * Keeps one lazily started, process-wide HandlerThread named BODY_HANDLER_THREAD. getThread
 * creates it with double-checked locking. The held instance is a plain HandlerThread, so the
 * getLooper and quitSafely overrides forward to it rather than to this object.
 */
package app.face2;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.RequiresApi;

/**
 * HandlerThread 单例模式
 */
public class BodyHandlerThread extends HandlerThread {
    /**
     * volatile so callers that skip the lock still read the latest reference.
     */
    private static volatile HandlerThread sInstance;

    //不允许new
    protected BodyHandlerThread() {
        super(null);
    }

    public static HandlerThread getThread() {
        if (sInstance == null) {
            synchronized (BodyHandlerThread.class) {
                if (sInstance == null) {
                    sInstance = new HandlerThread("BODY_HANDLER_THREAD");
                    sInstance.start();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns true when no thread exists; otherwise returns quit()'s result and drops the
     * reference, so the next getThread starts a fresh thread.
     */
    public static boolean quitThread() {
        boolean isSuccess = true;
        if (sInstance != null) {
            isSuccess = sInstance.quit();
            sInstance = null;
        }
        return isSuccess;
    }

    @Override
    public Looper getLooper() {
        return sInstance.getLooper();
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean quitSafely() {
        boolean success = sInstance.quitSafely();
        sInstance = null;
        return success;
    }
}
