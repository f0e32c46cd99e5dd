/*
 * Builds the large-image version of the gallery ad view. The constructor inflates
 * mtb_main_gallery_big_layout, picks the layout that widget lookups run against, and caches the
 * icon, headline, content, button and ad-logo widgets. It also creates the binding that
 * getController hands out. GalleryPresenter builds this view for layout style 2, then fills and
 * wires the widgets through the getters, so each getter returns whatever findViewById found during
 * construction.
 */
package gallery2;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;
import presenter.PresenterArgs;
import presenter.PresenterLifecycle;

/**
 * 大图设计
 */
public class GalleryBigDisplayView extends GalleryDisplayView {
    private static final boolean DEBUG = Logger2.DEBUG;
    private ImageView smallIcon;
    private TextView headline;
    private TextView content;
    private Button shareButton;
    private ImageView adLogo;
    /**
     * Built last in the constructor from the model's render and platform, with this view passed
     * in; getController returns it.
     */
    private PresenterLifecycle binding;

    public GalleryBigDisplayView(PresenterArgs<GalleryDspData, GalleryViewHolder> args) {
        if (DEBUG) {
            Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView()");
        }
        GalleryDspData model = args.getModel();
        MtbBaseLayout baseLayout = model.getDspRender().getLayout();
        LayoutInflater layoutInflater = LayoutInflater.from(baseLayout.getContext());
        // This branch runs only when both the parent and the wrapper are non-null. If either one
        // is null, the layout is inflated on its own against the base layout instead.
        if (args.getParent() != null && args.getWrapperLayout() != null) {
            if (DEBUG) {
                Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView(): has parent");
            }
            // Here the widget lookups below run against the supplied wrapper layout, while the
            // freshly inflated view is only appended to the parent. Because inflate is called with
            // attachToRoot false, the view is not attached, so the explicit addView is needed.
            detailLayout = args.getWrapperLayout();
            ViewGroup parentView= (ViewGroup) layoutInflater.inflate(R.layout.mtb_main_gallery_big_layout, args.getParent(), false);
            args.getParent().addView(parentView);
        } else {
            if (DEBUG) {
                Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView(): has no parent");
            }
            // In the standalone case, the base layout only supplies layout params (attachToRoot is
            // false), and the inflated view itself becomes detailLayout.
            detailLayout = (ViewGroup) layoutInflater.inflate(R.layout.mtb_main_gallery_big_layout, baseLayout, false);
        }

        smallIcon = (ImageView) detailLayout.findViewById(R.id.mtb_main_small_icon);
        headline = (TextView) detailLayout.findViewById(R.id.mtb_main_share_headline);
        content = (TextView) detailLayout.findViewById(R.id.mtb_main_share_content);
        shareButton = (Button) detailLayout.findViewById(R.id.mtb_main_btn_share_buy);
        adLogo = (ImageView) detailLayout.findViewById(R.id.mtb_main_ad_logo);

        binding = new GalleryDisplayBinding(model.getDspRender(), this, model.getPlatform());
    }

    @Override public ImageView getAdLogo() {
        return adLogo;
    }

    @Override public PresenterLifecycle getController() {
        return binding;
    }

    @Override public ImageView getSmallIcon() {
        return smallIcon;
    }

    @Override public Button getShareButton() {
        return shareButton;
    }
    @Override public TextView getContentView() {
        return content;
    }

    @Override public TextView getHeadlineView() {
        return headline;
    }
}
