/*
 * Gallery ad model whose concrete subclasses build the ad view inside a given container; it always
 * reports itself as supported.
 */
package ads.dfp.gallery;

import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.dsp.DspRender;

import gallery2.GalleryDspData;

public abstract class DfpGalleryData extends GalleryDspData {

    public abstract View createView(FrameLayout container);

    public DfpGalleryData(DspRender dspRender) {
        super(dspRender);
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
