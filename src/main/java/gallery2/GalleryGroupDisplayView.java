/*
 * Builds the three-image group gallery view from mtb_main_gallery_group_layout. GalleryPresenter
 * uses it for layout style 3. The constructor picks the lookup root the same way as the other
 * gallery views, then caches the content text, button, ad logo and three group images, and creates
 * the binding. This layout has no separate headline widget: getHeadlineView returns the content
 * text view. getContentView is not overridden, so it keeps the base null.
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
 * 组图设计
 */
public class GalleryGroupDisplayView extends GalleryDisplayView {
    private static final boolean DEBUG = Logger2.DEBUG;
    private ImageView adLogo;
    private ImageView groupImage1;
    private ImageView groupImage2;
    private ImageView groupImage3;
    private TextView content;
    private Button shareButton;
    /**
     * Created from the model's render and platform once every widget field is assigned;
     * getController returns it.
     */
    private PresenterLifecycle binding;

    public GalleryGroupDisplayView(PresenterArgs<GalleryDspData, GalleryViewHolder> args) {
        if (DEBUG) {
            Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView()");
        }
        GalleryDspData model = args.getModel();
        MtbBaseLayout baseLayout = model.getDspRender().getLayout();
        LayoutInflater layoutInflater = LayoutInflater.from(baseLayout.getContext());
        // The wrapper path needs both the parent and the wrapper; a null in either one leads to
        // the standalone inflation below.
        if (args.getParent() != null && args.getWrapperLayout() != null) {
            if (DEBUG) {
                Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView(): has parent");
            }
            // Lookups use the wrapper layout. The group layout is inflated detached (attachToRoot
            // false) and then added to the parent explicitly.
            detailLayout = args.getWrapperLayout();
            ViewGroup parentView = (ViewGroup) layoutInflater.inflate(R.layout.mtb_main_gallery_group_layout, args.getParent(), false);
            args.getParent().addView(parentView);
        } else {
            if (DEBUG) {
                Logger2.log("GalleryDisplayView", "[GalleryDisplayView] GalleryDisplayView(): has no parent");
            }
            // Standalone inflation: the base layout is only used for layout params, and the result
            // becomes detailLayout.
            detailLayout = (ViewGroup) layoutInflater.inflate(R.layout.mtb_main_gallery_group_layout, baseLayout, false);
        }

        content = (TextView) detailLayout.findViewById(R.id.mtb_main_share_content);
        shareButton = (Button) detailLayout.findViewById(R.id.mtb_main_btn_share_buy);
        adLogo = (ImageView) detailLayout.findViewById(R.id.mtb_main_ad_logo);

        // These three image slots take image URLs 0, 1 and 2 in that order in
        // GalleryPresenter.bindGroupView.
        groupImage1 = (ImageView) detailLayout.findViewById(R.id.mtb_iv_group1);
        groupImage2 = (ImageView) detailLayout.findViewById(R.id.mtb_iv_group2);
        groupImage3 = (ImageView) detailLayout.findViewById(R.id.mtb_iv_group3);

        binding = new GalleryDisplayBinding(model.getDspRender(), this, model.getPlatform());
    }

    @Override public ImageView getAdLogo() {
        return adLogo;
    }

    @Override public PresenterLifecycle getController() {
        return binding;
    }

    @Override public Button getShareButton() {
        return shareButton;
    }

    /**
     * Returns the content view, so the presenter's title step writes the model's title into
     * mtb_main_share_content.
     */
    @Override public TextView getHeadlineView() {
        return content;
    }

    public ImageView getGroupImage1() {
        return groupImage1;
    }

    public ImageView getGroupImage2() {
        return groupImage2;
    }

    public ImageView getGroupImage3() {
        return groupImage3;
    }
}
