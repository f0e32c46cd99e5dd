package display;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import logging.Logger2;
import presenter.PresenterLifecycle;
import presenter.PresenterViewHolder;

/**
 * The views one ad format shows: detailLayout is the layout that goes into the ad's
 * MtbBaseLayout; subclasses find their image and text views in it and build the display strategy
 * that shows it (getController).
 */
public abstract class BaseDisplayView implements PresenterViewHolder {
    protected static final boolean DEBUG = Logger2.DEBUG;
    protected ViewGroup detailLayout;

    public ViewGroup getDetailLayout() {
        return detailLayout;
    }

    public Context getContext() {
        return detailLayout == null ? null : detailLayout.getContext();
    }

    /** The strategy that puts detailLayout into the ad layout. */
    public PresenterLifecycle getController() {
        return null;
    }

    @Override
    public PresenterLifecycle getLifecycle() {
        return getController();
    }

    /** The views that make up the ad, key 0 the detail layout. */
    public SparseArray<View> getAdViews() {
        SparseArray<View> views = new SparseArray<>();
        views.put(0, detailLayout);
        return views;
    }

    @Override
    public SparseArray<View> getViewCache() {
        return getAdViews();
    }

    @Override
    public ViewGroup getParentView() {
        return detailLayout;
    }

    @Override
    public ImageView getImageView() {
        return null;
    }

    public ImageView getShareImage() {
        return getImageView();
    }

    public ImageView getLargePicture() {
        return getImageView();
    }

    public ImageView getSmallIcon() {
        return null;
    }

    /** The "AD" mark of the ad. */
    public ImageView getAdLogo() {
        return null;
    }

    public ImageView getSignalImage() {
        return getAdLogo();
    }
}
