/*
 * Holds one EGL14 context behind the RenderContext type, so that EglCore14 can hand it out and
 * take it back; EGL_NO_CONTEXT marks empty, both at start and after reset.
 */
package egl.wrapper;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;

import renderframe.RenderContext;

@TargetApi(17)
public class EglContextHolder extends RenderContext {
    private EGLContext context = EGL14.EGL_NO_CONTEXT;

    public boolean isNoContext() {
        return context == EGL14.EGL_NO_CONTEXT;
    }

    public EGLContext getContext() {
        return context;
    }

    public void setContext(EGLContext context) {
        this.context = context;
    }

    public void reset() {
        context = EGL14.EGL_NO_CONTEXT;
    }
}
