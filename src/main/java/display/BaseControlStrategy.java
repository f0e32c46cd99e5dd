package display;

import android.view.View;
import android.widget.ImageView;

import com.renvozo.business.ads.core.dsp.DspRender;

import presenter.PresenterLifecycle;
import presenter.PresenterListener;

/**
 * What the one who shows an ad (a generator) hears back from the presenter: the views were bound
 * or not, an image failed, the view did not fit. With no override a bound view is shown at once.
 */
public class BaseControlStrategy<V extends BaseDisplayView> implements PresenterListener<V> {
    private View.OnClickListener clickListener;

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onBindViewSuccess(V view) {
        PresenterLifecycle controller = view.getController();
        if (controller != null) {
            controller.onEnter();
        }
    }

    public void onBindViewFailure(V view) {
    }

    public void onImageDisplayException(V view, ImageView imageView, String imageUrl) {
    }

    public void onAdjustFailure(V view, DspRender dspRender) {
    }

    @Override
    public void onBindStart(V viewHolder, DspRender dspRender) {
    }

    @Override
    public void onBindEnd(V viewHolder, DspRender dspRender) {
    }

    @Override
    public void onRelease(V viewHolder) {
    }

    @Override
    public void onImageLoaded(V viewHolder, ImageView imageView, String path) {
    }
}
