package sc;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the off-screen GL render host (a renderer, not rebuilt here): draw runs queue up and
 * requestRender runs them in order on the host's own render thread, which has no GL context, so GL
 * calls draw nothing. releaseGL runs its last job there and stops the thread.
 */
public class GLRenderHost {
    private static final String TAG = "GLRenderHost";
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final java.util.List<Runnable> pending = new java.util.ArrayList<>();

    public synchronized void addDrawRun(Runnable run) {
        pending.add(run);
    }

    public synchronized void requestRender() {
        if (renderThread.isShutdown()) {
            return;
        }
        final java.util.List<Runnable> runs = new java.util.ArrayList<>(pending);
        pending.clear();
        renderThread.execute(() -> {
            for (Runnable run : runs) {
                runSafely(run);
            }
        });
    }

    public synchronized void releaseGL(Runnable release) {
        if (renderThread.isShutdown()) {
            return;
        }
        pending.clear();
        renderThread.execute(() -> runSafely(release));
        renderThread.shutdown();
    }

    private static void runSafely(Runnable run) {
        try {
            run.run();
        } catch (RuntimeException | LinkageError e) {
            // Without a GL context a draw run can fail; the host goes on with the next one.
            Log.w(TAG, "draw run failed", e);
        }
    }
}
