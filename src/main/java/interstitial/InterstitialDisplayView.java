/*
 * Inflates the interstitial layout and finds its large picture, close button, signal image and
 * stroke frame. With both a parent and a wrapper in the args, the inflated group is added to the
 * parent and the wrapper becomes detailLayout. Otherwise the group is inflated with the model's
 * MtbBaseLayout as the layout-params root, is left unattached, and serves as both detailLayout and
 * rootView. Child lookups always search detailLayout. The constructor ends by creating an
 * InterstitialDisplayStrategy tied to this view, which getController returns.
 */
package interstitial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import display.BaseDisplayView;
import logging.Logger2;
import text.TextDspData;
import presenter.PresenterArgs;
import presenter.PresenterLifecycle;

/**
 * 插页广告界面视图类
 */
public class InterstitialDisplayView extends BaseDisplayView {
    private static final boolean DEBUG = Logger2.DEBUG;
    private ImageView largePicture;
    private ImageView closeButton;
    private ImageView signalImage;
    private View rootView;
    private View strokeLayout;
    /**
     * Holds the InterstitialDisplayStrategy built at the end of the constructor.
     */
    private PresenterLifecycle displayStrategy;

    public InterstitialDisplayView(PresenterArgs<TextDspData, InterstitialController> args) {
        TextDspData model = args.getModel();

        MtbBaseLayout mtbBaseLayout = model.getDspRender().getMtbBaseLayout();
        LayoutInflater inflater = LayoutInflater.from(mtbBaseLayout.getContext());
        // The parent branch needs both parent and wrapper; if either is null the standalone branch
        // runs.
        if (args.getParent() != null && args.getWrapperLayout() != null) {
            if (DEBUG) {
                Logger2.debug("InterstitialDisplayView", "[InterstitialDisplayView] InterstitialDisplayView(): has parent");
            }
            this.detailLayout = args.getWrapperLayout();
            // Inflated with attachToRoot false so the parent only supplies layout params; the next
            // line attaches the group explicitly.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.mtb_main_dfp_interstitial_layout, args.getParent(), false);
            args.getParent().addView(viewGroup);
            this.rootView = viewGroup;
        } else {
            if (DEBUG) {
                Logger2.debug("InterstitialDisplayView", "[InterstitialDisplayView] InterstitialDisplayView(): has no parent");
            }
            // MtbBaseLayout supplies layout params only; the group stays unattached here and is
            // kept as rootView.
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.mtb_main_dfp_interstitial_layout, mtbBaseLayout, false);
            this.detailLayout = viewGroup;
            this.rootView = viewGroup;
        }

        // With a parent, detailLayout is the wrapper, so these ids are searched in the wrapper's
        // tree, not only in the newly inflated group.
        largePicture = detailLayout.findViewById(R.id.mtb_interstitial_img_large_picture);
        closeButton = detailLayout.findViewById(R.id.mtb_main_interstitial_img_close_button);
        signalImage = detailLayout.findViewById(R.id.mtb_main_img_ad_signal);
        strokeLayout = detailLayout.findViewById(R.id.mtb_main_interstitial_stoke_layout);

        if (DEBUG) {
            Logger2.debug("InterstitialDisplayView", "[InterstitialDisplayView] InterstitialDisplayView(): displayStrategy is " + InterstitialDisplayView.class.getSimpleName());
        }
        // Created last because the strategy's showAdView reads largePicture and strokeLayout
        // through getters, which are set above.
        displayStrategy = new InterstitialDisplayStrategy(model.getDspRender(),
                this,
                model.getDspName());
    }


    /**
     * 获取广告可视化Image
     */
    @Override
    public ImageView getSignalImage() {
        return signalImage;
    }

    /**
     * 获取广告视图展示策略对象
     */
    @Override
    public PresenterLifecycle getController() {
        return displayStrategy;
    }

    /**
     * 获取大图
     */
    @Override
    public ImageView getLargePicture() {
        return largePicture;
    }

    /**
     * 获取关闭按钮
     */
    public ImageView getCloseButton() {
        return closeButton;
    }

    /**
     * In both branches this is the inflated group; the presenter puts the ad click listener on it.
     */
    public View getRootView() {
        return rootView;
    }

    /**
     * Read by the display strategy to size the frame around the large picture.
     */
    public View getStrokeLayout() {
        return strokeLayout;
    }
}
