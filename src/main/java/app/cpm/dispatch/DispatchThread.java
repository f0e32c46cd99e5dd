/*
 * Holds one background looper thread, created and started on first access to InstanceHolder, so
 * every getInstance call returns that same running thread.
 */
package app.cpm.dispatch;

import android.os.HandlerThread;

public final class DispatchThread extends HandlerThread {

    public DispatchThread(String name) {
        super(name);
    }

    public static DispatchThread getInstance() {
        return InstanceHolder.instance;
    }

    public static class InstanceHolder {
        static DispatchThread instance = new DispatchThread("cpm-dispatcher-thread");

        static {
            instance.start();
        }
    }

}
