/*
 * Fixed-size offscreen EGL surface that is created in the constructor and freed through
 * releaseSurface, which also resets the cached size.
 */
package app.egl;

import com.renvozo.library.camera.util.CameraLog;

/**
 * Offscreen surface
 */
public class OffscreenSurface extends BaseEglSurface {
    public OffscreenSurface(EglDisplay display, int width, int height) {
        super(display);
        createOffscreenSurface(width, height);
    }

    @Override
    public void release() {
        if (CameraLog.isEnabled()) {
            CameraLog.info("BaseEglSurface", "[EGLLifecycle] Surface OffscreenSurface release:" + this);
        }
        releaseSurface();
    }
}
