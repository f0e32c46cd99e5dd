/*
 * Callbacks for a view holder V: the start and end of a bind with its DspRender, release, and an
 * image loaded from a path.
 */
package presenter;

import android.widget.ImageView;

import com.renvozo.business.ads.core.dsp.DspRender;

public interface PresenterListener<V extends PresenterViewHolder> {
    void onBindStart(V viewHolder, DspRender dspRender);
    void onBindEnd(V viewHolder, DspRender dspRender);
    void onRelease(V viewHolder);
    void onImageLoaded(V viewHolder, ImageView imageView, String path);
}
