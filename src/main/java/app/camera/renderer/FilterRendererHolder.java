/*
 * Holds a renderer proxy in a public final field set once by the constructor; it adds no
 * AlphaListener methods of its own.
 */
package app.camera.renderer;

import com.renvozo.library.camera.component.effectrenderer.MTFilterRendererProxy;

import filter.AlphaFilterRender;

public final class FilterRendererHolder implements AlphaFilterRender.AlphaListener {
    public final MTFilterRendererProxy renderer;

    public FilterRendererHolder(MTFilterRendererProxy r) {
        renderer = r;
    }
}
