/*
 * Lists the sub-filter thumbnails of one camera sticker and, on a tap, switches the sticker's
 * sub-filter and its strength. Callers hand in the sticker through setSelectedSticker, which feeds
 * the adapter once onCreateView has built it. The host activity found in onViewCreated decides
 * whether a tap updates the post-processing filter controller or the camera's filter fragment. Two
 * static fields, the current sticker key and a per-key alpha map, are shared by every instance, so
 * a chosen strength is reused when the same sub-filter is picked again.
 */
package com.renvozo.app.meitucamera;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.settings.CameraSettings;
import app.material.AddressableMaterial;
import app.picture.preview.PicturePreviewController;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.view.FirstItemTopDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import frame.GlideRequestsFactory;

public class FilterSelectorFragment extends BaseFragment {
    private List<String> thumbnails = new ArrayList<>();
    private ActivityCamera cameraActivity;
    private BaseFaceFragment subFilterHost;
    /**
     * Key in the form materialId.innerARIndex, such as 1203.2, written on each sticker change and
     * each tap.
     */
    public static String currentStickerKey;
    private FilterAdapter adapter;
    private Drawable placeholder;
    private RoundedCorners cornerTransform; // 缩略图圆角
    /**
     * True only until onCreate reads arguments: when arguments exist, the missing-key default is
     * false, so newInstance leaves this false.
     */
    private boolean fromPreview = true;
    private PicturePreviewController callback;
    private PhotoInfoBean photoInfo;
    /**
     * Set only when the host is a post-processing activity; its presence selects the
     * post-processing path in onItemClicked.
     */
    private BasePicturePostProcessActivity postProcessActivity;

    /**
     * Filter strength per currentStickerKey, filled on the first tap of a key with the sticker's
     * default sub-filter alpha.
     */
    public static HashMap<String, Integer> filterAlphaMap = new HashMap<>();

    @NonNull
    public static FilterSelectorFragment newInstance(@Nullable PhotoInfoBean photoInfoBean) {
        FilterSelectorFragment fragment = new FilterSelectorFragment();
        Bundle bundle = new Bundle();
        // A null PhotoInfoBean is allowed and makes photoInfo null in onCreate.
        bundle.putParcelable("key_photo_info_bean", photoInfoBean);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static FilterSelectorFragment newInstanceFromPreview(boolean fromPreview) {
        FilterSelectorFragment fragment = new FilterSelectorFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_is_from_preview", fromPreview);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initResources() {
        placeholder = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.meitu_camera__sticker_default_gray);
        // Corner radius of 60 dp converted to pixels, for example 180 px at density 3.0.
        float corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        cornerTransform = new RoundedCorners((int) corner);
    }

    /**
     * 设置美化的 Sticker 子类别选择列表时默认选中条目
     */
    public void setSelectedSticker(CameraSticker sticker) {

        // A null sticker leaves the previous key in place but still clears the list when the
        // adapter exists.
        if (sticker != null) {
            currentStickerKey = sticker.getMaterialId() + "." + sticker.getInnerARIndex();
        }
        // Before onCreateView the adapter is null, so the sticker is not kept and only the key
        // changes.
        if (adapter != null) {
            adapter.setSticker(sticker);
            adapter.notifyDataSetChanged();
        }
    }

    public void setCallback(PicturePreviewController callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initResources();

        Bundle bundle = getArguments();
        if (bundle != null) {
            photoInfo = bundle.getParcelable("key_photo_info_bean");
            fromPreview = bundle.getBoolean("key_is_from_preview");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_camera__fragment_sub_filter_selector, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_sub_filter_selector);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FirstItemTopDecoration(12));
        // Starts with the empty thumbnails list and selection 0, so nothing shows until setSticker
        // supplies items.
        adapter = new FilterAdapter(thumbnails, 0);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A host of any other type leaves both activity fields null, so taps change the selection,
        // key and stored alpha but reach no filter host.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ActivityCamera) {
                cameraActivity = (ActivityCamera) activity;
            } else if (activity instanceof BasePicturePostProcessActivity) {
                postProcessActivity = (BasePicturePostProcessActivity) activity;
                // Replaces any callback passed in through setCallback.
                callback = postProcessActivity.getPostProcessController();
            }
        }
    }

    /**
     * 子滤镜选项列表的适配器
     */
    class FilterAdapter extends SelectableAdapter {
        private CameraSticker sticker;

        FilterAdapter(List list, int defaultSelection) {
            super(list, defaultSelection);
        }

        @Override
        public BaseItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // With a null root, the layout_ attributes on the item layout's root view are ignored.
            View view = View.inflate(viewGroup.getContext(),
                    R.layout.meitu_camera__recyclerview_item_sub_filter, null);
            // Click handling is wired in onBindViewHolder, so no listener is given to the holder.
            BaseItemViewHolder viewHolder = new ItemViewHolder(view, null);

            viewHolder.selectedOverlay = view.findViewById(R.id.fl_selected);
            viewHolder.thumbnailView = view.findViewById(R.id.pic_iv);
            return viewHolder;
        }

        private void onItemClicked(int position, View view) {
            // Analytics fire only when the tap changes the selection; the label is
            // materialId.(position+1), so position 0 of material 1203 reports 1203.1, and
            // fromPreview picks the before or after event.
            if (getSelectedPosition() != position) {
                long stickerMaterialId = sticker.getMaterialId();
                EventReporter.onEvent("camera_effectswitchclic", "滤镜", String.valueOf(stickerMaterialId + "." + (position + 1)));
                if (fromPreview) {
                    EventReporter.onEvent("camera_filterclickbef", "滤镜", String.valueOf(sticker.getMaterialId() + "." + (position + 1)));
                } else {
                    EventReporter.onEvent("camera_filterclickaft", "滤镜", String.valueOf(sticker.getMaterialId() + "." + (position + 1)));
                }
            }
            // The selection call and the filter apply below also run when the already selected
            // item is tapped again.
            selectPosition(position, true);
            if (sticker != null) {
                sticker.setCurrentARIndex(position);
                currentStickerKey = sticker.getMaterialId() + "." + sticker.getInnerARIndex();

                // 如果这个素材有map里面的值，取map里面的值，否则取默认值
                Integer alphaInt = filterAlphaMap.get(currentStickerKey);
                if (alphaInt == null) {
                    alphaInt = sticker.getSubFilterAlpha();
                }
                sticker.setFilterAlpha(alphaInt);
                filterAlphaMap.put(currentStickerKey, alphaInt);

                if (postProcessActivity != null) {
                    // Post-processing path: applies the sticker's material to meihuaFilter, then
                    // syncs the host's seek bar to the alpha before passing the sticker on.
                    CameraSettings.meihuaFilter.applyValue(new AddressableMaterial(sticker.getCategoryId()
                            , sticker.getSubCategoryId(), sticker.getMaterialId(), 0), true, true, false);

                    // Looked up on the first tap and then reused for the fragment's lifetime; it
                    // is cast to AdvancedFilterFragment to reach its seek bar.
                    if (subFilterHost == null) {
                        subFilterHost = postProcessActivity.getCaptureController();
                    }
                    AdvancedFilterFragment fragment = ((AdvancedFilterFragment) subFilterHost);

                    fragment.getSeekBar().setProgress(alphaInt);

                    subFilterHost.onStickerSelected(sticker);
                } else {
                    if (cameraActivity != null) {

                        if (subFilterHost == null) {
                            // Camera path: the filter fragment inside the camera effect fragment
                            // plays the same role.
                            subFilterHost = cameraActivity.getCameraEffectFragment().getFilterFragment();
                        }
                        AdvancedFilterFragment fragment = ((AdvancedFilterFragment) subFilterHost);

                        fragment.getSeekBar().setProgress(alphaInt);

                        subFilterHost.onStickerSelected(sticker);
                    }
                }
            }
        }

        public void setSticker(CameraSticker sticker) {
            this.sticker = sticker;
            if (sticker != null) {
                List<String> subStickerThumbnail = sticker.getSubStickerThumbnail();
                if (subStickerThumbnail != null) {
                    setItems(subStickerThumbnail);
                    currentStickerKey = sticker.getMaterialId() + "." + sticker.getInnerARIndex();
                }
                // Selection moves to the sticker's inner AR index even when it has no
                // sub-thumbnails and the old items remain.
                selectPosition(sticker.getInnerARIndex(), true);
            } else {
                // A null sticker empties the list.
                setItems(null);
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when the list is replaced.
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (getItems() == null) {
                return;
            }
            if (!(holder instanceof ItemViewHolder)) {
                return;
            }
            // Skips positions past the current items when the list shrank before this bind.
            if (getSize() <= position) {
                return;
            }
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // The listener captures the bound position; notifyDataSetChanged in setSelectedSticker
            // rebinds items so the captured position stays current.
            viewHolder.itemView.setOnClickListener(view -> {
                onItemClicked(position, view);
            });
            // INVISIBLE rather than GONE keeps the overlay's layout space.
            if (position == getSelectedPosition()) {
                viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedOverlay.setVisibility(View.INVISIBLE);
            }
            String thumbnail = (String) getItems().get(position);
            // Online thumbnails load as given. Local ones go through MyAppGlideModule.withAssetPrefix
            // and skip the error call. Both load with disk caching off.
            if (sticker.isOnline()) {
                GlideRequestsFactory
                        .with(FilterSelectorFragment.this)
                        .load(thumbnail)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(cornerTransform)
                        .error(placeholder)
                        .placeholder(placeholder)
                        .into(viewHolder.thumbnailView);
            } else {
                GlideRequestsFactory
                        .with(FilterSelectorFragment.this)
                        .load(MyAppGlideModule.withAssetPrefix(thumbnail))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(cornerTransform)
                        .placeholder(placeholder)
                        .into(viewHolder.thumbnailView);
            }
        }
    }

    /**
     * Holder fields are filled in onCreateViewHolder, not in the constructor.
     */
    static class BaseItemViewHolder extends SelectableViewHolder {
        ImageView thumbnailView;
        View selectedOverlay;

        BaseItemViewHolder(View itemView, @Nullable View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * The only holder type onBindViewHolder draws; other holders are skipped.
     */
    public static class ItemViewHolder extends BaseItemViewHolder {
        ItemViewHolder(View itemView, @Nullable View.OnClickListener listener) {
            super(itemView, listener);
        }
    }
}
