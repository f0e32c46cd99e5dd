/*
 * Shows a horizontal list of face-shape materials, led by one extra item at position 0, above a
 * seek bar that sets the strength. A pick made through the selector's filter runs applyFaceEntity,
 * which sets the material's alpha, moves the seek bar to its short-face value and, after one
 * second without another pick, sends the material and the stored strength to the listener. A tap
 * on position 0 runs selectNoneItem, which cancels that pending send and switches progressMode to
 * 0 so that seek bar drags update faceValue. Every seek bar change goes to the listener with the
 * current mode. The adapter reads useDarkTheme and drawable, which applyPictureStyle sets.
 */
package com.renvozo.app.meitucamera;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;

import app.selector.data.SelectableViewHolder;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.camera.settings.CameraSettings;
import clickutil.RapidActionGuard;
import bm.MaterialClickListener;
import recycler.RecyclerViewUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFaceFragment extends BaseMaterialFragment implements View.OnClickListener {
    /**
     * Thumbnail corner radius in dp. initDrawables converts it to pixels for roundedCorners, and
     * the adapter passes the raw value to displayThumbnailWithRadius.
     */
    private static final float diameter = 60F;
    private TextView tipText;
    private PopupWindow tipPopup;
    /**
     * Starts true and is overwritten by applyPictureStyle. During binding, true gives black item
     * names and false gives white ones.
     */
    private boolean useDarkTheme = true;
    private boolean fromPreviewPage;
    private boolean ratio43;
    /**
     * Thumbnail placeholder passed to displayThumbnailWithRadius. It always holds either
     * grayDrawable or darkDrawable.
     */
    private Drawable drawable;
    private Drawable customFaceDrawable;
    private Drawable grayDrawable;
    private Drawable darkDrawable;
    private BeautyFileBean beautyFile;
    private RoundedCorners roundedCorners;
    private LinearLayoutManager layoutManager;
    /**
     * Set to 0.4 in onCreate and written as the string "0.4" into every material picked through
     * applyFaceEntity.
     */
    private float defaultAlpha;
    /**
     * 1 while a material is selected, so the seek bar shows that material's short-face value. 0
     * after the leading item is chosen. Only in mode 0 do seek bar changes write faceValue. The
     * value is also the mode argument of onProgressChanged2.
     */
    private int progressMode = 1;
    private NodeSeekBar seekBar;
    /**
     * Strength from 0 to 1 for mode 0. It starts at 0.3 and becomes progress / 100, so a drag to
     * 45 stores 0.45.
     */
    private float faceValue;
    /**
     * Read from the arguments in onCreate. When it is 1, applyPictureStyle forces the gray style.
     */
    private int tempEffectMode = 0;
    /**
     * The single delayed apply. It is removed before being replaced, so a newer pick drops the
     * older pending send.
     */
    private Runnable pendingFaceApply;

    /**
     * 根据画面比例和来源设置样式
     */
    @SuppressLint("deprecated")
    private void applyPictureStyle(View inflate) {
        // Returns early on a null view, before reading any style inputs.
        if (inflate == null) {
            return;
        }
        Bundle args = getArguments();
        boolean isHorizontal = args != null && args.getBoolean("key_is_horizontal_picture", false);
        boolean isTempEffect = tempEffectMode == 1;
        // The order of the checks sets precedence. An exact float match with the 16:9 ratio
        // (1.7777778F), in a portrait picture not treated as 4:3, wins over fromPreviewPage. For
        // example, a preview-page call in 16:9 portrait still gets gray. ratio43 must already be
        // set by initSeekBar.
        if (CameraSettings.ratioConfig.getFloat() == 1.7777778F && !isHorizontal && !ratio43) {
            useDarkTheme = false;
            drawable = grayDrawable;
        } else if (fromPreviewPage) {
            useDarkTheme = true;
            drawable = darkDrawable;
        } else {
            useDarkTheme = false;
            drawable = grayDrawable;
        }
        // Temp effect mode overrides every branch above.
        if (isTempEffect) {//灰色
            useDarkTheme = false;
            drawable = grayDrawable;
        }
    }

    /**
     * 选中素材后设置强度，并延迟通知监听器
     */
    private void applyFaceEntity(FaceEntity faceEntity) {
        if (faceEntity != null) {
            // Mode 1 must be set before setProgress. The progress listener then leaves faceValue
            // alone and reports mode 1.
            progressMode = 1;
            float alpha = defaultAlpha;
            // The alpha is stored as text, for example "0.4".
            String s = "" + alpha;
            faceEntity.setAllAlpha(s);
            // Scales the 0..1 value to seek bar units, truncating: 0.256 becomes 25.
            int faceValue = (int) (100 * faceEntity.getShortFaceValue());
            seekBar.setProgress(faceValue);
            // Cancels the previous delayed apply, so quick successive picks notify the listener
            // only once, for the last pick.
            seekBar.removeCallbacks(pendingFaceApply);
            pendingFaceApply = () -> {
                applyFaceValue(faceEntity);
            };
            // Runs on the seek bar's thread after 1000 ms and sends the material plus a mode-0
            // strength.
            seekBar.postDelayed(pendingFaceApply, 1000);
        }
    }

    /**
     * Packs the flags into the arguments. This class reads the preview-page, horizontal-picture,
     * ratio-4:3 and temp-effect-mode keys. The sub module, single list, auto apply and initial sub
     * category entries configure the base material fragment.
     */
    public static AdvancedFaceFragment newInstance(
            boolean fromPreviewPage,
            boolean transBg,
            boolean isHorizontal,
            boolean is_should_be_treated_as_ratio_43,
            boolean hue_effect_locked,
            int tempEffectMode
    ) {
        AdvancedFaceFragment fragment = new AdvancedFaceFragment();
        Bundle args = new Bundle();
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FACE.getSubModuleId());
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putBoolean("arg_key_category_materials_use_single_list", true);
        args.putBoolean("arg_key_download_on_non_wifi", true);
        args.putLong("arg_key_initial_selected_subcategory_id", Category.CAMERA_FACE.getDefaultSubCategoryId());
        args.putBoolean("boolean_arg_key_auto_apply", true);
        args.putBoolean("key_from_preview_page", fromPreviewPage);
        args.putBoolean("trans_bg", transBg);
        args.putBoolean("key_is_horizontal_picture", isHorizontal);
        args.putBoolean("key_should_be_treated_as_ratio_43", is_should_be_treated_as_ratio_43);
        args.putBoolean("key_hue_effect_locked", hue_effect_locked);
        args.putInt("key_temp_effect_mode", tempEffectMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_camera__fragment_beauty_file_selector, container, false);
        final RecyclerView materialListView = root.findViewById(R.id.face_recycler_view);
        // The base panel keeps this list, and item clicks later scroll it to the tapped position.
        panelAnimator.materialRecycler = materialListView;
        materialListView.setItemViewCacheSize(1);
        final RecyclerView.ItemAnimator itemAnimator = materialListView.getItemAnimator();
        // Turning off change animations stops rows from cross-fading when notifyDataSetChanged
        // rebinds them after a selection.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        layoutManager = new LinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        materialListView.setLayoutManager(layoutManager);
        // initSeekBar must run first because it sets ratio43, which applyPictureStyle reads.
        initSeekBar(root);
        applyPictureStyle(root);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The arguments are copied into fields before super.onCreate runs.
        Bundle args = getArguments();
        if (args != null) {
            tempEffectMode = args.getInt("key_temp_effect_mode");
            fromPreviewPage = args.getBoolean("key_from_preview_page");
        }
        super.onCreate(savedInstanceState);
        // Needs getResources, so it runs in onCreate rather than in field initializers.
        initDrawables();
        beautyFile = BeautyFileManager.getInstance().getBeautyFileBean();
        // Default alpha for picked materials (0.4) and default mode-0 strength (0.3, shown as 30).
        defaultAlpha = 0.4F;
        faceValue = 0.3F;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initDrawables() {
        customFaceDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__custom_face);
        grayDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_gray);
        darkDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_dark);
        drawable = grayDrawable;
        // Converts 60 dp to pixels: at a density of 3 it gives 180 px.
        roundedCorners = new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, diameter, getResources().getDisplayMetrics()));
    }

    private void initSeekBar(View root) {
        Bundle args = getArguments();
        // Read here rather than in onCreate, so it is only valid once the view is being created.
        ratio43 = args != null && args.getBoolean("key_should_be_treated_as_ratio_43", false);
        View tipView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        tipText = tipView.findViewById(R.id.pop_text);
        tipPopup = new SecurePopupWindow(tipView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        seekBar = root.findViewById(R.id.seekbar);
        seekBar.setShowStandard(true);
        // Initial standard marker at 40. Item clicks later replace it with 30 or with the
        // material's default short-face value.
        seekBar.setStandardValue(40);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int currentProgress = seekBar.getProgress();
                int standardValue = AdvancedFaceFragment.this.seekBar.getStandardValue();
                // Only in mode 0 does the slider own faceValue. In mode 1 it shows the material's
                // own value and leaves the stored strength untouched.
                if (progressMode == 0) {
                    faceValue = seekBar.getProgress() / 100F;
                }
                // Forwarded on every change, including setProgress calls from this class. The
                // listener must therefore be set before the view shows any material.
                faceListener.onProgressChanged2(progressMode, seekBar.getProgress());
                tipText.setText("" + currentProgress);
                // The tip turns red with white text exactly when the progress equals the standard
                // marker. Otherwise it is white with dark text.
                if (currentProgress == standardValue) {
                    tipText.setTextColor(getResources().getColor(R.color.white));
                    tipView.setBackgroundResource(R.drawable.meitu_framework_seekbar_tip_red_bg);
                } else {
                    tipText.setTextColor(getResources().getColor(R.color.color_2c2e30));
                    tipView.setBackgroundResource(R.drawable.meitu_framework_seekbar_tip_white_bg);
                }
                // Programmatic changes update the tip text without popping it up. Only user drags
                // show it.
                if (fromUser) {
                    BeautySeekBarUtils.showPopupConditionalText(tipPopup, tipText, seekBar, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BeautySeekBarUtils.showPopupConditionalText(tipPopup, tipText, seekBar, true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tipPopup.dismiss();
            }
        });
    }

    /**
     * 将当前素材和强度通知监听器
     */
    private void applyFaceValue(FaceEntity materialEntity) {
        // Sends the material first and then mode 0 with the stored strength: faceValue 0.3 is sent
        // as 30.
        faceListener.onFaceApplied(materialEntity);
        faceListener.onProgressChanged2(0, (int) (faceValue * 100));
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> subCategories, int rowWidth) {
        return new FaceAdapter(subCategories, rowWidth);
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The bean may not have been loaded yet if the base class asks for the selector before
        // onCreate fills it.
        if (beautyFile == null) {
            beautyFile = BeautyFileManager.getInstance().getBeautyFileBean();
        }
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                return Category.CAMERA_FACE.getDefaultSubCategoryId();
            }

            @Override
            public boolean switchCategory(@NonNull final Category category, final boolean forcedReload) {
                // Lets the base class switch, but reports false whatever that result was.
                super.switchCategory(category, forcedReload);
                return false;
            }

            @Override
            public long findSubCategoryIdFor(long categoryId) {
                // Every category maps to the same fixed sub category id.
                return 50001001L;
            }
        };
    }

    @Override
    public void onDataLoaded(boolean init) {
        super.onDataLoaded(init);
    }

    @Override
    public boolean onCategoryDataChanged(boolean fromCache, final long categoryId, List<SubCategoryEntity> data) {
        // Removes two fixed material ids from each sub category's list, in place, before the base
        // class handles the data. Null or empty lists are skipped.
        if (data != null && data.size() != 0) {
            for (SubCategoryEntity next : data) {
                List<MaterialEntity> materials = next.getMaterials();
                List<MaterialEntity> arrayList = new ArrayList<>();
                if (materials != null && materials.size() != 0) {
                    for (MaterialEntity material : materials) {
                        //过滤掉指定的素材
                        long materialId = material.getMaterialId();
                        if (materialId == 50001000L || materialId == 5001505000L) {
                            arrayList.add(material);
                        }
                    }
                    // Matches are collected first and removed afterwards, because removing inside
                    // the for-each loop would throw ConcurrentModificationException.
                    materials.removeAll(arrayList);
                }
            }
        }
        return super.onCategoryDataChanged(fromCache, categoryId, data);
    }

    /**
     * Handles the leading item: it marks the row selected, cancels any pending material apply and
     * puts the slider back to the stored strength.
     */
    public void selectNoneItem(int postion) {
        panelAnimator.materialAdapter.selectPosition(postion, true);
        // Without this, a material picked less than a second earlier would still be applied after
        // the user switched away.
        seekBar.removeCallbacks(pendingFaceApply);
        // Mode 0 must be set before setProgress, so the listener reports mode 0 and writes back
        // the same strength (30 stays 0.3).
        progressMode = 0;
        seekBar.setProgress((int) (faceValue * 100));
        if (panelAnimator.materialAdapter != null) {
            panelAnimator.materialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 选中素材并通知监听器，同时更新强度条
     */
    public void selectFace(FaceEntity materialEntity) {
        // Unlike applyFaceEntity, this notifies the listener at once with no delay. The
        // setProgress below then reports mode 1 with the material's value.
        if (materialEntity != null) {
            progressMode = 1;
            faceListener.onFaceApplied(materialEntity);
            int faceValue = (int) (100 * materialEntity.getShortFaceValue());
            seekBar.setProgress(faceValue);
        }
    }

    /**
     * Returns the last mode-0 strength, which is 0.3 until the slider is moved in mode 0.
     */
    public float getFaceValue() {
        return faceValue;
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> data, int rowWidth) {
        return new SubCategoryListAdapter(data, rowWidth);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity materialEntities, int width) {
        return new FaceAdapter(materialEntities, width);
    }

    /**
     * Must be called before any seek bar change or item click, because those paths call
     * faceListener without a null check.
     */
    public void setFaceValueListener(FaceValueListener faceListener) {
        this.faceListener = faceListener;
    }

    private FaceValueListener faceListener;

    /**
     * mode is 1 when progress is a material's short-face value, and 0 when it is the standalone
     * strength.
     */
    public interface FaceValueListener {
        void onProgressChanged2(int mode, int progress);

        void onFaceApplied(FaceEntity materialEntity);
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                // Every pick goes through the delayed apply. The filter always returns false.
                applyFaceEntity((FaceEntity) materialEntity);
                return false;
            }
        };
    }

    private class FaceAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {
        View.OnClickListener itemClickListener = new ClickListener() {
            @Override
            public boolean isClickEnabled(final View itemView) {
                // A tap is ignored when it comes within the 50 ms rapid-tap window.
                return !RapidActionGuard.isRapidTapWithin(50);
            }

            @Override
            public void onItemSelected(final View itemView, final int position, final GroupedMaterialAdapter adapter, boolean fromGroup) {
                if (adapter == null) {
                    return;
                }

                // View type 3 covers every row after position 0. The selector's selected material
                // is read instead of indexing by position.
                if (adapter.getItemViewType(position) == 3) {

                    FaceEntity faceEntity = (FaceEntity) getMaterialSelector().getSelectedMaterial();
                    if (faceEntity != null) {
                        selectFace(faceEntity);
                        String shortFace = (String) faceEntity.getDefaultValue().get("ShortFace");
                        if (shortFace != null) {
                            // The material's default "ShortFace" string becomes the marker: "0.35"
                            // gives 35. A non-numeric string makes Float.parseFloat throw
                            // NumberFormatException.
                            seekBar.setStandardValue((int) (Float.parseFloat(shortFace) * 100));
                        }
                        EventReporter.onEvent("me_beautyarchivesfaset_click", "点击", faceEntity.getMaterialId() + "");
                    }
                } else {
                    EventReporter.onEvent("me_beautyarchivesfaset_click", "点击", "磨皮");
                    selectNoneItem(position);
                    // The marker for the leading item is 30, the same number the default strength
                    // 0.3 shows on the slider.
                    seekBar.setStandardValue(30);
                }
                // Runs for both row types, so the tapped row is scrolled into view.
                RecyclerViewUtils.scrollToPosition(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, position);
            }

        };

        @Override
        public int getMaterialPosition(final long subCategoryId, final long id, final int id_equals_id) {
            return 0;
        }

        FaceAdapter(List<SubCategoryEntity> subCategories, final int initialMaterialId) {
            super(subCategories, initialMaterialId);
        }

        FaceAdapter(SubCategoryEntity subCategoryEntity, final int initialMaterialId) {
            super(subCategoryEntity, initialMaterialId);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the leading item (type 6), and every later position is a material
            // row (type 3).
            switch (position) {
                case 0:
                    return 6;
                default:
                    return 3;

            }
        }

        @Override
        public void clearAll() {
            super.clearAll();
        }

        @Override
        public void resetWith(@NonNull SubCategoryEntity newData) {
            super.resetWith(newData);
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any type other than 3 gets the leading-item layout.
            if (viewType == 3) {
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_advanced_face, null);
                AdvancedFaceViewHolder viewHolder = new AdvancedFaceViewHolder(view, itemClickListener);
                viewHolder.strokeView = view.findViewById(R.id.stroke_iv);
                viewHolder.picView = view.findViewById(R.id.pic_iv);
                viewHolder.backView = view.findViewById(R.id.back_iv);
                viewHolder.nameView = view.findViewById(R.id.name_tv);
                return viewHolder;
            }

            View view = View.inflate(parent.getContext(), R.layout.meitu_camera_beauty_file_skin, null);
            SkinViewHolder viewHolder = new SkinViewHolder(view, itemClickListener);
            viewHolder.nameView = view.findViewById(R.id.name_tv);
            viewHolder.iconView = view.findViewById(R.id.face_icon);
            viewHolder.strokeView = view.findViewById(R.id.stroke_iv);
            viewHolder.adjustText = view.findViewById(R.id.face_adjust_tv);
            viewHolder.adjustIcon = view.findViewById(R.id.face_adjust_icon);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Adds one row for the leading item, so three materials give four rows.
            return super.getItemCount() + 1;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            View itemView = holder.itemView;
            if (itemView != null) {
                // Tags the view with its adapter position for click handling.
                itemView.setTag(position);
            }
            if (holder instanceof AdvancedFaceViewHolder) {
                AdvancedFaceViewHolder faceHolder = (AdvancedFaceViewHolder) holder;
                faceHolder.backView.setVisibility(View.GONE);
                FaceEntity materialEntity;
                // Shifts by one for the leading row: position 1 shows items[0].
                materialEntity = (FaceEntity) getItems().get(position - 1);
                if (materialEntity == null) {
                    return;
                }

                View holderItemView = faceHolder.itemView;
                if (holderItemView != null) {
                    holderItemView.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
                }
                // Only the selected row gets the click stroke. The name color depends on the theme
                // alone, not on selection.
                if (position == getSelectedPosition()) {
                    faceHolder.strokeView.setVisibility(View.VISIBLE);
                    GradientDrawable clickDrawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_click_shape);
                    faceHolder.strokeView.setBackground(clickDrawable);
                    if (useDarkTheme) {
                        faceHolder.nameView.setTextColor(Color.BLACK);
                    } else {
                        faceHolder.nameView.setTextColor(Color.WHITE);
                    }
                } else {
                    faceHolder.strokeView.setBackground(null);
                    if (useDarkTheme) {
                        faceHolder.nameView.setTextColor(Color.BLACK);
                    } else {
                        faceHolder.nameView.setTextColor(Color.WHITE);
                    }
                }
                faceHolder.nameView.setText(materialEntity.getMaterialName());
                // The placeholder is whichever drawable applyPictureStyle picked when the view was
                // created.
                displayThumbnailWithRadius(faceHolder.picView, materialEntity, drawable, diameter);
            } else if (holder instanceof SkinViewHolder) {
                SkinViewHolder skinViewHolder = (SkinViewHolder) holder;
                if (position == getSelectedPosition()) {
                    skinViewHolder.strokeView.setVisibility(View.VISIBLE);
                    GradientDrawable clickDrawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_click_shape);
                    skinViewHolder.strokeView.setBackground(clickDrawable);
                    if (useDarkTheme) {
                        skinViewHolder.nameView.setTextColor(Color.BLACK);
                    } else {
                        skinViewHolder.nameView.setTextColor(Color.WHITE);
                    }
                } else {
                    skinViewHolder.strokeView.setBackground(null);
                    if (useDarkTheme) {
                        skinViewHolder.nameView.setTextColor(Color.BLACK);
                    } else {
                        skinViewHolder.nameView.setTextColor(Color.WHITE);
                    }
                }
            }
        }
    }

    /**
     * Holder for the leading position-0 row.
     */
    private static class SkinViewHolder extends SelectableViewHolder {
        ImageView strokeView;
        TextView nameView;
        IconView iconView;
        TextView adjustText;
        ImageView adjustIcon;

        SkinViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }
    }

    /**
     * Holder for the material rows after position 0. backView is hidden on every bind.
     */
    private static class AdvancedFaceViewHolder extends SelectableViewHolder {
        TextView nameView;
        ImageView strokeView;
        ImageView picView;
        ImageView backView;

        AdvancedFaceViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }
    }
}
