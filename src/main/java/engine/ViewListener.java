package engine;

import app.egl.EglDisplay;

/**
 * Told around the render engine's prepare and stop: components queue GL work until the engine's
 * display is prepared.
 */
public interface ViewListener {

    void onEnginePrepareBefore();

    void onEnginePrepareAfter(EglDisplay display);

    void onEngineStopBefore();
}
