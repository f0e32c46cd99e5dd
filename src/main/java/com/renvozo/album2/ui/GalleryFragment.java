/*
 * Shows one bucket's images as full-size pages in a ViewPager. The list loads on a background
 * thread and is applied on the UI thread only if the bucket is still the one asked for. Each page
 * shown refreshes the select checkbox against the shared ImageListManager and reports the image,
 * position and count to the GalleryListener, which also hears the back, process, add and select
 * buttons. The bucket may be set before or after the view exists: setBucketAndPosition loads at
 * once when the pager is there, otherwise onViewCreated does. An optional thumbnail strip mirrors
 * the list, and tapping a thumbnail moves the pager.
 */
package com.renvozo.album2.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.framework.R;

import java.util.ArrayList;
import java.util.List;

import app.gallery.ImageListManager;

/**
 * Full-size pages of one bucket's images: the listener hears page changes, selection, the process
 * menu and the way back; an optional strip of thumbnails and a select bar sit under the pages.
 */
public class GalleryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * onAttach adopts the host activity as this listener only when none was set through
     * setListener2 first.
     */
    public interface GalleryListener {
        void onBucketEmpty();

        void onBackPressed2();

        void onProcessMenuClick(ImageInfo imageInfo);

        boolean onAddToPuzzle(BucketInfo bucketInfo, ImageInfo imageInfo, int position);

        void onCancelClick();

        void onPageChanged(ImageInfo imageInfo, int position, int count);

        void onRightNaviClick();

        void onItemSelectChanged(BucketInfo bucketInfo, ImageInfo imageInfo, int position, boolean isSelected);

        void onHiddenChanged2(BucketInfo bucketInfo, ImageInfo imageInfo, boolean hidden);
    }

    /** Told the number of selected images whenever the selection changes. */
    public interface BucketCallback {
        void onSelectedCountChanged(int count);
    }

    /**
     * Argument keys written by newInstance; KEY_VIDEO is read in loadData and KEY_SELECT_BAR in
     * onAttach.
     */
    private static final String KEY_FROM_TO = "key_from_to";
    private static final String KEY_VIDEO = "key_need_video";
    private static final String KEY_SELECT_BAR = "key_show_select_bar";

    @Nullable
    private GalleryListener listener;
    @Nullable
    private BucketCallback bucketCallback;
    @Nullable
    private ImageListManager selectedImages;
    /**
     * The list both the pager adapter and the thumbnail strip read; it is replaced only in
     * showImages, on the UI thread.
     */
    private final List<ImageInfo> images = new ArrayList<>();
    private BucketInfo bucket;
    /**
     * The page asked for; showImages clamps it to the loaded list.
     */
    private int pendingPosition;
    private boolean thumbnailEnabled;
    private boolean selectBarShown;
    private ViewPager pager;
    private CheckBox selectBox;
    private View selectBar;
    private LinearLayout thumbnails;
    private View thumbnailStrip;

    public static GalleryFragment newInstanceFromActivity(Activity from, int fromTo, boolean showSelectBar) {
        // Builds with needVideo false.
        return newInstance(fromTo, false, showSelectBar);
    }

    public static GalleryFragment newVideoSelectInstance(boolean showSelectBar) {
        // Builds with fromTo 0 and needVideo true.
        return newInstance(0, true, showSelectBar);
    }

    private static GalleryFragment newInstance(int fromTo, boolean needVideo, boolean showSelectBar) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_FROM_TO, fromTo);
        args.putBoolean(KEY_VIDEO, needVideo);
        args.putBoolean(KEY_SELECT_BAR, showSelectBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking for null first lets a listener given through setListener2 before attach take
        // precedence over the activity.
        if (listener == null && context instanceof GalleryListener) {
            listener = (GalleryListener) context;
        }
        // Read again on every attach; toggleSelectBar can change it afterwards.
        selectBarShown = getArguments() != null && getArguments().getBoolean(KEY_SELECT_BAR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_album__fragment_gallery, container, false);
        pager = root.findViewById(R.id.gallery_pager);
        selectBox = root.findViewById(R.id.gallery_select);
        selectBar = root.findViewById(R.id.gallery_select_bar);
        thumbnails = root.findViewById(R.id.gallery_thumbnails);
        thumbnailStrip = root.findViewById(R.id.gallery_thumbnail_strip);
        root.findViewById(R.id.gallery_back).setOnClickListener(this);
        root.findViewById(R.id.gallery_process).setOnClickListener(this);
        root.findViewById(R.id.gallery_add).setOnClickListener(this);
        selectBox.setOnClickListener(this);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        selectBar.setVisibility(selectBarShown ? View.VISIBLE : View.GONE);
        // Applies a setThumbnailEnabled call made before the view existed; the strip's contents
        // come once data is shown.
        thumbnailStrip.setVisibility(thumbnailEnabled ? View.VISIBLE : View.GONE);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A bucket set before the view existed had its load put off in setBucketAndPosition; it
        // runs here.
        if (bucket != null) {
            loadData();
        }
    }

    /** Shows the bucket's images from the given one on; they load off the main thread. */
    public void setBucketAndPosition(BucketInfo bucketInfo, int position) {
        bucket = bucketInfo;
        pendingPosition = position;
        if (pager != null) {
            loadData();
        }
    }

    @Override
    protected void loadData() {
        // Captured so showImages can tell whether the bucket changed while the thread was loading.
        final BucketInfo target = bucket;
        final Context context = getContext();
        // With no bucket, or no context because the fragment is detached, nothing loads.
        if (target == null || context == null) {
            return;
        }
        final boolean needVideo = getArguments() != null && getArguments().getBoolean(KEY_VIDEO);
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            // The result may be null; showImages treats that as an empty bucket.
            final List<ImageInfo> loaded = MediaUtil.getImagesInBucket(app, target.getBucketId(), needVideo, shouldLoadImages());
            postToUiThread(() -> showImages(target, loaded));
        }, "GalleryLoad").start();
    }

    private void showImages(BucketInfo target, @Nullable List<ImageInfo> loaded) {
        // A stale result is dropped: a newer setBucketAndPosition replaced the bucket, or there is
        // no pager to show it in.
        if (target != bucket || pager == null) {
            return;
        }
        images.clear();
        if (loaded != null) {
            images.addAll(loaded);
        }
        // Must come before setCurrentItem; since getItemPosition returns POSITION_NONE, every
        // existing page is rebuilt from the new list.
        pager.getAdapter().notifyDataSetChanged();
        fillThumbnails();
        // An empty bucket is reported to the listener and no page change is reported.
        if (images.isEmpty()) {
            if (listener != null) {
                listener.onBucketEmpty();
            }
            return;
        }
        // Clamps into the list: pendingPosition 7 with 5 images gives 4, and any position on an
        // empty list never reaches here.
        int position = Math.max(0, Math.min(pendingPosition, images.size() - 1));
        // setCurrentItem fires onPageSelected only when the page actually changes, e.g. not on a
        // first load at position 0, so in that case onPageShown is called directly to still
        // refresh the checkbox and tell the listener.
        boolean pageMoves = pager.getCurrentItem() != position;
        pager.setCurrentItem(position, false);
        if (!pageMoves) {
            onPageShown(position);
        }
    }

    private void onPageShown(int position) {
        ImageInfo image = getCurrentImage();
        if (image == null) {
            return;
        }
        updateSelectCheckbox();
        if (listener != null) {
            listener.onPageChanged(image, position, images.size());
        }
    }

    private void fillThumbnails() {
        if (thumbnails == null) {
            return;
        }
        thumbnails.removeAllViews();
        if (!thumbnailEnabled) {
            return;
        }
        // Uses thumbnailSize when positive, otherwise each thumbnail wraps its content.
        int size = thumbnailSize > 0 ? thumbnailSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        for (int i = 0; i < images.size(); i++) {
            final int index = i;
            ImageView thumb = new ImageView(thumbnails.getContext());
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // The loop index is copied into a final local so each click listener keeps its own
            // page.
            thumb.setOnClickListener(v -> pager.setCurrentItem(index));
            loadImage(thumb, images.get(i).getImagePath());
            thumbnails.addView(thumb);
        }
    }

    /** The image on the current page, or null while none is shown. */
    @Nullable
    public ImageInfo getCurrentImage() {
        if (pager == null || images.isEmpty()) {
            return null;
        }
        int position = pager.getCurrentItem();
        // Guards a current item outside the list, such as one left over after a shorter list
        // arrives.
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    /** Checks the box when the current image is among the selected ones. */
    public void updateSelectCheckbox() {
        ImageInfo image = getCurrentImage();
        if (selectBox != null) {
            // Checked only when the manager's indexOf finds the image.
            selectBox.setChecked(image != null && selectedImages != null && selectedImages.indexOf(image) >= 0);
        }
    }

    public void toggleSelectBar(boolean show) {
        selectBarShown = show;
        if (selectBar != null) {
            selectBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setThumbnailEnabled(boolean enabled) {
        thumbnailEnabled = enabled;
        if (thumbnailStrip != null) {
            thumbnailStrip.setVisibility(enabled ? View.VISIBLE : View.GONE);
            fillThumbnails();
        }
    }

    public void setListener2(@Nullable GalleryListener listener) {
        this.listener = listener;
    }

    public void setBucketCallback(@Nullable BucketCallback callback) {
        this.bucketCallback = callback;
    }

    public void setSelectedAdapter(@Nullable ImageListManager selected) {
        this.selectedImages = selected;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (listener != null) {
            // Bucket and current image may be null here if nothing has been loaded.
            listener.onHiddenChanged2(bucket, getCurrentImage(), hidden);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener every click, including the checkbox, is ignored.
        if (listener == null) {
            return;
        }
        int id = v.getId();
        ImageInfo image = getCurrentImage();
        if (id == R.id.gallery_back) {
            listener.onBackPressed2();
        } else if (id == R.id.gallery_process) {
            listener.onProcessMenuClick(image);
        } else if (id == R.id.gallery_add && image != null) {
            listener.onAddToPuzzle(bucket, image, pager.getCurrentItem());
        } else if (id == R.id.gallery_select && image != null) {
            // The CheckBox has already toggled itself before onClick, so isChecked is the wanted
            // new state; updateSelectCheckbox then resets the box to what the selection really
            // holds, reverting it if the listener did not select.
            listener.onItemSelectChanged(bucket, image, pager.getCurrentItem(), selectBox.isChecked());
            updateSelectCheckbox();
            if (bucketCallback != null && selectedImages != null) {
                // The count is read after the listener has changed the selection.
                bucketCallback.onSelectedCountChanged(selectedImages.getImages().size());
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is its ImageView itself.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadImage(page, images.get(position).getImagePath());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged discard and recreate every page, so a new
            // list never shows an old image.
            return POSITION_NONE;
        }
    }
}
