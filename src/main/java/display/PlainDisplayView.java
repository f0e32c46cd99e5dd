/*
 * Builds a display view in code: a full-width frame holding an image that keeps its aspect ratio
 * and a title pinned to the bottom start corner over it, then hands the frame to a
 * BaseDisplayStrategy, the controller that places it in the ad layout.
 */
package display;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.business.ads.core.view.MtbBaseLayout;

import base.BaseDspData;
import presenter.PresenterLifecycle;

/**
 * The view of the formats that have no layout of their own (text, video, splash, carousel,
 * slider, flow, scene, feed, banner extra): the ad's image with its title over it.
 */
public class PlainDisplayView extends BaseDisplayView {
    private final ImageView imageView;
    private final TextView titleView;
    private final PresenterLifecycle controller;

    public PlainDisplayView(BaseDspData model) {
        // The model's render and its MtbBaseLayout must be present; their context builds every
        // view here.
        MtbBaseLayout layout = model.getDspRender().getMtbBaseLayout();
        FrameLayout frame = new FrameLayout(layout.getContext());
        imageView = new ImageView(layout.getContext());
        imageView.setAdjustViewBounds(true);
        frame.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = new TextView(layout.getContext());
        frame.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        detailLayout = frame;
        // Made after detailLayout is set, since the strategy reads the detail layout in its
        // constructor.
        controller = new BaseDisplayStrategy<>(model.getDspRender(), this, model.getDspName());
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public PresenterLifecycle getController() {
        return controller;
    }
}
