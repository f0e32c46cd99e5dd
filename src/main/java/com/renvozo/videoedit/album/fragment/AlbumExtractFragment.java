/*
 * Lets the user pick one image from an album and passes its path to an ExtractListener. onCreate
 * resolves the starting bucket from the arguments and prepares a thumbnail grid child.
 * onViewCreated attaches the grid and hides the gallery preview child, and onResume asks the
 * shared view model to load that bucket or the first one. Both children report picks through one
 * ImageSelectListener: a grid pick extracts at once, while a preview opens the gallery with a
 * bottom bar whose button confirms the pick. The grid's layout state can be kept across instances
 * in static fields keyed by bucket path.
 */
package com.renvozo.videoedit.album.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.videoedit.R;

import album.MediaGridFragment;
import selection.ImageSelectListener;

import java.io.File;
import java.util.List;

public class AlbumExtractFragment extends BaseAlbumFragment {
    /**
     * These two are static, so they outlive this instance and are shared by every
     * AlbumExtractFragment in the process. saveSelection writes them together, and
     * initThumbnailFragment reads them only as a pair.
     */
    private static Parcelable savedThumbnailState;
    private static String savedBucketPath;
    private MediaGridFragment thumbnailFragment;
    private GalleryAlbumFragment galleryFragment;
    private TextView extractButton = null;
    private FrameLayout bottomSelectLayout;
    private ExtractListener extractListener = null;
    /**
     * The last image picked in the grid or shown in the gallery; both the extract button and the
     * direct-extract path read it.
     */
    private ImageInfo selectedImage = null;
    private BucketInfo bucket = null;
    /**
     * True only until the first onResume ends, so the view model can tell the first load from
     * later ones.
     */
    private boolean firstResume = true;

    private View.OnClickListener extractClickListener = v -> {
        // Only clicks on the extract button count, and only once both an image and a listener are
        // present.
        if (v.getId() == R.id.textview_bt_extract) {
            if (selectedImage != null && extractListener != null) {
                extractListener.onExtract(true, selectedImage.getImagePath());
            }
        }
    };

    /**
     * Runs from onCreate after bucket is resolved from the arguments, because the saved-state
     * check below compares against bucket's path.
     */
    private void initThumbnailFragment(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (savedInstanceState != null) {
            // On recreation, reuse the grid restored under this tag instead of building a second
            // one.
            thumbnailFragment = (MediaGridFragment) fragmentManager.findFragmentByTag("THUMBNAIL_FRAGMENT_TAG_IMAGE");
        }
        if (thumbnailFragment == null) {
            thumbnailFragment = MediaGridFragment.newInstanceWithOptions(2, true, false, true);
        }
        thumbnailFragment.setViewModel(getViewModel());

        // 同一相册时恢复上次保存的列表状态
        if (savedBucketPath != null && savedThumbnailState != null && bucket != null && savedBucketPath.equals(bucket.getBucketPath())) {
            thumbnailFragment.setSavedState(savedThumbnailState);
        }
    }

    /**
     * One trailing separator is trimmed, so "/sdcard/DCIM/" becomes "/sdcard/DCIM". Null, empty or
     * one-character paths such as "/" are not stored, so onCreate leaves bucket null and onResume
     * loads the first bucket.
     */
    public static AlbumExtractFragment newInstance(String defaultBucketPath) {
        AlbumExtractFragment fragment = new AlbumExtractFragment();
        Bundle args = new Bundle();
        if (defaultBucketPath != null && defaultBucketPath.length() > 1) {
            if (defaultBucketPath.endsWith(File.separator)) {
                defaultBucketPath = defaultBucketPath.substring(0, defaultBucketPath.length() - 1);
            }
            args.putString("ARG_DEFAULT_BUCKET_PATH", defaultBucketPath);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both children report to the same listener, and galleryFragment must already be looked up, so
     * this runs at the end of onViewCreated.
     */
    private void bindListeners() {
        thumbnailFragment.setListener(imageSelectListener);
        galleryFragment.setListener(imageSelectListener);
    }

    /**
     * Showing the gallery also shows the bottom bar with the extract button. Hiding both puts the
     * current bucket's name back into the view model's title data.
     */
    private void setGalleryVisible(boolean visible) {
        if (visible) {
            getChildFragmentManager().beginTransaction().show(galleryFragment).commitAllowingStateLoss();
            bottomSelectLayout.setVisibility(View.VISIBLE);
        } else {
            getChildFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
            bottomSelectLayout.setVisibility(View.GONE);
            //恢复显示当前相册标题
            BucketInfo selectedBucket = getViewModel().getSelectedBucket().getValue();
            if (selectedBucket != null) {
                getViewModel().bucketNameData.setValue(selectedBucket.getBucketName());
            }
        }
    }

    /**
     * Also set as the gallery's empty listener. It returns true only when it actually hid a
     * visible gallery, and then scrolls the grid to the gallery's current position.
     */
    public boolean hideGalleryIfShown() {
        if (galleryFragment != null && galleryFragment.isAdded() && !galleryFragment.isHidden()) {
            setGalleryVisible(false);
            if (thumbnailFragment != null && thumbnailFragment.getRecyclerView() != null) {
                thumbnailFragment.getRecyclerView()
                        .scrollToPosition(galleryFragment.getCurrentPosition());
            }
            return true;
        }
        return false;
    }

    /**
     * Saves only when both the grid and a bucket exist, so the stored state always travels with a
     * bucket path. The next instance for that path restores it in initThumbnailFragment.
     */
    public void saveSelection() {
        if (thumbnailFragment != null && bucket != null) {
            savedThumbnailState = thumbnailFragment.saveLayoutState();
            savedBucketPath = bucket.getBucketPath();
        }
    }

    public void setBucket(BucketInfo bucket) {
        this.bucket = bucket;
    }

    public void setExtractListener(ExtractListener extractListener) {
        this.extractListener = extractListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String path = args.getString("ARG_DEFAULT_BUCKET_PATH");
            if (path != null && path.length() > 0) {
                // If the lookup yields null, bucket stays null and onResume falls back to the
                // first bucket.
                bucket = MediaUtil.findBucketByPath(getContext(), path, false);
            }
        }
        initThumbnailFragment(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_thumbnail_and_extract, container, false);
    }

    /**
     * Reselects the bucket on every resume and passes firstResume, so only the first call is
     * marked. Without a context nothing loads, but the flag still flips.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            if (bucket == null) {
                getViewModel().loadFirstBucketAsync(getContext(), false, firstResume);
            } else {
                getViewModel().selectBucket(getContext(), bucket, false, firstResume);
            }
        }
        firstResume = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        extractButton = view.findViewById(R.id.textview_bt_extract);
        extractButton.setOnClickListener(extractClickListener);
        extractButton.setCompoundDrawables(null, null, null, null);
        extractButton.setCompoundDrawablePadding(0);
        extractButton.setText(R.string.choose_pic);
        bottomSelectLayout = view.findViewById(R.id.bottom_select_layout);
        bottomSelectLayout.setVisibility(View.GONE);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The tag matches the lookup in initThumbnailFragment, and the isAdded check keeps a
        // restored grid from being added twice.
        if (!thumbnailFragment.isAdded()) {
            ft.add(R.id.framelayout_video_thumbnails_container, thumbnailFragment, "THUMBNAIL_FRAGMENT_TAG_IMAGE");
        }
        ft.show(thumbnailFragment).commitAllowingStateLoss();

        // The gallery is found by its id, then put in select mode and hidden, which also hides the
        // bottom bar.
        galleryFragment = (GalleryAlbumFragment)getChildFragmentManager().findFragmentById(R.id.gallery_fragment);
        if (galleryFragment != null) {
            galleryFragment.setEmptyListener(this::hideGalleryIfShown);
            galleryFragment.setSelectMode(true);
            setGalleryVisible(false);
        }
        bindListeners();
    }

    private ImageSelectListener imageSelectListener = new ImageSelectListener() {
        @Override
        public void onImageSelected(@NonNull ImageInfo imageInfo, String path) {
            // With the gallery hidden, the pick came from the grid. With it shown, the pick only
            // updates the grid item and waits for the extract button.
            if (galleryFragment == null || galleryFragment.isHidden()) {
                selectedImage = imageInfo;
                // The bar is visible only alongside the gallery, so in this branch the pick is
                // normally extracted at once.
                if (bottomSelectLayout.getVisibility() == View.VISIBLE) {
                    if (extractButton != null) {
                        extractButton.setEnabled(selectedImage != null);
                    }
                } else {
                    if (selectedImage != null && extractListener != null) {
                        extractListener.onExtract(true, selectedImage.getImagePath());
                    }
                }
            } else {
                thumbnailFragment.updateItem(imageInfo);
                selectedImage = imageInfo;
            }
        }

        @Override
        public void onPreviewRequested(@NonNull List<ImageInfo> imageInfoList, int previewPosition, int mChooseType) {
            // previewPosition must index imageInfoList. The gallery opens at that item with the
            // given filter, the bottom bar appears, and that item becomes the selection for the
            // extract button to confirm.
            galleryFragment.setCurrentPosition(previewPosition);
            galleryFragment.setFilterType(mChooseType);
            galleryFragment.redispatchResource();
            setGalleryVisible(true);
            selectedImage = imageInfoList.get(previewPosition);
            thumbnailFragment.updateItem(selectedImage);
            if (extractButton != null) {
                extractButton.setEnabled(selectedImage != null);
            }
        }
    };

    public interface ExtractListener {
        void onExtract(boolean choose, String imagePath);
    }
}
