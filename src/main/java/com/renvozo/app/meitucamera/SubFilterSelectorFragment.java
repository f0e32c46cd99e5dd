/*
 * Lists the thumbnails of one sticker's sub-variants and switches the sticker between them.
 * bindSticker passes a CameraSticker to the adapter, which uses its thumbnail paths as rows and
 * selects the sticker's inner AR index. A tap on a different row reports the switch, stores the
 * index on the sticker, restores that variant's progress from the static progressCache and applies
 * it to the StickerSelectorFragment listeners. Any tap that gets that far also saves the index and
 * reapplies the sticker through onStickerSelected, which does nothing until onViewCreated has set
 * mActivity and shows a guide video dialog once per guide path.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.view.FirstItemTopDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.camera.dialog.ArGuideDialogFragment;
import frame.GlideRequestsFactory;
import app.prefs.PreferenceUtils;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import app.camera.settings.CameraSettings;

/**
 * 贴纸二级面板选择器
 */
public class SubFilterSelectorFragment extends BaseCameraFragment {
    private ActivityCamera mActivity;
    private RecyclerView mRvSubStickerSelector;

    /**
     * Optional receivers of the restored progress; either or both may be null.
     */
    @Nullable
    private StickerSelectorFragment mListener;

    @Nullable
    private StickerSelectorFragment mSecondListener;

    private RoundedCorners mTransform;
    private Drawable mPlaceholderDrawable;
    /**
     * Starts empty and is the list the adapter is built with; setSticker later replaces the
     * adapter's items.
     */
    private List<String> mItems = new ArrayList<>();
    private StickerAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_camera__fragment_sub_filter_selector, container, false);
        mRvSubStickerSelector = rootView.findViewById(R.id.rv_sub_filter_selector);
        mRvSubStickerSelector.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        mRvSubStickerSelector.addItemDecoration(new FirstItemTopDecoration(12));
        // Position 0 is selected by default until a sticker is bound.
        mAdapter = new StickerAdapter(mItems, 0);
        mRvSubStickerSelector.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.isAdded()) {
            // mActivity stays null if the fragment is not added, and the cast requires an
            // ActivityCamera host.
            mActivity = (ActivityCamera) getContext();
        }
    }

    private void initResources() {
        //初始化默认占位符和圆角变换
        mPlaceholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_gray);
        // Converts 60dp to pixels for the corner radius, e.g. 180 px at a density of 3.0.
        mTransform = new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
    }

    /**
     * For a CameraSticker, fills its extra fields and applies it under the camera sticker category
     * before checking for a guide.
     */
    public void onStickerSelected(final MaterialEntity materialEntity) {
        if (mActivity == null) {
            return;
        }

        if (materialEntity instanceof CameraSticker) {
            CameraSticker cameraSticker = (CameraSticker) materialEntity;
            cameraSticker.initExtraFieldsIfNeed();
            mActivity.applyStickerWithCategory(cameraSticker, Category.CAMERA_STICKER);
        }

        // A null entity passes the instanceof check above and fails here with a
        // NullPointerException before any guide lookup.
        Objects.requireNonNull(materialEntity);
        final MaterialEntity materialEntityTemp = materialEntity;
        final String guidePath = materialEntityTemp.getContentDir() + "/guide.mp4";
        //第一次选中会出现引导提示
        if (new File(guidePath).exists() && !PreferenceUtils.getBooleanDefault(getHostActivity(), guidePath) && materialEntityTemp instanceof CameraSticker) {
            final CameraSticker cameraSticker = (CameraSticker) materialEntityTemp;
            // The tips text is taken for the sticker's current inner AR index.
            final ArGuideDialogFragment dialog = ArGuideDialogFragment.newInstance(guidePath, cameraSticker.getARTipsText(cameraSticker.getInnerARIndex()));
            dialog.setDismissCallback(() -> onArGuideDismissed());
            FragmentActivity activity = getHostActivity();
            Objects.requireNonNull(activity);
            dialog.show(activity.getSupportFragmentManager(), "ArGuideDialogFragment");

            PreferenceUtils.putBoolean(getHostActivity(), guidePath, true);
        }
    }

    private static void onArGuideDismissed() {
        // empty
    }

    /**
     * Raw SelectableAdapter whose items are thumbnail path strings for the sticker in mSticker.
     */
    class StickerAdapter extends SelectableAdapter {

        private CameraSticker mSticker;

        StickerAdapter(List items, int defaultSelectedPosition) {
            super(items, defaultSelectedPosition);
        }

        /**
         * Re-tapping the selected row skips the report and progress steps but still saves the
         * index and reapplies the sticker. A tap on a different row while no sticker is bound
         * returns at once.
         */
        private void onItemClicked(int position, View view) {
            if (getSelectedPosition() != position) {
                if (null == mSticker) return;

                HashMap<String, String> map = new HashMap<>(2);
                int arTab = CameraSettings.arTab.getInt();
                // -1 leaves out the ARtab entry. Otherwise tabs 0, 1 and 2 become -3, -2 and -1,
                // tabs 4 and 5 become 2 and 3, and any other tab, 3 included, becomes 1.
                if (arTab != -1) {
                    int tabValue;
                    switch (arTab) {
                        case 0:
                            tabValue = -3;
                            break;
                        case 1:
                            tabValue = -2;
                            break;
                        case 2:
                            tabValue = -1;
                            break;
                        case 4:
                            tabValue = 2;
                            break;
                        case 5:
                            tabValue = 3;
                            break;
                        default:
                            tabValue = 1;
                            break;
                    }
                    map.put("ARtab", "" + tabValue);
                }
                // The row number is one-based, so the third row is sent as the material id
                // followed by ".3".
                map.put("动态贴纸", String.valueOf(mSticker.getMaterialId() + "." + (position + 1)));
                map.put("策略号", mSticker.getMaterialStrategy());
                EventReporter.onEvent("camera_arswitchclic", map);

                selectPosition(position, true);

                mSticker.setCurrentARIndex(position);

                if (mListener != null || mSecondListener != null) {
                    // The key combines the material id and the row position and is kept in the
                    // static currentKey.
                    currentKey = mSticker.getMaterialId() + position + "";
                    Integer selected = progressCache.get(currentKey);
                    // A missing or -1 entry falls back to 50, which is then written back so the
                    // key always holds a value.
                    if (null == selected) {
                        selected = defaultProgress;
                    } else if (selected == -1) {
                        selected = defaultProgress;
                    }
                    progressCache.put(currentKey, selected);

                    if (mListener != null) {
                        mListener.applyFaceProgress(selected, true);
                        NodeSeekBar seekBar = (NodeSeekBar) mListener.getSeekBar();
                        seekBar.setStandardValue(defaultProgress);
                    }

                    if (mSecondListener != null) {
                        mSecondListener.applyFaceProgress(selected, true);
                        NodeSeekBar seekBar = (NodeSeekBar) mSecondListener.getSeekBar();
                        seekBar.setStandardValue(defaultProgress);
                    }
                }
            }

            // Saved for every tap that reaches this point, including a re-tap of the selected row.
            PreferenceUtils.putInt(getContext(), "camera_face_index", position);

            CameraSticker cameraSticker = this.mSticker;
            if (cameraSticker != null) {
                //选择贴纸
                onStickerSelected(cameraSticker);
            }
        }

        @Override
        public BaseStickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_sub_sticker, null);
            // No listener is passed here; onBindViewHolder sets the click handler on each row
            // instead.
            StickerViewHolder res = new StickerViewHolder(itemView, null);
            res.strokeView = itemView.findViewById(R.id.stroke_iv);
            res.picView = itemView.findViewById(R.id.pic_iv);
            return res;
        }

        /**
         * A null thumbnail list keeps the previous items but still selects the sticker's inner AR
         * index, and a null sticker clears the items. The caller, bindSticker, refreshes the list
         * afterwards.
         */
        public void setSticker(CameraSticker mSticker) {
            this.mSticker = mSticker;
            if (mSticker != null) {
                List<String> thumbnail = mSticker.getSubStickerThumbnail();
                if (thumbnail != null) {
                    //设置子缩略图
                    setItems(thumbnail);
                }
                //刷新子状态
                super.selectPosition(mSticker.getInnerARIndex(), true);
            } else {
                setItems(null);
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Rows are skipped when there are no items, when the holder is of another type, or
            // when the position is at or past the item count.
            if (null == getItems()) {
                return;
            }

            if (!(holder instanceof StickerViewHolder)) {
                return;
            }

            // 判断当前所显示的子贴纸数据长度是否大于position
            if (getSize() <= position) {
                return;
            }
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
            // The lambda captures the position at bind time, and each bind replaces the previous
            // listener.
            stickerViewHolder.itemView.setOnClickListener((v) -> onItemClicked(position, v));

            if (position == getSelectedPosition()) {
                stickerViewHolder.strokeView.setVisibility(View.VISIBLE);
            } else {
                stickerViewHolder.strokeView.setVisibility(View.INVISIBLE);
            }
            String thumbnailPath = (String) getItems().get(position);

            // Online stickers load the path as given and show the placeholder on error. Offline
            // paths get the asset prefix and set no error drawable. Both skip the disk cache.
            if (mSticker.isOnline()) {
                GlideRequestsFactory.with(SubFilterSelectorFragment.this)
                        .load(thumbnailPath)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(mTransform)
                        .error(mPlaceholderDrawable)
                        .placeholder(mPlaceholderDrawable)
                        .into(stickerViewHolder.picView);
            } else {
                GlideRequestsFactory.with(SubFilterSelectorFragment.this)
                        .load(MyAppGlideModule.withAssetPrefix(thumbnailPath))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(mTransform)
                        .placeholder(mPlaceholderDrawable)
                        .into(stickerViewHolder.picView);
            }
        }

        /**
         * Item ids are simply the positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public static class StickerViewHolder extends BaseStickerViewHolder {

        StickerViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Both image views are filled in by onCreateViewHolder rather than by this constructor.
     */
    static class BaseStickerViewHolder extends SelectableViewHolder {

        //选择状态的外圈
        ImageView strokeView;

        //内容图片
        ImageView picView;

        BaseStickerViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Does nothing before onCreateView has created mAdapter.
     */
    public void bindSticker(CameraSticker cameraSticker) {
        if (mAdapter != null) {
            mAdapter.setSticker(cameraSticker);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress used for a variant with no cached value, and the standard value given to the seek
     * bars.
     */
    private final int defaultProgress = 50;

    /**
     * Static, so it is shared by every instance and kept for the life of the process; keys are
     * material id plus row position.
     */
    public static HashMap<String, Integer> progressCache = new HashMap<>();

    /**
     * The key most recently written by a row switch.
     */
    public static String currentKey;

    public void setListener(StickerSelectorFragment listener) {
        mListener = listener;
    }

    public void setSecondListener(StickerSelectorFragment listener) {
        mSecondListener = listener;
    }

    public static SubFilterSelectorFragment newInstance() {
        return new SubFilterSelectorFragment();
    }
}
