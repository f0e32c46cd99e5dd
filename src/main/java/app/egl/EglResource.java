package app.egl;

/**
 * An object living in an EGL display (a surface, a context), which must be released on the
 * thread that made it.
 */
public class EglResource {

    /**
     * Frees what the object holds in the display; the subclass knows what that is.
     */
    public void release() {
    }
}
