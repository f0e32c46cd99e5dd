/*
 * Base for DSP handlers. render stores the callback and clears isFinished, and subclasses report
 * through the three protected methods. onDspRenderFinished sets isFinished, drops the callback and
 * only then calls onFinished, so a success or failure reported after the finish reaches no one.
 * getStartupRequest returns null and renderNativePage does nothing unless a subclass overrides
 * them.
 */
package com.renvozo.business.ads.core.dsp;

import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.callback.DspRenderCallback;

/** Keeps the render callback of the running render and tells it how the render ended. */
public abstract class BaseDspHandler implements Dsp {
    protected volatile boolean isFinished;
    private DspRenderCallback renderCallback;

    @Override
    public DspRequest getStartupRequest(String adNetworkName) {
        return null;
    }

    /** Keeps the callback that the subclass's render tells when it ends. */
    @Override
    public void render(DspRender render, DspRenderCallback callback) {
        this.renderCallback = callback;
        isFinished = false;
    }

    @Override
    public void renderNativePage(DspRender render, AdLoadCallback callback) {
    }

    protected void onDspRenderSuccess() {
        if (renderCallback != null) {
            renderCallback.onRenderSuccess();
        }
    }

    protected void onDspRenderFailed() {
        if (renderCallback != null) {
            renderCallback.onRenderFailed();
        }
    }

    protected void onDspRenderFinished() {
        isFinished = true;
        // The callback is copied to a local and cleared before the call, so a render started from
        // inside onFinished keeps its new callback.
        DspRenderCallback callback = renderCallback;
        renderCallback = null;
        if (callback != null) {
            callback.onFinished();
        }
    }

    @Override
    public void destroy() {
        // Drops the callback but leaves isFinished as it was.
        renderCallback = null;
    }
}
