/*
 * Stand-in for the image core's off-screen GL host (an EGL context on its own render thread; the
 * native renderer is not part of this build). It keeps that thread: draw runs queue up and run
 * there, in order, when a render is requested; releaseGL runs its task there last and ends the
 * thread. No EGL context is made, so a draw run's GL calls meet the platform's GL as it stands.
 */
package sc;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GLRenderHost {
    private final Queue<Runnable> drawRuns = new ConcurrentLinkedQueue<>();
    private ExecutorService renderThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLRenderHost");
        thread.setDaemon(true);
        return thread;
    });

    public void addDrawRun(Runnable drawRun) {
        if (drawRun != null) {
            drawRuns.add(drawRun);
        }
    }

    public synchronized void requestRender() {
        if (renderThread != null) {
            renderThread.execute(this::runDrawRuns);
        }
    }

    public synchronized void releaseGL(Runnable onRelease) {
        if (renderThread == null) {
            return;
        }
        renderThread.execute(() -> {
            runDrawRuns();
            if (onRelease != null) {
                onRelease.run();
            }
        });
        renderThread.shutdown();
        renderThread = null;
    }

    private void runDrawRuns() {
        Runnable drawRun;
        while ((drawRun = drawRuns.poll()) != null) {
            drawRun.run();
        }
    }
}
