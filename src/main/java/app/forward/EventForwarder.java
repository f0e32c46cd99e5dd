/*
 * Relays each render callback to at most one EventCallback, passing only the context; the frame is
 * skipped when no listener is set or context.arrayState is null, and the FBO cache goes unused.
 */
package app.forward;

import renderhook.RenderListener;

import renderframe.RenderContext;

import fbo.cache.FboCache;

/**
 * 渲染回调转发器：渲染上下文数据就绪时转发给已注册的监听者。
 */
public class EventForwarder implements RenderListener {

    private EventCallback listener;

    @Override
    public void onRender(RenderContext context, FboCache fboCache) {
        if (listener != null) {
            if (context.arrayState != null) {
                listener.onEvent(context);
            }
        }
    }

    public void setListener(EventCallback l) {
        listener = l;
    }

    public interface EventCallback {
        void onEvent(RenderContext context);
    }
}
