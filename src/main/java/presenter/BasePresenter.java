package presenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.utils.ImageLoader;

import base.BaseDspData;
import display.BaseControlStrategy;
import display.BaseDisplayView;
import logging.Logger2;

/**
 * Shows one ad format: bindView builds the format's display view from the model and reports the
 * result to the control strategy, bindController gives its views the click listener.
 */
public abstract class BasePresenter<M extends BaseDspData, V extends BaseDisplayView, C extends BaseControlStrategy<V>>
        implements PresenterCreator<M, C> {
    protected static final boolean DEBUG = Logger2.DEBUG;

    @Override
    public void create(PresenterArgs<M, C> args) {
        apply(args);
    }

    public void apply(PresenterArgs<M, C> args) {
        if (args == null || args.getModel() == null || args.getCallback() == null) {
            return;
        }
        V view = bindView(args);
        if (view != null) {
            bindController(args.getModel(), view, args.getCallback());
        }
    }

    protected abstract V bindView(PresenterArgs<M, C> args);

    protected abstract void bindController(M model, V view, C callback);

    /** Shows the cached image of url (from the LRU cache lruType) in imageView; a failure is reported. */
    protected boolean bindImage(V view, C callback, ImageView imageView, String url, String lruType) {
        if (imageView == null || TextUtils.isEmpty(url) || !ImageLoader.isCached(url, lruType)) {
            callback.onImageDisplayException(view, imageView, url);
            return false;
        }
        ImageLoader.displayImage(imageView, url, lruType, false, false, null);
        return true;
    }

    protected boolean bindText(TextView textView, String text) {
        if (textView == null || TextUtils.isEmpty(text)) {
            return false;
        }
        textView.setText(text);
        return true;
    }

    /** Shows the "AD" mark of the ad. */
    protected void bindSignal(M model, V view) {
        ImageView signal = view.getSignalImage();
        if (signal != null) {
            signal.setVisibility(View.VISIBLE);
        }
    }

    protected void bindData(M model, V view) {
        bindSignal(model, view);
    }

    /** The loaded view is shown when the ad layout is there, else the view did not fit. */
    protected void adjustView(M model, V view, C callback) {
        DspRender render = model.getDspRender();
        if (render == null || !render.hasMtbBaseLayout()) {
            callback.onAdjustFailure(view, render);
            return;
        }
        callback.onBindViewSuccess(view);
    }
}
