/*
 * Holds up to three renderers, each created only when its constructor flag is true, and applies
 * settings to or releases whichever exist. Each method null-checks every renderer, so a bundle
 * built with all flags false does nothing.
 */
package beauty.render;

import com.renvozo.render.MTBeautyRender;

import filter.AlphaFilterRender;
import filter.SharpenFilterRender;

public class RenderBundle {

    public AlphaFilterRender effectRender = null;
    public MTBeautyRender beautyRender = null;
    public SharpenFilterRender filterRender = null;

    public RenderBundle(boolean renderEF, boolean renderBT, boolean renderFT) {
        if (renderEF) {
            effectRender = new AlphaFilterRender();
        }
        if (renderBT) {
            beautyRender = new MTBeautyRender();
        }
        if (renderFT) {
            filterRender = new SharpenFilterRender();
        }
    }

    /**
     * The sharpen filter reloads its data on each call, even though it is given no beauty type.
     */
    public void applyBeautyType(MTBeautyRender.BeautyType beautyType) {
        if (beautyRender != null) {
            beautyRender.applyBeautyType(beautyType);
            beautyRender.setAlphaEnabled(true);
        }
        if (filterRender != null) {
            filterRender.loadFilterData();
        }
    }

    public void releaseAll() {
        if (effectRender != null)
            effectRender.releaseGL();
        if (beautyRender != null)
            beautyRender.releaseGL();
        if (filterRender != null)
            filterRender.releaseGL();
    }
}
