/*
 * Abstract contract for a named image step, with readiness, per-frame processing, result delivery
 * to an EGL display, and release.
 */
package app.task;

import app.egl.EglDisplay;
import app.lifecycle.ImageSource;
import renderframe.RenderContext;

public abstract class ImageTask {
    public abstract String getName();

    public abstract boolean isReady();

    public abstract boolean process(ImageSource source, RenderContext renderContext, int frameId);

    public abstract void onResult(EglDisplay display);

    public abstract void release();
}
