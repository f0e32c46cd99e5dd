package com.renvozo.album2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.framework.R;

import java.util.ArrayList;
import java.util.List;

import app.gallery.ImageListManager;

/**
 * The album's large preview: the pictures of one bucket page by page, a check box that puts the
 * shown picture into the selection, and a bar with the number selected. Its host hears every
 * change through GalleryListener.
 */
public class GalleryFragment extends Fragment {

    /** The host of the large preview. */
    public interface GalleryListener {
        void onBucketEmpty();

        void onBackPressed2();

        void onProcessMenuClick(ImageInfo imageInfo);

        boolean onAddToPuzzle(BucketInfo bucketInfo, ImageInfo imageInfo, int position);

        void onCancelClick();

        void onPageChanged(ImageInfo imageInfo, int position, int count);

        void onRightNaviClick();

        void onItemSelectChanged(BucketInfo bucketInfo, ImageInfo imageInfo, int position, boolean isChecked);

        void onHiddenChanged2(BucketInfo bucketInfo, ImageInfo imageInfo, boolean hidden);
    }

    /** Hears the number of pictures selected. */
    public interface BucketCallback {
        void onSelectedCountChanged(int count);
    }

    private static final String ARG_NEED_VIDEO = "arg_need_video";
    private static final String ARG_FROM_TO = "arg_from_to";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ImageInfo> images = new ArrayList<>();
    @Nullable
    private GalleryListener listener;
    @Nullable
    private BucketCallback bucketCallback;
    @Nullable
    private ImageListManager selection;
    private boolean autoLoad = true;
    private boolean thumbnailEnabled = true;
    @Nullable
    private BucketInfo bucket;
    private int position;
    private ViewPager pager;
    private CheckBox selectBox;
    private View selectBar;
    private TextView countText;
    private final GalleryAdapter adapter = new GalleryAdapter();

    /** A preview of pictures, and of videos too when asked. */
    public static GalleryFragment newVideoSelectInstance(boolean needVideo) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEED_VIDEO, needVideo);
        fragment.setArguments(args);
        return fragment;
    }

    /** The album page's preview; fromTo tells which module opened the album. */
    public static GalleryFragment newInstanceFromActivity(Activity activity, int fromTo, boolean needVideo) {
        GalleryFragment fragment = newVideoSelectInstance(needVideo);
        fragment.requireArguments().putInt(ARG_FROM_TO, fromTo);
        return fragment;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setListener2(@Nullable GalleryListener listener) {
        this.listener = listener;
    }

    public void setBucketCallback(@Nullable BucketCallback callback) {
        this.bucketCallback = callback;
    }

    public void setSelectedAdapter(@Nullable ImageListManager selection) {
        this.selection = selection;
    }

    /** Whether the small thumbnail of each page shows while the pages load. */
    public void setThumbnailEnabled(boolean enabled) {
        this.thumbnailEnabled = enabled;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_album__fragment_gallery, container, false);
        pager = root.findViewById(R.id.vp_gallery);
        selectBox = root.findViewById(R.id.cb_gallery_select);
        selectBar = root.findViewById(R.id.ll_gallery_select_bar);
        countText = root.findViewById(R.id.tv_gallery_selected_count);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                position = page;
                updateSelectCheckbox();
                if (listener != null) {
                    listener.onPageChanged(images.get(page), page, images.size());
                }
            }
        });
        selectBox.setOnClickListener(v -> onSelectClicked());
        root.findViewById(R.id.btn_gallery_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackPressed2();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (autoLoad && bucket != null) {
            loadImages();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (listener != null) {
            listener.onHiddenChanged2(bucket, getCurrentImage(), hidden);
        }
    }

    /** Shows the bucket's pictures from the given one on; they load off the main thread. */
    public void setBucketAndPosition(BucketInfo bucketInfo, int position) {
        this.bucket = bucketInfo;
        this.position = Math.max(0, position);
        if (pager != null) {
            loadImages();
        }
    }

    @Nullable
    public ImageInfo getCurrentImage() {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    public void toggleSelectBar(boolean visible) {
        if (selectBar != null) {
            selectBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The check box follows whether the shown picture is selected; the bar shows the count. */
    public void updateSelectCheckbox() {
        if (selectBox == null) {
            return;
        }
        ImageInfo current = getCurrentImage();
        selectBox.setChecked(current != null && selection != null && selection.indexOf(current) >= 0);
        int count = selection != null ? selection.getImages().size() : 0;
        countText.setText(String.valueOf(count));
    }

    private void onSelectClicked() {
        ImageInfo current = getCurrentImage();
        if (current == null || selection == null) {
            selectBox.setChecked(false);
            return;
        }
        boolean checked;
        if (selection.indexOf(current) >= 0) {
            selection.removeImage(current);
            checked = false;
        } else {
            checked = selection.addImage(current);
        }
        updateSelectCheckbox();
        if (listener != null) {
            listener.onItemSelectChanged(bucket, current, position, checked);
        }
        if (bucketCallback != null) {
            bucketCallback.onSelectedCountChanged(selection.getImages().size());
        }
    }

    private void loadImages() {
        final BucketInfo target = bucket;
        if (target == null || getContext() == null) {
            return;
        }
        final boolean needVideo = getArguments() != null && getArguments().getBoolean(ARG_NEED_VIDEO);
        final android.content.Context appContext = requireContext().getApplicationContext();
        new Thread(() -> {
            final List<ImageInfo> loaded = MediaUtil.getImagesInBucket(appContext, target.getBucketId(), needVideo, true);
            mainHandler.post(() -> onImagesLoaded(loaded));
        }, "GalleryFragment-load").start();
    }

    private void onImagesLoaded(List<ImageInfo> loaded) {
        if (!isAdded()) {
            return;
        }
        images.clear();
        if (loaded != null) {
            images.addAll(loaded);
        }
        adapter.notifyDataSetChanged();
        if (images.isEmpty()) {
            if (listener != null) {
                listener.onBucketEmpty();
            }
            return;
        }
        position = Math.min(position, images.size() - 1);
        pager.setCurrentItem(position, false);
        updateSelectCheckbox();
        if (listener != null) {
            listener.onPageChanged(images.get(position), position, images.size());
        }
    }

    private class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int page) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageInfo info = images.get(page);
            if (thumbnailEnabled) {
                Glide.with(imageView).load(info.getImagePath()).thumbnail(0.1f).into(imageView);
            } else {
                Glide.with(imageView).load(info.getImagePath()).into(imageView);
            }
            imageView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onProcessMenuClick(info);
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int page, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
