/*
 * Builds the gallery ad layout using the context of the model's base layout, either standalone or
 * inflated into a supplied parent with a wrapper acting as the detail layout. It then finds the
 * frame that will hold the ad view and creates the display strategy bound to this view. The
 * presenter reads that frame through getMainImageFrameLayout2 and the strategy through
 * getController, so both are set once construction returns.
 */
package ads.dfp.gallery;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;

import display.BaseDisplayView;

import presenter.PresenterArgs;
import presenter.PresenterLifecycle;

public class DfpGalleryDisplayView extends BaseDisplayView {

    private static final boolean DEBUG = Logger2.DEBUG;

    private View rootView;
    private FrameLayout mainImageLayout;
    private PresenterLifecycle displayStrategy;

    public DfpGalleryDisplayView(PresenterArgs<DfpGalleryData, GalleryControlStrategy> args) {
        super();

        if (DEBUG) Logger2.log("DfpGalleryDisplayView", "DfpGalleryDisplayView() called with: args = [" + args + "]");
        DfpGalleryData data = args.getModel();
        // The presenter constructs this view only after checking that the render has a base
        // layout, because that layout's context drives inflation here.
        MtbBaseLayout container = data.getDspRender().getMtbBaseLayout();
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());

        // The attached case needs both a parent and a wrapper; if either is missing, the layout is
        // inflated without attaching, and that one view becomes both detailLayout and rootView.
        if (args.getParent() == null || args.getWrapperLayout() == null) {
            if (DEBUG) Logger2.log("DfpGalleryDisplayView", "[DfpGalleryDisplayView] GalleryDisplayView(): has no parent");
            detailLayout = (ViewGroup) inflater.inflate(R.layout.mtb_main_dfp_gallery_layout, container, false);
            rootView = detailLayout;
        } else {
            if (DEBUG) Logger2.log("DfpGalleryDisplayView", "[DfpGalleryDisplayView] GalleryDisplayView(): has parent");
            detailLayout = args.getWrapperLayout();
            // Inflating with attachToRoot false lets the parent supply layout params without
            // adding the view, so it is added explicitly on the next line; detailLayout stays the
            // wrapper, not this new view.
            ViewGroup newView = (ViewGroup) inflater.inflate(R.layout.mtb_main_dfp_gallery_layout, args.getParent(), false);
            args.getParent().addView(newView);
            rootView = newView;
        }

        // Only the inflated root gets the white background; in the wrapper case the wrapper itself
        // is left untouched.
        rootView.setBackgroundColor(Color.WHITE);
        // This is searched from detailLayout, which with a wrapper is the wrapper and not the newly
        // inflated layout.
        mainImageLayout = (FrameLayout) detailLayout.findViewById(R.id.mtb_main_ad_container);

        if (DEBUG) Logger2.log("DfpGalleryDisplayView", "[DfpGalleryDisplayView] GalleryDisplayView(): displayStrategy is " + DfpGalleryDisplayView.class.getSimpleName());
        // The strategy receives this view and shares the model's render, so showing the ad later
        // clears that render's flag.
        displayStrategy = new DfpGalleryDisplayStrategy(data.getDspRender(), this, data.getDspName());
    }

    public FrameLayout getMainImageFrameLayout2() {
        if (DEBUG) Logger2.log("DfpGalleryDisplayView", "getMainImageFrameLayout() called");
        return mainImageLayout;
    }

    @Override
    public PresenterLifecycle getController() {
        if (DEBUG) Logger2.log("DfpGalleryDisplayView", "getDisplayStrategy() called");
        return displayStrategy;
    }


}
