package ai;

import android.os.Handler;

import app.render.EngineStage;

/**
 * The preview render stage of the camera engine: its name tags the stage's lifecycle logs and
 * timings; it runs on the render handler and reports to the performance tracker. Nothing is
 * rendered here (a renderer; not rebuilt): prepare and stop keep the stage's state, with the
 * lifecycle logs (EngineStage).
 */
public class PreviewLifecycle extends EngineStage {
    public static final String NAME = "MTPreviewRender";

    private final Handler handler;

    public PreviewLifecycle(Handler handler) {
        super(NAME);
        this.handler = handler;
    }
}
