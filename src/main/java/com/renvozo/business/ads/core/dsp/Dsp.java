/*
 * Contract for one ad network's handler: it builds and hands out its request (a startup request is
 * asked for by network name), renders into a layout or a native page with a separate callback type
 * for each, and destroy ends it.
 */
package com.renvozo.business.ads.core.dsp;

import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.callback.DspRenderCallback;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;

/** One ad network's handler, created by class path through {@link DspRegistry}. */
public interface Dsp {
    void buildRequest(String adPositionId, String pageId, DspNode dspNode);

    DspRequest getRequest();

    DspRequest getStartupRequest(String adNetworkName);

    void render(DspRender render, DspRenderCallback callback);

    void renderNativePage(DspRender render, AdLoadCallback callback);

    void destroy();
}
