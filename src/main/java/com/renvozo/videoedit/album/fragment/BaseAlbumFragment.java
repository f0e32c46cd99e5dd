/*
 * Base class for the album child fragments. It holds the ImageSelectListener they report to and an
 * AlbumViewModel that a parent can hand in through setViewModel; otherwise the view model is taken
 * from the host activity on first use.
 */
package com.renvozo.videoedit.album.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import com.renvozo.util.ActivityUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import selection.ImageSelectListener;
import app.album.AlbumViewModel;

public abstract class BaseAlbumFragment extends Fragment {
    protected ImageSelectListener listener;
    /**
     * Null until set or first fetched, then cached.
     */
    private AlbumViewModel viewModel;

    public ImageSelectListener getListener() {
        return listener;
    }

    /**
     * Fetching through ViewModelProviders.of(activity) gives every fragment of the same activity
     * the same AlbumViewModel instance.
     */
    @NonNull
    public AlbumViewModel getViewModel() {
        if (viewModel == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                viewModel = ViewModelProviders.of(activity).get(AlbumViewModel.class);
            }
        }
        return viewModel;
    }

    public void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    public void setViewModel(AlbumViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * The default has no list and returns null.
     */
    public RecyclerView getRecyclerView() {
        return null;
    }

    /** The host activity while this fragment is added and the activity is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        return isAdded() && ActivityUtils.isActivityValid(activity) ? activity : null;
    }
}
