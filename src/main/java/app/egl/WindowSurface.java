/*
 * EGL surface bound to a window object; when it is released it can also release the Android
 * Surface it was built on.
 */
package app.egl;

import android.view.Surface;

import com.renvozo.library.camera.util.CameraLog;

public class WindowSurface extends BaseEglSurface {

    private Surface window;
    private boolean releaseWindowOnRelease;

    public WindowSurface(EglDisplay display, Object window, boolean releaseWindow) {
        super(display);
        createWindowSurface(window);
        // Only an android Surface is kept, because only it can be released here; other window
        // types stay with the caller.
        if (window instanceof Surface) {
            this.window = (Surface) window;
        }
        this.releaseWindowOnRelease = releaseWindow;
    }

    @Override
    public void release() {
        if (CameraLog.isEnabled()) {
            CameraLog.info("BaseEglSurface", "[EGLLifecycle] Surface WindowSurface release:" + this);
        }
        releaseSurface();
        if (window != null) {
            // Releases the Surface only if the constructor asked for it; the reference is dropped
            // either way, so a second release does not release it again.
            if (releaseWindowOnRelease) {
                window.release();
            }
            window = null;
        }
    }
}
