/*
 * Lazily created process-wide instance that runs posted Runnables one at a time, in order, on its
 * own background HandlerThread.
 */
package upload;

import android.os.Handler;
import android.os.HandlerThread;

public class PuffAsyncHandler {

    private static volatile PuffAsyncHandler instance;
    private final Handler handler;

    public PuffAsyncHandler() {
        HandlerThread ht = new HandlerThread("Puff-thread-async", 5);
        ht.start();
        handler = new Handler(ht.getLooper());
    }

    public static PuffAsyncHandler getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads.
        if (instance == null) {
            synchronized (PuffAsyncHandler.class) {
                if (instance == null) {
                    instance = new PuffAsyncHandler();
                }
            }
        }
        return instance;
    }

    public void post(Runnable task) {
        handler.post(task);
    }
}
