package render;

/**
 * Hears a picture preview's renderer: its GL surface is created, and the first frame with the
 * effect applied has been drawn.
 */
public interface RenderStateListener {

    void onSurfaceCreated();

    void onRenderComplete();
}
