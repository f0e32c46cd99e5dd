package app.lifecycle;

/** What an image task draws a frame with: the render thread's texture drawer. */
public interface ImageSource {
    GlDrawer getDrawer();
}
