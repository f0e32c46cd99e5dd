/*
 * Adds a blocking way to run work on the GL thread to the base view, used to capture the tune
 * group's output into a bitmap. It also adds show-mode switches that request a frame so the change
 * appears.
 */
package gl.scrawl;

import android.content.Context;
import android.os.Looper;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.listener.MTGLBaseListener;
import com.renvozo.library.opengl.tune.BaseTuneGroup;

import app.settings2.BeautyConfig;

import java.util.concurrent.Semaphore;

public abstract class BaseTuneView<Tune extends BaseTuneGroup, Listener extends MTGLBaseListener> extends BaseGLView<Tune, Listener> {

    public BaseTuneView(Context context, MTGLSurfaceView surfaceView, BeautyConfig config) {
        super(context, surfaceView, config);
    }

    public BaseTuneView(Context context, MTGLSurfaceView surfaceView, BeautyConfig config, MteDict dict) {
        super(context, surfaceView, config, dict);
    }

    /**
     * Runs the given task on the GL thread and blocks until it has finished.
     */
    protected void runOnGlThread(final Runnable runnable) {
        // With no renderer or surface view the task is dropped and the method returns at once.
        if (renderer == null || surfaceView == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Do not call this method from the UI thread!");
        }

        // The semaphore starts with no permits, so acquire below waits until the queued task has
        // run and released one.
        final Semaphore semaphore = new Semaphore(0);
        renderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                semaphore.release();
            }
        });

        surfaceView.requestRender();
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // On interrupt the wait ends, possibly before the task has run, and the interrupt
            // status is set again so the caller can see it.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void reset() {
        tuneGroup.requestDraw();
    }

    /**
     * 截屏
     */
    public NativeBitmap captureBitmap() {
        // Must be called off the UI thread; if runOnGlThread returns early, the freshly created
        // bitmap comes back without a capture.
        final NativeBitmap bitmap = NativeBitmap.createBitmap();
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                tuneGroup.captureBitmap(bitmap);
            }
        });
        return bitmap;
    }

    /**
     * showOriginal and showRedraw below also request a frame, but this setter leaves rendering to
     * the caller.
     */
    public void setShowMode(BaseTuneGroup.ShowMode mode) {
        tuneGroup.setShowMode(mode);
    }

    /**
     * 显示原图
     */
    public void showOriginal() {
        tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_ORI);
        surfaceView.requestRender();
    }

    /**
     * 显示重绘
     */
    public void showRedraw() {
        tuneGroup.setShowMode(BaseTuneGroup.ShowMode.SHOW_REDRAW);
        surfaceView.requestRender();
    }
}
