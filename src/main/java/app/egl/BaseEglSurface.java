package app.egl;

import android.annotation.TargetApi;
import android.opengl.EGL14;

import com.renvozo.library.camera.util.CameraLog;

/**
 * Base class for surfaces can be created by {@link EglDisplay}.
 *
 */
@TargetApi(17)
public class BaseEglSurface extends EglResource {
    protected EglDisplay display;
    private EglSurface surface;
    /**
     * -1 means unknown, and the size is then queried from the display. Only offscreen creation
     * fills these in.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    protected BaseEglSurface(EglDisplay display) {
        this.display = display;
    }

    /**
     * Create an offscreen surface.
     *
     * @param width  width of the surface
     * @param height height of the surface
     */
    public void createOffscreenSurface(int width, int height) {
        if (surface != null && surface.isCreated()) {
            throw new IllegalStateException("surface already created");
        }
        // The requested size is cached, so getWidth and getHeight need no display query.
        surface = display.createOffscreenSurface(width, height);
        cachedWidth = width;
        cachedHeight = height;
    }

    /**
     * Create a window surface.
     *
     * @param window the window to create a surface for.
     */
    public void createWindowSurface(Object window) {
        if (surface != null && surface.isCreated()) {
            throw new IllegalStateException("surface already created");
        }
        // A window surface's size is not cached, so every getWidth or getHeight queries the
        // display.
        surface = display.createWindowSurface(window);
    }

    /**
     * @return height of the surface
     */
    public int getHeight() {
        return cachedHeight < 0 ? display.querySurface(surface, EGL14.EGL_HEIGHT) : cachedHeight;
    }

    /**
     * @return width of the surface
     */
    public int getWidth() {
        return cachedWidth < 0 ? display.querySurface(surface, EGL14.EGL_WIDTH) : cachedWidth;
    }

    /**
     * Make this surface current on the display.
     *
     * @return if the operation succeeded.
     */
    public boolean isCurrent() {
        // Returns whether makeCurrent succeeded. It does not merely test the current state.
        return display.makeCurrent(surface);
    }

    /**
     * Release the object, destroy the surface.
     */
    public void releaseSurface() {
        // The display destroys the surface before the handle's own destroy runs.
        display.destroySurface(surface);
        if (surface != null) {
            surface.destroy();
        }
        // Reset so that a surface created next is not reported with the old size.
        cachedWidth = -1;
        cachedHeight = -1;
    }

    /**
     * Swap buffer of the surface
     *
     * @return If swap buffer operation success
     */
    public boolean swapBuffers2() {
        boolean result = display.swapBuffers(surface);
        if (!result && CameraLog.isEnabled()) {
            CameraLog.log("BaseEglSurface", "WARNING: swapBuffers() failed");
        }
        return result;
    }
}
