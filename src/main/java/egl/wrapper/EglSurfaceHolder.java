/*
 * Wraps one EGLSurface as the app's EglSurface type; EGL_NO_SURFACE marks "not created". EglCore14
 * creates these wrappers and unwraps them for every EGL call.
 */
package egl.wrapper;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;

import app.egl.EglSurface;

@TargetApi(17)
public class EglSurfaceHolder extends EglSurface {
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglSurfaceHolder() {

    }

    public EglSurfaceHolder(EGLSurface surface) {
        this.surface = surface;
    }

    @Override
    public boolean isCreated() {
        return surface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void destroy() {
        // Only clears the reference and does not destroy the EGL surface; pass the wrapper to
        // EglCore14.destroySurface before calling this, because afterwards getSurface returns
        // EGL_NO_SURFACE.
        surface = EGL14.EGL_NO_SURFACE;
    }

    public EGLSurface getSurface() {
        return surface;
    }
}
