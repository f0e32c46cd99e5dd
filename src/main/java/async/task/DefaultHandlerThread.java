/*
 * Lazily creates one shared, already started handler thread through double-checked locking on a
 * volatile field. Quitting it by either method clears the shared reference, so the next getDefault
 * call builds and starts a fresh thread.
 */
package async.task;

import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.RequiresApi;

public class DefaultHandlerThread extends HandlerThread {
    protected DefaultHandlerThread() {
        super("DEFAULT_HANDLER_THREAD");
    }

    private static volatile HandlerThread instance;

    public static HandlerThread getDefault() {
        if (instance == null) {
            synchronized (DefaultHandlerThread.class) {
                if (instance == null) {
                    instance = new DefaultHandlerThread();
                    instance.start();
                }
            }
        }
        return instance;
    }

    @Override
    public Looper getLooper() {
        return super.getLooper();
    }

    @Override
    public boolean quit() {
        boolean quit = super.quit();
        // Clearing the reference after quitting lets getDefault replace the stopped thread instead
        // of handing it out again.
        instance = null;
        return quit;
    }

    @Override
    @RequiresApi(18)
    public boolean quitSafely() {
        boolean quit = super.quitSafely();
        instance = null;
        return quit;
    }
}
