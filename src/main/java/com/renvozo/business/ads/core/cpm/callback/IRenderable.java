/*
 * Lays an ad into a DspRender, or renders a native page and reports through an AdLoadCallback;
 * RenderCommand.RENDER calls layout.
 */
package com.renvozo.business.ads.core.cpm.callback;

import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.dsp.DspRender;

public interface IRenderable {
    void layout(DspRender render);

    void renderNativePage(DspRender render, AdLoadCallback callback);
}
