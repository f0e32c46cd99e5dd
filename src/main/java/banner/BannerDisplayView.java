/*
 * Builds the banner ad view tree from the ad data's render layout and exposes its child views to
 * the presenter. The carousel layout is used when the sync-load ad position id equals
 * GlobalAdConfig's stats URL; otherwise the main banner layout is used. When the args carry both a
 * parent and a wrapper layout, the wrapper becomes detailLayout and the inflated layout is added
 * to the parent. Otherwise the inflated layout itself becomes detailLayout without being attached
 * anywhere. The child views are then looked up in detailLayout, and a BannerDisplayController is
 * created for this view.
 */
package banner;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import display.BaseDisplayView;
import com.renvozo.debug.Logger;
import presenter.PresenterArgs;
import presenter.PresenterLifecycle;

/**
 * Banner视图
 */
public class BannerDisplayView extends BaseDisplayView {
    private static final boolean DEBUG = Logger.DEBUG;
    private ImageView shareImage;
    private TextView content;
    private ImageView shareLogo;
    private TextView title;
    private TextView buyButton;
    private ImageView adLogo;
    private ViewGroup signalContainer;
    /**
     * Set once in the constructor to a BannerDisplayController and handed out by getController.
     */
    private PresenterLifecycle controller;

    public BannerDisplayView(PresenterArgs<BannerAdData, BannerDisplayModel> args) {
        if (DEBUG) {
            Logger.d("BannerDisplayView", "[BannerDisplayView] BannerDisplayView()");
        }
        BannerAdData adData = args.getModel();
        MtbBaseLayout baseLayout = adData.getDspRender().getLayout();
        LayoutInflater inflater = LayoutInflater.from(baseLayout.getContext());
        SyncLoadParams syncLoadParams = adData.getDspRender().getSyncLoadParams();
        // False when syncLoadParams or its position id is null, so a missing id falls back to the
        // main banner layout.
        boolean bCarousel = syncLoadParams != null && syncLoadParams.getAdPositionId() != null && syncLoadParams.getAdPositionId().equals(GlobalAdConfig.getStatsUrl());

        if (args.getParent() != null && args.getWrapperLayout() != null) {
            if (DEBUG) {
                Logger.d("BannerDisplayView", "[BannerDisplayView] BannerDisplayView(): has parent");
            }
            detailLayout = args.getWrapperLayout();
            // Inflated with attachToRoot false so the parent's layout params apply while addView
            // does the attaching; the padding is cleared before it is added.
            ViewGroup jumpedView = (ViewGroup) inflater.inflate(bCarousel ? R.layout.mtb_carousel_ad_layout : R.layout.mtb_main_banner_layout, args.getParent(), false);
            jumpedView.setPadding(0, 0, 0, 0);
            args.getParent().addView(jumpedView);
        } else {
            if (DEBUG) {
                Logger.d("BannerDisplayView", "[BannerDisplayView] BannerDisplayView(): has no parent");
            }
            // baseLayout only supplies layout params here; the inflated tree is not attached to
            // it.
            detailLayout = (ViewGroup) inflater.inflate(bCarousel ?
                            R.layout.mtb_carousel_ad_layout : R.layout.mtb_main_banner_layout,
                    baseLayout, false);
        }

        shareImage = detailLayout.findViewById(R.id.mtb_main_share_image);
        buyButton = detailLayout.findViewById(R.id.mtb_main_btn_share_buy);
        shareLogo = detailLayout.findViewById(R.id.mtb_main_share_logo);
        title = detailLayout.findViewById(R.id.mtb_main_share_headline);
        content = detailLayout.findViewById(R.id.mtb_main_share_content);
        adLogo = detailLayout.findViewById(R.id.mtb_main_ad_logo);
        signalContainer = detailLayout.findViewById(R.id.mtb_main_fl_ad_signal);
        BannerDisplayController bannerDisplayController = new BannerDisplayController(adData.getDspRender(), this, adData.getAdPositionId());
        controller = bannerDisplayController;
    }

    @Override
    public ImageView getAdLogo() {
        return adLogo;
    }

    @Override
    public PresenterLifecycle getController() {
        return controller;
    }

    @Override
    public ImageView getShareImage() {
        return shareImage;
    }

    public ImageView getShareLogo() {
        return shareLogo;
    }

    public TextView getBuyButton() {
        return buyButton;
    }

    public TextView getContentText() {
        return content;
    }

    public TextView getHeadlineText() {
        return title;
    }
}
