/*
 * Fragment panel for picking a sticker material and editing its size and color. Picking a material
 * in the horizontal list runs applyMaterial, which stores the material id as selectedKey, restores
 * that material's saved size and color into the seek bar and color bar, and updates which controls
 * are visible. It then sends the config path, size, RGBA color and tear type to the
 * CutoutRenderEffect listener. Later color picks and seek bar releases go to the same listener and
 * are saved per material in colorSettings, so switching back to a material restores its last
 * values.
 */
package app.sticker;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import bm.MaterialClickListener;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerCustomizeMaterialEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SelectorPanelAnimator;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.widget.HorizontalColorBar;

import app.material.defaults.DefaultMaterialFilter;

import java.util.HashMap;
import java.util.List;

import display.DensityUtils;
import frame.GlideRequestsFactory;

public class StickerEditFragment extends BaseMaterialFragment {

    /**
     * Fallback module id, replaced in newInstance and again in onCreate from the arguments, which
     * also default to 11.
     */
    private long moduleId = 11;

    /**
     * Receives every render change; each call site checks it for null before use.
     */
    private CutoutRenderEffect listener;

    private View seekBarLayout;

    private SeekBar sizeSeekBar;

    private HorizontalColorBar colorBar;



    /**
     * 颜色记录集
     */

    private volatile String selectedKey = String.valueOf(10151001000L);

    /**
     * Saved size and color per material id string; entries are created lazily on first load or
     * save and are only ever added, never removed.
     */
    private HashMap<String, ColorSettings> colorSettings = new HashMap<>();

    /**
     * 贴纸可自定义样式
     */
    private boolean isCustomizable(MaterialEntity materialEntity) {
        // Two ids are excluded from color customization; every other material shows the color bar
        // and the color chooser icon.
        return materialEntity.getMaterialId() != 10151001000L &&
                materialEntity.getMaterialId() != 10151001006L;
    }

    /**
     * Sets the size to 10 of 20, clears the color bar selection with -1, and presets black for two
     * materials and a fixed color for a third, before any user choice.
     */
    private void initDefaultColors() {
        sizeSeekBar.setProgress(10);

        colorBar.selectColorPosition(-1);

        ColorSettings settingsDots = new ColorSettings("10151001002");
        settingsDots.color = Color.BLACK;
        colorSettings.put(settingsDots.key, settingsDots);

        ColorSettings settingsLines = new ColorSettings("10151001003");
        settingsLines.color = Color.BLACK;
        colorSettings.put(settingsLines.key, settingsLines);

        ColorSettings settingsSmiley = new ColorSettings("10151001004");
        settingsSmiley.color = Color.parseColor("#FE653C");
        colorSettings.put(settingsSmiley.key, settingsSmiley);
    }

    /**
     * Keeps the module id both in a field and in the arguments, and onCreate reads it back from
     * the arguments.
     */
    public static StickerEditFragment newInstance(CutoutRenderEffect listener, long moduleId) {
        StickerEditFragment fragment = new StickerEditFragment();
        fragment.setListener(listener);
        fragment.moduleId = moduleId;
        Bundle bundle = new Bundle();
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.STICKER_MATERIAL.getSubModuleId());
        bundle.putLong("ARG_FOR_MODULE", moduleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(CutoutRenderEffect listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        final View root = inflater.inflate(R.layout.meitu_stickers__fragment_edit, null);

        seekBarLayout = root.findViewById(R.id.layout_seekbar);

        sizeSeekBar = root.findViewById(R.id.seek_bar_stickers_edit__size);
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        sizeSeekBar.setMax(20);

        final RecyclerView selector = root.findViewById(R.id.list_sticker_edit_selector);
        selector.setItemViewCacheSize(1);

        // Change animations are turned off so that the notifyDataSetChanged after each pick
        // redraws items without a fade.
        if (selector.getItemAnimator() instanceof SimpleItemAnimator) {
            final SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) selector.getItemAnimator();
            simpleItemAnimator.setSupportsChangeAnimations(false);
        }

        final MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500f);
        selector.setLayoutManager(layoutManager);
        selector.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                                       final RecyclerView.State state) {
                // Every item gets 12 dp of spacing on its right, the last one included.
                outRect.right = DensityUtils.dp2px(12);
            }
        });

        // The base class's panel animator is pointed at this list with its animation flag off.
        final SelectorPanelAnimator animator = panelAnimator;
        animator.attached = true;
        animator.materialRecycler = selector;
        animator.animateEnabled = false;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //取色器
        colorBar = view.findViewById(R.id.scroll_color);
        colorBar.setColorBarListener(colorBarListener);

        // Must run after both sizeSeekBar and colorBar exist; sizeSeekBar is found in
        // onCreateView, but colorBar is only found just above.
        initDefaultColors();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            moduleId = bundle.getLong("ARG_FOR_MODULE", 11);
        }
    }

    /**
     * @param materialEntity null to clear
     */
    private void updateViews(@Nullable MaterialEntity materialEntity) {
        // A null material leaves visibility as it was. Two ids hide the size seek bar, and the ids
        // rejected by isCustomizable hide the color bar.
        if (materialEntity != null) {
            if ((materialEntity.getMaterialId() == 10151001005L
                    || materialEntity.getMaterialId() == 10151001000L)) {
                seekBarLayout.setVisibility(View.GONE);
            } else {
                seekBarLayout.setVisibility(View.VISIBLE);
            }

            if (!isCustomizable(materialEntity)) {
                colorBar.setVisibility(View.GONE);
            } else {
                colorBar.setVisibility(View.VISIBLE);
            }
        }
    }

    //读取当前素材的编辑项
    private void loadColorSettings() {
        // Restores the stored size and color of selectedKey, creating defaults of size 10 and
        // white on first use. Before the stored color is selected, the color bar's tag is set to
        // whether that color differs from the current one; onColorSelected skips pushing and
        // saving while the tag is TRUE.
        if (selectedKey != null) {
            ColorSettings settings = colorSettings.get(selectedKey);
            if (settings == null) {
                settings = new ColorSettings(selectedKey);
                colorSettings.put(selectedKey, settings);
            }
            sizeSeekBar.setProgress(settings.progress);
            int selectedColor = colorBar.getSelectedColor();
            colorBar.setTag(selectedColor != settings.color);
            colorBar.selectColorPosition(settings.color);
        }
    }

    //保存当前素材的编辑项
    private void saveColorSettings(int color) {
        // An empty key, as set when no material is applied, saves nothing. A color of -1, passed
        // by the seek bar listener, keeps the color bar's current color and only refreshes the
        // size.
        if (!TextUtils.isEmpty(selectedKey)) {
            ColorSettings settings = colorSettings.get(selectedKey);
            if (settings == null) {
                settings = new ColorSettings(selectedKey);
                colorSettings.put(selectedKey, settings);
            }
            settings.color = (color == -1) ? colorBar.getSelectedColor() : color;
            settings.progress = sizeSeekBar.getProgress();
        }
    }

    public String getSelectedKey() {
        return this.selectedKey;
    }


    public int getSelectedColor() {
        return colorBar.getSelectedColor();
    }

    public int getProgress() {
        return sizeSeekBar.getProgress();
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            // The default sub-category comes from the sticker category, while every material maps
            // to the same fixed sub-category id.
            @Override
            public long getDefaultSubCategoryId() {
                return Category.STICKER_MATERIAL.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                return 10151001000L;
            }
        };
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {

            private void refreshViews(MaterialEntity materialEntity) {
                updateViews(materialEntity);
            }

            // For the id that matches the initial key, stored settings are not loaded, so the seek
            // bar and color bar keep their current values.
            @Override
            public boolean applyMaterial(final MaterialEntity entity) {
                // 将字符串Key设置为贴纸ID对应的字符串，当素材为空时，设置为空字符串
                selectedKey = entity == null ? "" : String.valueOf(entity.getMaterialId());
                if (!selectedKey.equals(String.valueOf(10151001000L))) {
                    loadColorSettings();
                }
                // Visibility changes are posted to the UI thread, while the bar values read below
                // are taken right away on the calling thread.
                runOnUiThread(() -> refreshViews(entity));

                // A null entity yields an empty config path; otherwise the file name is appended
                // to the content directory as is.
                String configFilePath = entity == null ? "" : entity.getContentDir() + "configuration_filter.plist";
                int selectedColor = colorBar.getSelectedColor();
                float[] color = colorToRgbaArray(selectedColor);

                // Tear type is 1 for 10151001005, 2 for 10151001006, and 0 for any other material
                // or null.
                int tearType = (entity != null && entity.getMaterialId() == 10151001005L) ? 1 : ((entity != null && entity.getMaterialId() == 10151001006L) ? 2 : 0);

                if (listener != null) {
                    listener.setFilter(configFilePath, sizeSeekBar.getProgress(), color, tearType);
                }
                // Always reports the material as applied, even when no listener is set.
                return true;
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(@NonNull List<SubCategoryEntity> subCategoryList, int tab) {
        return null;
    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int recyclerPosition) {
        return new StickerAdapter(subCategory, recyclerPosition);
    }

    private HorizontalColorBar.OnColorSelectListener colorBarListener = new HorizontalColorBar.OnColorSelectListener() {
        @Override
        public void onColorSelected(CompoundButton colorView, int color) {
            // 判断是否是纯程序更新造成的颜色变化
            Boolean isUpdateFromCode = (Boolean) colorBar.getTag();
            // A TRUE tag means loadColorSettings changed the color from code, so the listener and
            // saved settings are left alone; a null or FALSE tag counts as a user pick. Clearing
            // the tag afterwards makes the next change count as a user pick unless code sets the
            // tag again.
            if (isUpdateFromCode == null || !isUpdateFromCode) {
                if (listener != null) {
                    listener.setTearPoints(colorToRgbaArray(color));
                }
                saveColorSettings(color);
            }
            // 每次手动选择颜色进行标记，下次改变时可以识别颜色变化是否来自手动选择
            colorBar.setTag(null);
        }
    };

    /**
     * Float数组格式：(int)color -> (float)float[0],R; (float)float[1],G;(float)float[2],B; (float)float[3],Alpha
     */
    private float[] colorToRgbaArray(int color) {
        // Example: 0xFFFE653C gives red 254, green 101 and blue 60. The input alpha is ignored,
        // and the fourth value is always 255.
        float[] colorValue = new float[4];
        int red = (0x00ff0000 & color) >> 16;
        int green = (0x0000ff00 & color) >> 8;
        int blue = 0x000000ff & color;
        colorValue[0] = (float) red;
        colorValue[1] = (float) green;
        colorValue[2] = (float) blue;
        colorValue[3] = 255.0f;
        return colorValue;
    }

    /**
     * 监听SeekBar的变化
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Size is applied only when the thumb is released, not while dragging, and is saved only
        // when a listener is set.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.setStrength(seekBar.getProgress());
                saveColorSettings(-1);
            }
        }
    };

    private class StickerAdapter extends GroupedMaterialAdapter {

        /**
         * Highlight position, starting on the first item; it is set on each click and drawn in
         * onBindViewHolder.
         */
        private int selectedPosition2 = 0;
        private Drawable defaultThumb;

        public StickerAdapter(SubCategoryEntity subCategoryEntity, int tab) {
            super(subCategoryEntity, tab);
            defaultThumb = getResources().getDrawable(R.drawable.meitu_filters__filter_thumb_default);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(StickerEditFragment.this.getContext(), R.layout.meitu_stickers__material_item_radius, null);
            view.setOnClickListener(itemClickListener);
            return new StickerViewHolder(view);
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnailView;
            private ImageView selectedIcon;
            private ImageView colorChooserIcon;

            public StickerViewHolder(View itemView) {
                super(itemView);
                thumbnailView = (ImageView) itemView.findViewById(R.id.bubble_thumbnail_image);
                selectedIcon = (ImageView) itemView.findViewById(R.id.view_selected);
                colorChooserIcon = (ImageView) itemView.findViewById(R.id.iv_color_chooser);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StickerViewHolder viewHolder = (StickerViewHolder) holder;
            viewHolder.itemView.setTag(position);
            viewHolder.selectedIcon.setVisibility((position == selectedPosition2) ? View.VISIBLE : View.INVISIBLE);

            //当前素材
            StickerCustomizeMaterialEntity materialEntity = (position < getSize()) ?
                    (StickerCustomizeMaterialEntity) getItems().get(position) : null;

            // Positions past the item count get no material, no color chooser icon, and the
            // default thumbnail with 4 dp rounded corners.
            if (materialEntity != null && isCustomizable(materialEntity)) {
                viewHolder.colorChooserIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.colorChooserIcon.setVisibility(View.GONE);
            }

            if (materialEntity != null) {
                loadThumbnail(viewHolder.thumbnailView, materialEntity, defaultThumb, null, 4);
            } else {
                GlideRequestsFactory.with(viewHolder.thumbnailView)
                        .load(defaultThumb)
                        .transform(new RoundedCorners(DensityUtils.dp2px(4)))
                        .into(viewHolder.thumbnailView);
            }
        }

        private View.OnClickListener itemClickListener = new ClickListener() {
            @Override
            public boolean isClickEnabled(final View v) {
                return true;
            }

            @Override
            public void onItemSelected(final View view, final int position, @NonNull final GroupedMaterialAdapter adapter, final boolean doRemove) {
                // Applies the material first, then moves the highlight and rebinds every item so
                // the old and new selection marks update.
                StickerEditFragment.this.applySelectedMaterial();
                selectedPosition2 = position;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Per-material edit state; a fresh entry starts at size 10 and opaque white.
     */
    private class ColorSettings {
        public final String key;

        public int progress = 10;
        public int color = 0xFFFFFFFF;

        public ColorSettings(String key) {
            this.key = key;
        }
    }
}
