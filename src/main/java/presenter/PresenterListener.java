package presenter;

import android.widget.ImageView;

import com.renvozo.business.ads.core.dsp.d_2;

/**
 * Hooks fired around binding a view holder, on release, and after an image loads.
 */
public interface PresenterListener<V extends PresenterViewHolder> {
    void onBindStart(V viewHolder, d_2 dspRender);
    void onBindEnd(V viewHolder, d_2 dspRender);
    void onRelease(V viewHolder);
    void onImageLoaded(V viewHolder, ImageView imageView, String path);
}
