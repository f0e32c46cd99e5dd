/*
 * Shows an icon ad. apply checks the args, bindView builds an IconDisplayView and starts the image
 * load, and bindController attaches the click listener. The image arrives asynchronously. On
 * success the image view is sized to the drawable, the scale type is set, the control strategy is
 * notified and adjustView runs. On failure the control strategy gets both a display exception and
 * a bind failure. bindView returns null, which stops apply, when there is no render object, when
 * isAbTestStrategy is false, or when the URL is not valid for the LRU type.
 */
package icon.display;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import cache.LoadingCallback;

import logging.Logger2;

import presenter.BasePresenter;
import presenter.PresenterArgs;

public class IconPresenter extends BasePresenter<IconDspData, IconDisplayView, IconControl> {
    private final static boolean enableLog = Logger2.DEBUG;

    /**
     * Always returns true because the real outcome arrives later through the loading callback.
     * bindView ignores the value.
     */
    private boolean displayImageView(IconDspData dspData, IconDisplayView displayView, IconControl controlStrategy) {
        if (enableLog) {
            Logger2.debug("IconPresenter", "displayImageView() called with: url = [" + dspData.getImageUrl() + "], displayView = [" + displayView + "], controlStrategy = [" + controlStrategy + "]");
        }

        final String url = dspData.getImageUrl();
        final ImageView imageView = displayView.getImageView();

        ImageLoader.displayImage(imageView, url, dspData.getLruType(), false, false, new LoadingCallback() {
            @Override
            public void onLoadingComplete(Drawable baseBitmapDrawable) {
                if (enableLog) {
                    Logger2.debug("IconPresenter",
                            "[generator] icon onLoadingComplete\nimageUrl :" + url + "\nbaseBitmapDrawable : " + baseBitmapDrawable);
                }

                // A null drawable ends silently, and neither the control strategy nor adjustView
                // is called.
                if (baseBitmapDrawable == null) {
                    return;
                }
                // The view is sized to exactly the drawable's intrinsic pixels. For example, a
                // 120x120 drawable gives a 120x120 image view.
                int imageWidth = baseBitmapDrawable.getIntrinsicWidth();
                int imageHeight = baseBitmapDrawable.getIntrinsicHeight();

                MtbBaseLayout rootView;
                // isAbTestStrategy is checked again when the load completes. If it is false by
                // then, the drawable is dropped and no control callback fires.
                if (!dspData.getDspRender().isAbTestStrategy()) {
                    return;
                }
                rootView = dspData.getDspRender().getMtbBaseLayout();

                rootView.setAdJson(url);

                imageView.setBackground(baseBitmapDrawable);
                imageView.getLayoutParams().width = imageWidth;
                imageView.getLayoutParams().height = imageHeight;
                // The params object was changed in place above. Setting it back makes the view
                // request a new layout with the new size.
                imageView.setLayoutParams(imageView.getLayoutParams());
                // isCircle is true for every IconDspData unless a subclass overrides it, so
                // FIT_START is the default.
                if (dspData.isCircle()) {
                    if (enableLog) {
                        Logger2.debug("IconPresenter", "[IconPresenter] onLoadingComplete(): isCircle image use FIT_START");
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    if (enableLog) {
                        Logger2.debug("IconPresenter", "[IconPresenter] onLoadingComplete(): is Square use CENTER_CROP");
                    }
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // The control strategy is told about the loaded image before adjustView runs.
                controlStrategy.onImageLoaded(displayView, imageView, url);
                if (enableLog) {
                    Logger2.debug("IconPresenter", "[IconPresenter] onLoadingComplete(): adjustView()");
                }

                IconPresenter.this.adjustView(dspData, displayView, controlStrategy);
            }

            @Override
            public void onLoadingFailed(Throwable e, String failReason) {
                if (enableLog) {
                    Logger2.error("IconPresenter",
                            "[generator] icon ImageLoader load Failed \nurl : " + url + "\nfailReason : " + e.getMessage());
                }
                // Two calls are made in order: the display exception first, then the bind failure
                // for the same view.
                controlStrategy.onImageDisplayException(displayView, imageView, url);
                controlStrategy.onBindViewFailure(displayView);
            }
        });
        return true;
    }

    @Override
    public void apply(PresenterArgs<IconDspData, IconControl> args) {
        if (args == null) {
            if (enableLog) {
                Logger2.debug("IconPresenter", "[IconPresenter] apply(): presenterArgs is null");
            }
            return;
        }
        if (args.getModel() == null || args.getCallback() == null) {
            if (enableLog) {
                Logger2.debug("IconPresenter", "[IconPresenter] apply(): dspData or control is null");
            }
            return;
        }

        IconControl control = args.getCallback();
        IconDisplayView view = bindView(args);
        if (enableLog) {
            Logger2.debug("IconPresenter", "[IconPresenter] apply(): displayView is null ? " + (view == null));
        }
        if (view == null) {
            return;
        }

        if (enableLog) {
            Logger2.debug("IconPresenter", "[IconPresenter] apply(): bindController()");
        }
        // The click listener is attached before the image has loaded, because the load is still in
        // flight at this point.
        bindController(args.getModel(), view, control);
    }

    @Override
    protected void bindController(IconDspData dspData, IconDisplayView displayView, IconControl controlStrategy) {
        // With no listener the icon has no click handling, and nothing is reported.
        if (controlStrategy.getClickListener() == null) {
            if (enableLog) {
                Logger2.debug("IconPresenter", "[IconPresenter] bindController(): clickListener is null");
            }
            return;
        }
        displayView.getImageView().setOnClickListener(controlStrategy.getClickListener());
    }

    @Override
    public IconDisplayView bindView(PresenterArgs<IconDspData, IconControl> args) {
        if (enableLog) {
            Logger2.debug("IconPresenter", "[IconPresenter] bindView()");
        }
        IconDspData dspData = args.getModel();
        IconControl controlStrategy = args.getCallback();
        if (dspData.getDspRender() == null || !dspData.getDspRender().isAbTestStrategy()) {
            if (enableLog) {
                Logger2.debug("IconPresenter", "[IconPresenter] bindView():  has no mtbbaselayout");
            }
            return null;
        }

        // The view is built before the URL check, so the failure callback gets a real view. In the
        // wrapper case its layout has already been added to the parent even when the URL turns out
        // to be invalid.
        IconDisplayView displayView = new IconDisplayView(args);
        if (!ImageLoader.isValidUrl(dspData.getImageUrl(), dspData.getLruType())) {
            if (enableLog) {
                Logger2.debug("IconPresenter", "[IconPresenter] bindView(): display icon failure");
            }
            controlStrategy.onBindViewFailure(displayView);
            return null;
        }
        // Starts the asynchronous load. The view is returned before the image arrives.
        displayImageView(dspData, displayView, controlStrategy);
        return displayView;
    }
}
