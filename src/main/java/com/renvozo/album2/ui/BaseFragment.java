/*
 * Base class for album fragments that share a host, thumbnail sizes and a rule for reloading when
 * the fragment returns. onAttach finds a GalleryHost, checking the context first and then the
 * parent fragment. The scroll-listener, image-loading and image-display helpers forward to that
 * host and fall back to defaults when there is none. onCreate caches the inflater and two
 * thumbnail dimensions for subclasses. When the fragment resumes after a pause, it calls the
 * subclass's loadData unless setAutoLoad(false) was called.
 */
package com.renvozo.album2.ui;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvozo.framework.R;

/**
 * Fragment for Album
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Callbacks the surrounding activity or parent fragment supplies: one for list scrolling, one
     * for deciding whether images load, and one for drawing one image into a view.
     */
    public interface GalleryHost {
        AbsListView.OnScrollListener createScrollListener();

        boolean canLoadImages();

        void displayImage(String path, ImageView imageView);
    }

    protected LayoutInflater layoutInflater;
    protected int thumbnailSize;
    protected int thumbnailSpacing;
    private GalleryHost host;
    // Fragment can start LoadingData Himself
    private boolean autoLoad = true;

    /**
     * Set by onPause, so the first onResume, which follows no pause, does not call loadData; only
     * a return from a pause does.
     */
    private boolean paused = false;

    /**
     * Drops the runnable without running it when getSafeActivity returns null, that is, when the
     * fragment is detached or the activity is finishing or destroyed.
     */
    public void postToUiThread(@NonNull Runnable r) {
        Activity activity = getSafeActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host activity wins over a host parent fragment because the context is checked first.
        // If neither implements GalleryHost, host is left unassigned and the helpers use their
        // fallbacks.
        if (activity instanceof GalleryHost) {
            host = (GalleryHost)activity;
        }
        else {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof GalleryHost) {
                host = (GalleryHost)parentFragment;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = getLayoutInflater(savedInstanceState);
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            if (autoLoad) {
                loadData();
            }
        }
    }

    protected abstract void loadData();

    protected AbsListView.OnScrollListener getScrollListener() {
        if (host != null) {
            return host.createScrollListener();
        }
        return null;
    }

    public Activity getSafeActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * Defaults to true, so images load when no host is attached.
     */
    protected boolean shouldLoadImages() {
        if (host != null) {
            return host.canLoadImages();
        }
        return true;
    }

    /**
     * Without a host the call does nothing and the view keeps whatever image it already shows.
     */
    protected void loadImage(ImageView imageView, String imageUrl) {
        if (host != null) {
            host.displayImage(imageUrl, imageView);
        }
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /** The host activity while it is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) getSafeActivity();
    }
}
