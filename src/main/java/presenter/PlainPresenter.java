package presenter;

import android.text.TextUtils;

import base.BaseDspData;
import display.BaseControlStrategy;
import display.PlainDisplayView;

/**
 * Shows an ad of a format with no layout of its own in a PlainDisplayView: its cached image and
 * its title; an ad with neither is not bound.
 */
public class PlainPresenter<M extends BaseDspData, C extends BaseControlStrategy<PlainDisplayView>>
        extends BasePresenter<M, PlainDisplayView, C> {

    @Override
    protected PlainDisplayView bindView(PresenterArgs<M, C> args) {
        M model = args.getModel();
        if (model.getDspRender() == null || !model.getDspRender().hasMtbBaseLayout()) {
            return null;
        }
        C callback = args.getCallback();
        PlainDisplayView view = new PlainDisplayView(model);
        boolean hasImage = !TextUtils.isEmpty(model.getImageUrl());
        if (hasImage && !bindImage(view, callback, view.getImageView(), model.getImageUrl(), model.getLruType())) {
            callback.onBindViewFailure(view);
            return null;
        }
        if (!bindText(view.getTitleView(), model.getTitle()) && !hasImage) {
            callback.onBindViewFailure(view);
            return null;
        }
        callback.onBindViewSuccess(view);
        return view;
    }

    @Override
    protected void bindController(M model, PlainDisplayView view, C callback) {
        if (callback.getClickListener() != null) {
            view.getDetailLayout().setOnClickListener(callback.getClickListener());
        }
    }
}
