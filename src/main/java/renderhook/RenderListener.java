package renderhook;

import renderframe.RenderContext;

import fbo.cache.FboCache;

/**
 * Told of each rendered frame, with the frame's render context and the frame buffers it used.
 */
public interface RenderListener {

    void onRender(RenderContext context, FboCache fboCache);
}
