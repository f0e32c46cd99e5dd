/*
 * Minimal handle for a surface made by a display: whether it exists and how to destroy it.
 */
package app.egl;

public abstract class EglSurface {
    public abstract boolean isCreated();

    public abstract void destroy();
}
