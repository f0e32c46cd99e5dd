/*
 * Builds the view tree for a DFP banner from the mtb_main_dfp_banner_layout resource, keeping a
 * white root view and the FrameLayout that hosts the ad's own view. The presenter constructs it
 * from PresenterArgs and reads getImageContainer() to place the ad view. getController() returns
 * the DfpBannerDisplayController created at the end of construction. getAdViews() adds the root
 * view to the SparseArray from the base class under key 1.
 */
package dfp.banner;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;
import presenter.PresenterArgs;
import presenter.PresenterLifecycle;
import display.BaseDisplayView;

/**
 * Dfp Banner广告默认展示
 *
 */
public class DfpBannerDisplayView extends BaseDisplayView {

    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "DfpBannerDisplayVie";

    //主图控件
    private FrameLayout imageContainer;

    //根布局
    private View rootView;

    /**
     * Created once by the constructor from this view, the model's renderer and the position id,
     * and never reassigned.
     */
    private PresenterLifecycle displayController;

    /**
     * Inflates the banner layout with attachToRoot false. When args carry both a parent and a
     * wrapper layout, the wrapper becomes detailLayout and the inflated layout is added to the
     * parent. Otherwise the inflated view is both detailLayout and rootView.
     */
    public DfpBannerDisplayView(PresenterArgs<DfpBannerModel, DfpBannerControlStrategy> args) {
        super();
        DfpBannerModel model = args.getModel();

        MtbBaseLayout adContainer = model.getDspRender().getMtbBaseLayout();
        LayoutInflater mInflater = LayoutInflater.from(adContainer.getContext());
        if (args.getParent() != null && args.getWrapperLayout() != null) {
            if (DEBUG) {
                Logger2.debug(TAG, "[BannerDisplayView] BannerDisplayView(): has parent");
            }
            detailLayout = args.getWrapperLayout();
            // Inflated against the parent only to get its layout params, then added explicitly;
            // with attachToRoot true, inflate would return the parent instead of the new layout.
            ViewGroup entiretyLayout = (ViewGroup) mInflater.inflate(R.layout.mtb_main_dfp_banner_layout, args.getParent(), false);
            args.getParent().addView(entiretyLayout);
            rootView = entiretyLayout;
        } else {
            if (DEBUG) {
                Logger2.debug(TAG, "[BannerDisplayView] BannerDisplayView(): has no parent");
            }
            View mainView = mInflater.inflate(R.layout.mtb_main_dfp_banner_layout, adContainer,
                    false);
            detailLayout = (ViewGroup) mainView;
            rootView = mainView;
        }
        rootView.setBackgroundColor(Color.WHITE);
        // In the wrapper case the container is looked up in the wrapper layout, not in the freshly
        // inflated layout, so the wrapper must hold mtb_main_ad_container or this field is null.
        imageContainer = (FrameLayout) detailLayout.findViewById(
                R.id.mtb_main_ad_container);
        if (DEBUG) {
            Logger2.debug(TAG, "[BannerDisplayView] BannerDisplayView(): displayStrategy is " +
                    DfpBannerDisplayView.class.getSimpleName());
        }
        // Created last, after detailLayout and the image container are set.
        displayController = new DfpBannerDisplayController(model.getDspRender(), this, model.getAdPositionId());
    }

    @Override
    public SparseArray<View> getAdViews() {
        SparseArray<View> sparseArray = super.getAdViews();
        // Key 1 replaces any view the base class already put under the same key.
        sparseArray.put(1, rootView);
        return sparseArray;
    }


    public FrameLayout getImageContainer() {
        return imageContainer;
    }

    @Override
    public PresenterLifecycle getController() {
        return displayController;
    }
}
