package com.renvozo.business.ads.core.basemvp.view;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import com.renvozo.business.ads.core.utils.PresenterFactory;
import mvp.BasePresenter;
import mvp.IMvpPresenter;
import mvpview.IMvpView;

/** A view (frame layout) of the MVP screens: makes its presenter (the first type argument) and attaches itself to it. */
public class AbsMvpFrameLayout<T extends BasePresenter & IMvpPresenter, U extends IMvpPresenter> extends FrameLayout implements IMvpView<U> {
    protected T mPresenter;

    @SuppressWarnings("unchecked")
    public AbsMvpFrameLayout(Context context) {
        super(context);
        mPresenter = (T) PresenterFactory.create(this);
        if (mPresenter == null) {
            throw new RuntimeException("presenter is null");
        }
        mPresenter.attach(this);
    }

    /** Usable while its activity is neither finishing nor destroyed. */
    @Override
    public boolean isContextValid() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    /** Finishes the activity that holds this view. */
    protected void finishActivity() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    protected boolean isViewActive() {
        return isContextValid();
    }
}
