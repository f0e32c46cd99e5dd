package app.hosting;

import androidx.annotation.NonNull;

import app.egl.EglDisplay;
import engine.ViewListener;

/**
 * Combines identity and dispatch; listener arguments must never be null.
 */
public interface ViewHost extends Identifiable, Dispatcher {

    void release();

    EglDisplay getPrimaryController();

    EglDisplay getSecondaryController();

    String getTag();

    /** The engine's state, such as "GL_CREATED" once its GL context is made. */
    String getState();

    void addListener(@NonNull ViewListener listener);

    void removeListener(@NonNull ViewListener listener);

}
