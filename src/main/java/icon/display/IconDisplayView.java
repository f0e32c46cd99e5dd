/*
 * Builds an icon ad's view: inflates the icon layout, looks up the image view and creates an
 * IconController for it. When the args supply both a wrapper layout and a parent, the inflated
 * icon layout is added to that parent and the wrapper becomes detailLayout. Otherwise the inflated
 * layout itself becomes detailLayout and is not attached here. The image view is always looked up
 * in detailLayout, not in the inflated icon layout.
 */
package icon.display;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;

import display.BaseDisplayView;

import presenter.PresenterArgs;
import presenter.PresenterLifecycle;

public class IconDisplayView extends BaseDisplayView {
    private static final boolean enableLog = Logger2.DEBUG;
    private ImageView imageView;
    private PresenterLifecycle controller;

    public IconDisplayView(PresenterArgs<IconDspData, IconControl> args) {
        if (enableLog) {
            Logger2.debug("IconDisplayView", "[IconDisplayView] IconDisplayView()");
        }
        IconDspData model = args.getModel();
        // The render's base layout provides the context for the inflater, and in the no-parent
        // case it also supplies the layout params used while inflating.
        MtbBaseLayout rootView = model.getDspRender().getMtbBaseLayout();
        FrameLayout iconLayout;
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        if (args.getWrapperLayout() != null && args.getParent() != null) {
            if (enableLog) {
                Logger2.debug("IconDisplayView", "[IconDisplayView] IconDisplayView(): has parent");
            }
            detailLayout = args.getWrapperLayout();
            // The layout is inflated with attachToRoot false and then added explicitly, so the
            // returned view is the FrameLayout itself and can be cast safely.
            iconLayout = (FrameLayout) inflater
                    .inflate(R.layout.mtb_main_icon_layout, args.getParent(), false);
            args.getParent().addView(iconLayout);

        } else {
            if (enableLog) {
                Logger2.debug("IconDisplayView", "[IconDisplayView] IconDisplayView(): has no parent");
            }
            // Inflated against rootView only so its layout params resolve. It stays detached until
            // something else adds detailLayout.
            iconLayout = (FrameLayout) inflater
                    .inflate(R.layout.mtb_main_icon_layout, rootView, false);
            detailLayout = iconLayout;
        }

        imageView = detailLayout.findViewById(R.id.mtb_main_image_icon);
        // Created last, after imageView is set, because the controller receives this view.
        controller = new IconController(model.getDspRender(), this, model.getConfigId());
    }


    @Override
    public PresenterLifecycle getController() {
        return controller;
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }
}
