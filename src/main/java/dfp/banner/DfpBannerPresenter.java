/*
 * Presents a DFP banner. bindView checks that the model's renderer has a base layout, builds a
 * DfpBannerDisplayView and puts the model's own main view, centred, into its image container. It
 * then binds data and reports success or failure to the control strategy. bindController puts the
 * strategy's click listener on both the image container and the detail layout. No image is
 * downloaded; displayImage only adds a view that already exists.
 */
package dfp.banner;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger2;
import presenter.BasePresenter;
import presenter.PresenterArgs;

/**
 * Dfp banner广告presenter。
 *
 */

public class DfpBannerPresenter extends BasePresenter<DfpBannerModel, DfpBannerDisplayView, DfpBannerControlStrategy> {

    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "DfpBannerPresenter";

    /**
     * Returns false without changing the layout when either view is null, and also when setting
     * params or adding the view throws, for example IllegalStateException if mainView already has
     * a parent. displayView, controlStrategy, lruType and loadImageType are only logged.
     */
    private boolean displayImage(final DfpBannerDisplayView displayView,
                                 final DfpBannerControlStrategy controlStrategy,
                                 FrameLayout mainImageFrameLayout,
                                 View mainView, String lruType, int loadImageType) {
        if (DEBUG) {
            Logger2.debug(TAG, "dfpDisplayImage() called " + "with: displayView = [" + displayView + "], controlStrategy = ["
                    + controlStrategy + "], mainImageFrameLayout = [" + mainImageFrameLayout + "], mainView = [" + mainView + "], lruType = [" + lruType + "], image75AdjustCode = [" + loadImageType + "]");
        }
        if (mainView == null || mainImageFrameLayout == null) {
            return false;
        } else {
            try {
                // WRAP_CONTENT with CENTER gravity keeps the ad view at its own size in the middle
                // of the container.
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageLayoutParams.gravity = Gravity.CENTER;
                mainView.setLayoutParams(imageLayoutParams);
                mainImageFrameLayout.addView(mainView);
            } catch (Exception e) {
                if (DEBUG) {
                    Logger2.debug(TAG, "dfpDisplayImage() called " + "with error, e:" + e.toString());
                }
                return false;
            }
            return true;
        }
    }


    @Override
    protected void bindController(DfpBannerModel model, DfpBannerDisplayView displayView, DfpBannerControlStrategy strategy) {
        if (DEBUG) {
            Logger2.debug(TAG, "bindController() called " + "with: displayView = [" + displayView + "], strategy = " + "[" + strategy + "]");
        }
        // With no listener nothing is set, so neither view's click handling changes.
        if (strategy.getClickListener() != null) {
            if (DEBUG) {
                Logger2.debug(TAG, "[BannerPresenter] bindController(): clickListener is not " + "null");
            }
            displayView.getImageContainer().setOnClickListener(strategy.getClickListener());
            displayView.getDetailLayout().setOnClickListener(strategy.getClickListener());
        }
    }

    @Override
    protected DfpBannerDisplayView bindView(PresenterArgs<DfpBannerModel, DfpBannerControlStrategy> args) {
        if (DEBUG) {
            Logger2.debug(TAG, "bindView() called " + "with: args = [" + args + "]");
        }
        DfpBannerModel model = args.getModel();
        // Returns null before any view is built, and without calling onBindViewFailure, when the
        // model, its renderer or the base layout is missing.
        if (model == null || model.getDspRender() == null || !model.getDspRender().hasMtbBaseLayout()) {
            if (DEBUG) {
                Logger2.debug(TAG, "[BannerPresenter] bindView(): has no mtbbaseLayout");
            }
            return null;
        }
        DfpBannerControlStrategy strategy = args.getCallback();
        DfpBannerDisplayView displayView = new DfpBannerDisplayView(args);
        //先加载显示主视图，再进行其他操作
        boolean loadImageResult = displayImage(displayView, strategy,
                displayView.getImageContainer(), model.createMainView(displayView.getImageContainer()), model.getLruType(), 1);
        // A null main view from createMainView also lands here, so the strategy gets
        // onBindViewFailure, bindData is skipped and the caller gets null.
        if (!loadImageResult) {
            if (DEBUG) {
                Logger2.debug(TAG, "[BannerPresenter] bindView(): display main image failure ");
            }
            strategy.onBindViewFailure(displayView);
            return null;
        }
        // Data is bound only after the main view is in place, and onBindViewSuccess fires only
        // after that.
        bindData(model, displayView);
        if (DEBUG) {
            Logger2.debug(TAG, "[BannerPresenter] bindView(): success");
        }
        strategy.onBindViewSuccess(displayView);
        return displayView;
    }
}
