/*
 * Binds a gallery ad model to its display view. bindView checks that the model's render has a base
 * layout, builds the display view, asks the model to create the ad view for the view's ad frame,
 * and centers it there. On failure the control strategy's onBindViewFailure is called and null is
 * returned; on success the data is bound and onBindViewSuccess fires before the view is returned.
 * bindController then routes the strategy's click listener to both the ad frame and the detail
 * layout.
 */
package ads.dfp.gallery;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger2;

import presenter.PresenterArgs;

import presenter.BasePresenter;

public class DfpGalleryPresenter extends BasePresenter<DfpGalleryData, DfpGalleryDisplayView, GalleryControlStrategy> {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Adds mainView to the frame, centered at its own wrap-content size, and returns whether that
     * worked; it returns false when either view is null or when addView throws, for example
     * because mainView already has a parent.
     */
    private boolean displayImage(DfpGalleryDisplayView displayView, GalleryControlStrategy controlStrategy, FrameLayout mainImageFrameLayout, View mainView, String lruType, int image75AdjustCode) {
        if (DEBUG) {
            Logger2.log("DfpGalleryPresenter","dfpDisplayImage() called with: displayView = [" + displayView + "], controlStrategy = [" + controlStrategy + "], mainImageFrameLayout = [" + mainImageFrameLayout + "], mainView = [" + mainView + "], lruType = [" + lruType + "], image75AdjustCode = [" + image75AdjustCode + "]");
        }
        if (mainView == null || mainImageFrameLayout == null) {
            return false;
        }

        try {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            mainView.setLayoutParams(params);
            mainImageFrameLayout.addView(mainView);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("DfpGalleryPresenter","dfpDisplayImage() called with error, e:" + e.toString());
            }
            return false;
        }
        return true;
    }

    @Override
    protected void bindController(DfpGalleryData model, DfpGalleryDisplayView displayView, GalleryControlStrategy strategy) {
        if (DEBUG) Logger2.log("DfpGalleryPresenter","bindController() called with: displayView = [" + displayView + "], strategy = [" + strategy + "]");

        // Without a listener nothing is registered here; with one, the same listener handles taps
        // on the ad frame and on the surrounding detail layout.
        if (strategy.getClickListener() != null) {
            if (DEBUG) {
                Logger2.log("DfpGalleryPresenter","[GalleryPresenter] bindController(): clickListener is not null");
            }
            displayView.getMainImageFrameLayout2().setOnClickListener(strategy.getClickListener());
            displayView.getDetailLayout().setOnClickListener(strategy.getClickListener());
        }
    }

    @Override
    protected DfpGalleryDisplayView bindView(PresenterArgs<DfpGalleryData, GalleryControlStrategy> args) {
        if (DEBUG) Logger2.log("DfpGalleryPresenter","bindView() called with: args = [" + args + "]");
        DfpGalleryData data = args.getModel();
        // This early return skips both strategy callbacks, so a missing model, render or base
        // layout gives the caller only a null result.
        if (data == null || data.getDspRender() == null || !data.getDspRender().hasMtbBaseLayout()) {
            if (DEBUG) Logger2.log("DfpGalleryPresenter","[GalleryPresenter] bindView(): has no mtbbaseLayout");
            return null;
        }
        GalleryControlStrategy controlStrategy = args.getCallback();
        DfpGalleryDisplayView displayView = new DfpGalleryDisplayView(args);

        // 显示主图
        boolean isSuccess = displayImage(displayView, controlStrategy, displayView.getMainImageFrameLayout2(),
                data.createView(displayView.getMainImageFrameLayout2()), data.getLruType(),
                1);
        // A null ad view from createView also lands here, because displayImage rejects it, so
        // failure is reported through the strategy as well as the null return.
        if (!isSuccess) {
            if (DEBUG) {
                Logger2.log("DfpGalleryPresenter","[GalleryPresenter] bindView(): display main image failure ");
            }
            controlStrategy.onBindViewFailure(displayView);
            return null;
        }

        // Data is bound only after the ad view is in the frame and before the success callback, so
        // the callback sees a fully bound view.
        bindData(data, displayView);

        if (DEBUG) {
            Logger2.log("DfpGalleryPresenter","[GalleryPresenter] bindView(): success");
        }
        controlStrategy.onBindViewSuccess(displayView);
        return displayView;
    }


}
