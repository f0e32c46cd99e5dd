/*
 * Renders and wires an interstitial ad from a TextDspData model. bindView builds an
 * InterstitialDisplayView when the model's render has an MtbBaseLayout and loads the main image
 * through bindImage. If the image fails it reports onBindViewFailure and returns null; otherwise
 * it binds the signal image and reports onBindViewSuccess. bindController attaches the
 * controller's click listener to the picture and root view, and a close-button handler that runs
 * the controller's close callback and then reports the close.
 */
package interstitial;

import android.view.View;

import logging.Logger2;
import text.TextDspData;
import presenter.BasePresenter;
import presenter.PresenterArgs;
import ads.analytics.AdReporter;

/**
 * 插页广告Presenter层
 */

public class InterstitialPresenter extends BasePresenter<TextDspData, InterstitialDisplayView, InterstitialController> {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    protected void bindController(final TextDspData model, final InterstitialDisplayView view, final InterstitialController controller) {
        if (DEBUG) {
            Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindController()");
        }
        // The click listener goes on both the picture and the whole root view, but only when the
        // controller supplies one; otherwise neither is clickable through this code.
        if (controller.getClickListener() != null) {
            if (DEBUG) {
                Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindController(): clickListener is not null");
            }
            view.getLargePicture().setOnClickListener(controller.getClickListener());
            view.getRootView().setOnClickListener(controller.getClickListener());
        }

        // This handler is always installed, but it does nothing unless the controller's close
        // callback is non-null at click time.
        view.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.getCloseCallback() != null) {
                    if (DEBUG) {
                        Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] onClick(): click close button");
                    }

                    // The callback runs before the close report, and the report is skipped when
                    // the model or its render is null.
                    controller.getCloseCallback().onCloseClick(v);
                    if (model != null && model.getDspRender() != null) {
                        AdReporter.reportViewImpressionClose2(model.getDspRender().getReportParams());
                    }
                }
            }
        });
    }

    /**
     * 渲染插页视图
     */
    @Override
    protected InterstitialDisplayView bindView(PresenterArgs<TextDspData, InterstitialController> args) {
        if (DEBUG) {
            Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindView()");
        }
        final TextDspData model = args.getModel();
        // If any of the three checks fails, null is returned without calling onBindViewFailure,
        // unlike the image-failure path.
        if (model != null && model.getDspRender() != null && model.getDspRender().hasMtbBaseLayout()) {
            final InterstitialController controller = args.getCallback();
            // Building the view already inflates the layout and, in the parent case, adds it to
            // that parent.
            final InterstitialDisplayView view = new InterstitialDisplayView(args);
            //渲染素材图片
            if (!bindImage(view, controller, view.getLargePicture(), model.getImageUrl(), model.getLruType())) {
                if (DEBUG) {
                    Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindView(): display main image failure ");
                }
                //刷新视图失败，通知外部
                controller.onBindViewFailure(view);
                // After the failure notice, null tells the caller no view was bound.
                return null;
            }
            //渲染可视化Image
            bindSignal(model, view);
            //渲染成功，通知外部
            if (DEBUG) {
                Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindView(): success");
            }
            // Success is reported only after both the main image and the signal image have been
            // bound.
            controller.onBindViewSuccess(view);
            return view;
        } else {
            if (DEBUG) {
                Logger2.debug("DfpInterstitialPresenter", "[InterstitialPresenter] bindView(): has no mtbbaseLayout");
            }
            // No MtbBaseLayout means there is nothing to inflate into, so no view is built.
            return null;
        }
    }

}
