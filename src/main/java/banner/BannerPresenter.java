/*
 * Presenter that turns BannerAdData into a BannerDisplayView. bindView builds the view, then binds
 * the main image, the icon, the ad signal, the button text, the content and the title, in that
 * order. The first image or text that fails triggers onBindViewFailure on the model and makes
 * bindView return null; only a full pass calls onBindViewSuccess. bindController attaches the
 * model's click listener to the image, logo, button, content and whole detail layout, and does
 * nothing when the model has no listener.
 */
package banner;

import com.renvozo.business.ads.core.dsp.DspRender;

import com.renvozo.debug.Logger;
import presenter.PresenterArgs;
import presenter.BasePresenter;

/**
 * Banner 视图展示器
 *
 * @see BasePresenter
 */
public class BannerPresenter extends BasePresenter<BannerAdData, BannerDisplayView, BannerDisplayModel> {
    private static final boolean DEBUG = Logger.DEBUG;

    @Override
    protected void bindController(BannerAdData data, BannerDisplayView view,
                                   BannerDisplayModel callback) {
        // Returning here leaves every view without a click handler from this presenter.
        if (callback.getClickListener() == null) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindController(): clickListener is null");
            }
            return;
        }
        view.getShareImage().setOnClickListener(callback.getClickListener());
        view.getBuyButton().setOnClickListener(callback.getClickListener());
        view.getBuyButton().setOnClickListener(callback.getClickListener());
        view.getShareLogo().setOnClickListener(callback.getClickListener());
        view.getContentText().setOnClickListener(callback.getClickListener());
        view.getDetailLayout().setOnClickListener(callback.getClickListener());
        if (DEBUG) {
            Logger.d("BannerPresenter", "[BannerPresenter] bindController()");
        }
    }

    @Override
    protected BannerDisplayView bindView(PresenterArgs<BannerAdData, BannerDisplayModel> args) {
        if (DEBUG) {
            Logger.d("BannerPresenter", "[BannerPresenter] bindView()");
        }
        BannerAdData data = args.getModel();
        DspRender dspRender = data.getDspRender();
        // A missing render or invalid layout returns null before any view is built, and the model
        // gets no failure callback in this case.
        if (dspRender == null || !dspRender.isLayoutValid()) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): has no mtbbaselayout");
            }
            return null;
        }

        BannerDisplayModel callback = args.getCallback();
        BannerDisplayView view = new BannerDisplayView(args);

        // Both images use the data's LRU type, and bindImage's result decides whether binding goes
        // on.
        if (!bindImage(view, callback, view.getShareImage(), data.getImageUrl(),
                data.getLruType())) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): display main image failur, url = " + data.getImageUrl());
            }
            callback.onBindViewFailure(view);
            return null;
        }


        if (!bindImage(view, callback, view.getShareLogo(), data.getIconUrl(),
                data.getLruType())) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): display icon failure, url = " + data.getIconUrl());
            }
            callback.onBindViewFailure(view);
            return null;
        }
        // The signal is bound without a result check, so it cannot end the binding early.
        bindSignal(data, view);
        if (!bindText(view.getBuyButton(), data.getButtonText())) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): set button text failure");
            }
            callback.onBindViewFailure(view);
            return null;
        }

        if (!bindText(view.getContentText(), data.getContent())) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): set content text failure");
            }
            callback.onBindViewFailure(view);
            return null;
        }

        if (!bindText(view.getHeadlineText(), data.getTitle())) {
            if (DEBUG) {
                Logger.d("BannerPresenter", "[BannerPresenter] bindView(): set title failure");
            }
            callback.onBindViewFailure(view);
            return null;
        }
        // Reached only after every image and text check has passed; the same view is then
        // returned.
        callback.onBindViewSuccess(view);
        if (DEBUG) {
            Logger.d("BannerPresenter", "[BannerPresenter] bindView(): success");
        }
        return view;
    }
}
