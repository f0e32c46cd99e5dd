/*
 * Drives the horizontal makeup material picker for the auto, mouth, eye, eyebrow and facial
 * categories and reports user choices to a host through MakeupCallback. The selector subclass and
 * the filter decide which material is active, and the inner MaterialAdapter styles each row
 * according to the selected category. Its click listener turns taps into host callbacks: clearing,
 * applying a material, or cycling the eyebrow color. The fragment fields colorIndex and
 * currentColorRes are shared by the adapter, setColorIndex and the eyebrow color cycle. Store
 * lookups and "new" or "used" writes run on BackgroundExecutor, and their results are posted back
 * with runOnUiThread.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.MakeupEntity;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.meltenor.selector.TurnOnNotificationDialog;
import com.renvozo.meitupic.modularbeautify.R;

import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import bm.MaterialClickListener;
import app.async.BackgroundExecutor;
import app.selector.data.SelectableViewHolder;
import view.anim.SiblingViewAnimator;

import com.renvozo.pug.core.PugLog;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Material selector for the makeup categories (auto, mouth, eye, eyebrow and facial).
 */
public class MakeupCategoryFragment extends BaseMaterialFragment {

    /**
     * Contract for the host that renders makeup. In this file, every call goes through a null
     * check on listener, so a fragment with no host just skips these calls.
     */
    public interface MakeupCallback {
        /**
         * Only applyAutoState calls this. It passes the auto-tab highlight as the first flag and
         * false for the other four.
         */
        void setSelectionState(boolean b, boolean isLip, boolean isEye, boolean isEyebrow, boolean isFacial);

        /**
         * The second argument is the offset from GroupedMaterialAdapter.indexOfMaterial when the
         * filter applies a material, and the adapter position when a row is selected.
         */
        void applyMaterial(MakeupEntity item, int groupToMeituEffectIndexOffset);

        void clearMakeupSelection();

        void commitMakeup();

        /**
         * Called with the MakeupRenderer.palette entry at colorIndex, and with colorIndex itself
         * as the second argument.
         */
        void applyEyebrowColor(float[] textColor, int alpha);

        /**
         * onDataLoaded passes the item count of a category's default-subcategory adapter together
         * with that subcategory's id.
         */
        void applyDefaultSubCategory(int recipeIdOffset, long defaultSubCategoryId);
    }

    private MakeupCallback listener;

    /**
     * Fallback drawable handed to displayThumbnail for every row. It is decoded once, in the
     * constructor.
     */
    private Drawable defaultThumb;

    /**
     * Five color resources that the selected eyebrow row cycles through. advanceEyebrowColor wraps
     * from the last entry back to the first.
     */
    private int[] eyeColorIds = new int[]{
               R.color.meitu_makeup__eye_color_1,
                R.color.meitu_makeup__eye_color_2,
                R.color.meitu_makeup__eye_color_3,
                R.color.meitu_makeup__eye_color_4,
                R.color.meitu_makeup__eye_color_5};

    /**
     * Valid range is 0 to 4. It indexes both eyeColorIds and MakeupRenderer.palette, and it is
     * written by setColorIndex and advanceEyebrowColor.
     */
    private int colorIndex = 0;

    /**
     * Must always equal eyeColorIds[colorIndex], so both writers update the pair together. This
     * initializer works because eyeColorIds is declared and initialized above it.
     */
    private int currentColorRes = eyeColorIds[colorIndex];

    /**
     * Keyed by category id. onCreateView resets the five makeup categories to 0, and
     * onNewCountChanged overwrites an entry with the latest count.
     */
    private final LongSparseArray<Integer> categoryPositions = new LongSparseArray<>();

    public MakeupCategoryFragment() {
        // Uses the application's resources because a fragment under construction is not yet
        // attached to a context.
        defaultThumb = new BitmapDrawable(
                BaseApplication.getApplication().getResources(),
                BitmapFactory.decodeResource(
                        BaseApplication.getApplication().getResources(),
                        R.drawable.meitu_makeup__frame_default_thumb));
    }

    /**
     * Matches "#" followed by exactly six or three hex digits. For example, "#FF8800" matches,
     * while "FF8800" (no hash) and "#FF880080" (eight digits) do not. The bind code parses cncolor
     * only when this returns true.
     */
    private boolean isHexColor(String cmColor) {
        return Pattern.compile("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})$").matcher(cmColor).matches();
    }

    @Override
    @Nullable
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int preSelectedPosition) {
        // Every subcategory page gets its own MaterialAdapter. The selector stores these adapters
        // per subcategory, and onDataLoaded reads their item counts.
        return new MaterialAdapter(subCategoryEntity, preSelectedPosition);
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {

        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                PugLog.recordLevel1("---mtmu---", "MakeupCategoryFragment#instantiateMaterialCustomer#applyMaterial");
                // Returns false when there is no host, or when the material, the selected
                // subcategory or its material list is null. Otherwise it returns true, even when
                // nothing was forwarded.
                if (listener == null) {
                    return false;
                }
                SubCategoryEntity subCategory = MakeupCategoryFragment.this.getMaterialSelector().getSelectedSubCategory();
                if (material == null || subCategory == null || subCategory.getMaterials()==null) {
                    return false;
                }
                // Only a positive offset is passed to the host. A result of 0 or below is dropped
                // silently, yet the method still reports true.
                final int materialOffset = GroupedMaterialAdapter.indexOfMaterial(subCategory.getMaterials(), material.getMaterialId(), false);
                if (materialOffset > 0) {
                    PugLog.recordLevel1("---mtmu---", "MakeupCategoryFragment-->instantiateMaterialCustomer" + materialOffset);
                    listener.applyMaterial((MakeupEntity) material, materialOffset);
                }
                return true;
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the auto tab as the scroll listener's current tab before any view exists.
        // switchCategory updates it on every later category change.
        scrollListener.setCurrentTab(Category.MAKEUP_AUTO.getCategoryId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_makeup__fragment_makeup_selector, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.makeup_list_view);
        panelAnimator.materialRecycler = recyclerView;
        recyclerView.setItemViewCacheSize(1);
        // Turning off change animations means notifyItemChanged, used when a "new" badge is
        // cleared, rebinds the row without a cross-fade.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setScrollSpeed(500.0F);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // All five counts go back to 0 every time the view is recreated, so counts recorded before
        // recreation are lost.
        categoryPositions.put(Category.MAKEUP_AUTO.getCategoryId(),0);
        categoryPositions.put(Category.MAKEUP_MOUTH.getCategoryId(), 0);
        categoryPositions.put(Category.MAKEUP_EYEBROW.getCategoryId(), 0);
        categoryPositions.put(Category.MAKEUP_EYE.getCategoryId(), 0);
        categoryPositions.put(Category.MAKEUP_FACIAL.getCategoryId(),0);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has finished its view setup, so this value is the one in
        // effect once the view exists.
        panelAnimator.animateEnabled = false;
    }

    /**
     * Has a single caller, refreshAutoState, and always runs on the UI thread through
     * runOnUiThread.
     */
    private void applyAutoState(boolean useHighlightIcon){
        if (listener != null) {
            listener.setSelectionState(useHighlightIcon,false,false,false,false);
        }
    }

    // Records the category's new count and refreshes the auto tab state in the background
    @Override
    public void onNewCountChanged(Category category, int newCountChanged) {
        super.onNewCountChanged(category, newCountChanged);
        // A repeated category overwrites its previous count.
        categoryPositions.put(category.getCategoryId(), newCountChanged);
        // The auto-tab highlight depends on stored data, so it is recomputed off the main thread
        // after each count change.
        BackgroundExecutor.execute(this::refreshAutoState);
    }

    private void refreshAutoState(){
        // Reads the "new subcategories" flag on the background thread, then posts only the
        // resulting boolean to the UI thread.
        final boolean useHighlightIcon = MaterialDataControl.hasNewSubCategories(Category.MAKEUP_AUTO.getCategoryId());
        runOnUiThread(() ->
                applyAutoState(useHighlightIcon)
        );

    }

    @Override
    public boolean onCategoryDataChanged(boolean categoryExists, long categoryId, List<SubCategoryEntity> categories){
        // The base class processes the data first. After that, each non-null subcategory in one of
        // the five makeup categories has its material list passed to the scroll listener under its
        // category id. Other categories and a null list are skipped, and the base result is
        // returned unchanged.
        boolean updated = super.onCategoryDataChanged(categoryExists, categoryId, categories);
        if (categories != null) {
            for (SubCategoryEntity entity : categories) {
                if (entity != null && (entity.getCategoryId() == Category.MAKEUP_AUTO.getCategoryId()
                        || entity.getCategoryId() == (Category.MAKEUP_MOUTH.getCategoryId())
                        || entity.getCategoryId() == (Category.MAKEUP_EYE.getCategoryId())
                        || entity.getCategoryId() == (Category.MAKEUP_EYEBROW.getCategoryId())
                        || entity.getCategoryId() == (Category.MAKEUP_FACIAL.getCategoryId()))) {
                    final List<MaterialEntity> eachMaterials = entity.getMaterials();
                    scrollListener.putMaterials(
                            entity.getCategoryId(),
                            eachMaterials);
                }
            }
        }
        return updated;
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Uses mouth's default subcategory as the selector's default. findSubCategoryIdFor returns
        // -1 for every category.
        return new MaterialSelectorBase(this) {

            @Override
            public long getDefaultSubCategoryId() {
                return Category.MAKEUP_MOUTH.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long categoryId) {
                return -1L;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean isTabSelection) {
                // Only a tab tap clears the "new" markers, and it does so in the background.
                // Programmatic switches leave them in place.
                if(isTabSelection){
                    //Resetting the new icon when clicking on tab
                    BackgroundExecutor.execute(() -> resetNewState(category));
                }
                // After the base switch, the scroll listener learns the new tab. The method always
                // returns false, whatever super returned.
                super.switchCategory(category, isTabSelection);

                scrollListener.setCurrentTab(category.getCategoryId());
                return false;
            }

            private void resetNewState(Category category){
                // Clears both the sub-module's "new" flag and the category's new-item count.
                MaterialDataControl.setSubModuleNew(category.getSubModuleId(),false);
                MaterialDataControl.resetCategoryNewCount(category.getCategoryId());
            }

            @Override
            public void onMaterialDownloaded(long categoryId, MaterialEntity material) {
                super.onMaterialDownloaded(categoryId, material);
                PugLog.recordLevel1("---mtmu---","status:"+material.getStatus());

            }
        };
    }

    @Override
    public void onDataLoaded(boolean pageChanged) {
        // For each of the five categories, sends the host the item count and id of the default
        // subcategory, then commits, and only after that lets the base class handle the load. Only
        // the auto adapter is null-checked; the other four are read directly, so their adapters
        // must exist when this runs.
        if (listener != null) {

            if (panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_AUTO.getDefaultSubCategoryId()) != null) {
                listener.applyDefaultSubCategory(panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_AUTO.getDefaultSubCategoryId()).getItemCount(), Category.MAKEUP_AUTO.getDefaultSubCategoryId());
            }
            listener.applyDefaultSubCategory(panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_MOUTH.getDefaultSubCategoryId()).getItemCount(), Category.MAKEUP_MOUTH.getDefaultSubCategoryId());
            listener.applyDefaultSubCategory(panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_EYE.getDefaultSubCategoryId()).getItemCount(), Category.MAKEUP_EYE.getDefaultSubCategoryId());
            listener.applyDefaultSubCategory(panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_EYEBROW.getDefaultSubCategoryId()).getItemCount(), Category.MAKEUP_EYEBROW.getDefaultSubCategoryId());
            listener.applyDefaultSubCategory(panelAnimator.materialAdaptersByCategory.get(Category.MAKEUP_FACIAL.getDefaultSubCategoryId()).getItemCount(), Category.MAKEUP_FACIAL.getDefaultSubCategoryId());
            listener.commitMakeup();
        }
        super.onDataLoaded(pageChanged);
    }

    /**
     * Passing null detaches the host, and every callback site then skips its call.
     */
    public void setListener(@Nullable MakeupCallback callback) {
        listener = callback;
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> categories, int defaultSubCategoryPosition) {
        return new SubCategoryListAdapter(categories, defaultSubCategoryPosition);
    }

    /**
     * index must be between 0 and 4, or the eyeColorIds lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setColorIndex(int index){
        colorIndex = index;
        currentColorRes = eyeColorIds[index];
    }

    private class MaterialAdapter extends GroupedMaterialAdapter<MaterialViewHolder> {

        MaterialAdapter(@NonNull SubCategoryEntity categoryEntity, int defaultSelectedMaterialId) {
            super(categoryEntity, defaultSelectedMaterialId);
        }

        /**
         * isClickEnabled filters a tap before selection happens, and onItemSelected then acts on
         * the selection result.
         */
        private View.OnClickListener itemClickListener = new BaseMaterialFragment.ClickListener() {
            private void refreshAdapters() {
                MakeupCategoryFragment.this.getMaterialSelector().updateAdapters(false);
            }

            private void markNotNewAndUsed(MakeupEntity makeupEntity) {
                MaterialDataControl.markMaterialsNotNew(makeupEntity.getMaterialId());
                MaterialDataControl.markMaterialUsed(makeupEntity.getMaterialId());
            }

            @Override
            public boolean isClickEnabled(View view) {
                // Position 0 is the "none" row, the only row that shows noneView. It clears the
                // host's makeup and selects index 0 minus getMaterialStart(), for example -1 when
                // materials start at 1. It then returns false. A negative position, as with a
                // detached view, falls through to true.
                int pos = MakeupCategoryFragment.this.panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (pos == 0) {
                    if (listener != null) {
                        listener.clearMakeupSelection();
                    }
                    MakeupCategoryFragment.this.getMaterialSelector().selectMaterialAt(pos - MakeupCategoryFragment.this.panelAnimator.materialAdapter.getMaterialStart(), false, true);
                    return false;
                } else if (pos > 0) {
                    final int viewType = MakeupCategoryFragment.this.panelAnimator.materialAdapter.getItemViewType(pos);
                    // Only rows of view type 3 are treated as MakeupEntity items. Any other type
                    // passes straight through to return true.
                    if (viewType == 3) {
                        // The item index is the adapter position minus getMaterialStart(). For
                        // example, position 3 with a start of 1 reads item 2.
                        MakeupEntity materialEntity = (MakeupEntity) MakeupCategoryFragment.this.panelAnimator.materialAdapter.getItems().get(pos - MaterialAdapter.this.getMaterialStart());
                        final int faceFeature = materialEntity.getMaterialFeature();
                        // Features 8 and 64 need the MODULE_AR_3D_V2 module. When a context exists
                        // and the MakeUpActivity host reports the module as not ready, the tap is
                        // refused. This cast means the fragment expects to be hosted by
                        // MakeUpActivity.
                        if ((faceFeature == 8
                                || faceFeature == 64)
                                && MakeupCategoryFragment.this.getContext() != null
                                && !((MakeUpActivity) MakeupCategoryFragment.this.getContext()).checkModulesReady(new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2},
                                R.string.meitu_makeup__download_text, R.string.meitu_makeup__auto)) {
                            return false;
                        }

                        // For types 0, 1 and 2 still flagged new, the flag is cleared in memory
                        // and the row is rebound so its badge updates. The item is also marked
                        // used, and both changes are saved to the store off the UI thread.
                        if ((materialEntity.getMaterialType() == 2 || materialEntity.getMaterialType() == 0 || materialEntity.getMaterialType() == 1) && materialEntity.isMelteNorNew()) {
                            materialEntity.setMelteNorNew(false);
                            MaterialAdapter.this.notifyItemChanged(pos);
                            materialEntity.setHasUsed(true);
                            BackgroundExecutor.execute(() -> markNotNewAndUsed(materialEntity));
                        }
                    }
                }
                return true;
            }

            @Override
            public void onItemSelected(View view, int pos, GroupedMaterialAdapter adapter, boolean selected) {
                if (adapter == null) {
                    return;
                }
                // Ignores the "none" row and any row whose view type is not 3.
                if (adapter.getItemViewType(pos) == 3 && pos != 0) {
                    MakeupEntity entity = (MakeupEntity) MakeupCategoryFragment.this.getMaterialSelector().getSelectedMaterial();
                    // Applies only local materials or those with download status 2, the same
                    // status for which bind hides the download controls.
                    if (entity != null && (!entity.isOnline() || entity.getDownloadStatus() == 2)) {
                        if (selected) { // Only applying if the material is selected
                           if (listener != null) {
                               listener.applyMaterial(entity, pos);
                           }
                        } else if (MakeupCategoryFragment.this.getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                            advanceEyebrowColor();
                            if (listener != null) {
                                listener.applyEyebrowColor(MakeupRenderer.palette[colorIndex], colorIndex);
                            }
                            // Posting to the view's queue makes the refresh run after this
                            // callback returns. Bind then reads the new currentColorRes for the
                            // selected eyebrow row.
                            view.post(this::refreshAdapters);
                        }
                    }
                }
            }
        };

        /**
         * Changes the fragment's shared color fields. For example, index 4 becomes 5, which fails
         * the bound check against a length of 5, so it wraps to 0.
         */
        private void advanceEyebrowColor() {
            if (++colorIndex < eyeColorIds.length) {
                currentColorRes = eyeColorIds[colorIndex];
            } else {
                colorIndex = 0;
                currentColorRes = eyeColorIds[colorIndex];
            }
        }

        @Override
        public void onBindViewHolder(MaterialViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            View root;
            if (null != (root = holder.itemView)) {
                // Tags the row with its bound position. Recycled holders get the new tag on each
                // bind.
                root.setTag(position);
            }

            if (getItemViewType(position) != -1) {
                MakeupEntity makeupEntity = (MakeupEntity) this.getItems().get(position - getMaterialStart());

                boolean showIcon = false;

                // Types 0 and 1 show the "new" badge only when the item is both new and online.
                // Type 2 always shows the limited-time badge. Any other type leaves the badge
                // hidden.
                switch (makeupEntity.getMaterialType()) {
                    case 0:
                    case 1:
                        if (makeupEntity.isMelteNorNew() && makeupEntity.isOnline()) {
                            showIcon = true;
                            holder.statusBar.setBackgroundResource(R.drawable.ic_new_small);
                        }
                        break;
                    case 2:
                        holder.statusBar.setBackgroundResource(R.drawable.ic_limit_time_small);
                        break;
                    default:
                }

                if (showIcon) {
                    holder.statusBar.setVisibility(View.VISIBLE);
                } else {
                    holder.statusBar.setVisibility(View.GONE);
                }

                if (makeupEntity.getMaterialType() == 2) {
                    holder.statusBar.setVisibility(View.VISIBLE);
                }

                holder.nameText.setText(makeupEntity.getMaterialName());
                if (position == 0) {
                    holder.noneView.setVisibility(View.VISIBLE);
                } else {
                    holder.noneView.setVisibility(View.GONE);
                }

                // Clears the name background, which a recycled holder may still carry, before the
                // per-category styling below.
                holder.nameText.setBackgroundDrawable(null);

                // Auto and mouth rows other than 0 use white text on the item's cncolor when it is
                // a valid hex color. Otherwise they fall back to a fixed color for each category.
                if (position != 0 && getMaterialSelector().getSelectedCategory() == Category.MAKEUP_AUTO) {
                    //appear hex color background
                    holder.nameText.setTextColor(getResources().getColor(R.color.white));
                    holder.iconView.setImageResource(R.drawable.meitu_makeup__mouth_selected);
                    holder.hintText.setVisibility(View.GONE);

                    if (makeupEntity.getCncolor() != null && isHexColor(makeupEntity.getCncolor())) {
                        int bg = Color.parseColor(makeupEntity.getCncolor());
                        holder.selectedMark.setBackgroundColor(bg);
                        holder.nameText.setBackgroundColor(bg);
                        holder.nameText.setAlpha(1.0f);
                    } else {
                        holder.selectedMark.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__auto_color01));
                        holder.nameText.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__auto_color01));
                        holder.nameText.setAlpha(1.0f);
                    }
                }

                if (position != 0 && (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_MOUTH)) {
                    //appear hex color background
                    holder.nameText.setTextColor(getResources().getColor(R.color.white));
                    holder.iconView.setImageResource(R.drawable.meitu_makeup__mouth_selected);
                    holder.hintText.setVisibility(View.GONE);

                    if (makeupEntity.getCncolor() != null && isHexColor(makeupEntity.getCncolor())) {
                        int bg = Color.parseColor(makeupEntity.getCncolor());
                        holder.selectedMark.setBackgroundColor(bg);
                        holder.nameText.setBackgroundColor(bg);
                        holder.nameText.setAlpha(1.0f);
                    } else {
                        holder.selectedMark.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__mouth_color02));
                        holder.nameText.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__mouth_color02));
                        holder.nameText.setAlpha(1.0f);
                    }
                } else if (position != 0 && getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                    holder.selectedMark.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__mouth_color01));
                    holder.iconView.setVisibility(View.GONE);
                    holder.hintText.setVisibility(View.VISIBLE);
                    holder.nameText.setTextColor(getResources().getColor(R.color.black));
                    holder.nameText.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__white30));
                    holder.nameText.setAlpha(1.0f);
                } else if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYE) {
                    holder.nameText.setTextColor(getResources().getColor(R.color.black));
                    holder.nameText.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__white30));
                    holder.nameText.setAlpha(1.0f);
                } else if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_FACIAL) {
                    holder.nameText.setTextColor(getResources().getColor(R.color.black));
                    holder.nameText.setBackgroundColor(getResources().getColor(R.color.color_f6ede5));
                    holder.nameText.setAlpha(1.0f);
                }

                // A selected row outside eye and facial, and not at position 0, shows the mark:
                // hidden for auto, visible for mouth and eyebrow. In eye and facial, or at
                // position 0, only the selection line shows. A selected eyebrow row is then tinted
                // with currentColorRes at alpha 0.6.
                if (holder.selectedMark != null) {
                    if (null != holder.itemView && holder.itemView.isSelected()) {
                        if (getMaterialSelector().getSelectedCategory() != Category.MAKEUP_EYE &&
                                getMaterialSelector().getSelectedCategory() != Category.MAKEUP_FACIAL &&
                                position != 0) {
                            if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_AUTO) {
                                holder.selectedMark.setVisibility(View.INVISIBLE);
                                holder.selectedLine.setVisibility(View.INVISIBLE);
                                if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                                    holder.iconView.setVisibility(View.INVISIBLE);
                                    holder.hintText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.iconView.setVisibility(View.VISIBLE);
                                    holder.hintText.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                holder.selectedMark.setVisibility(View.VISIBLE);
                                holder.selectedLine.setVisibility(View.INVISIBLE);
                                if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                                    holder.iconView.setVisibility(View.INVISIBLE);
                                    holder.hintText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.iconView.setVisibility(View.VISIBLE);
                                    holder.hintText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            holder.selectedLine.setVisibility(View.VISIBLE);
                            holder.iconView.setVisibility(View.INVISIBLE);
                            holder.hintText.setVisibility(View.INVISIBLE);
                        }

                        if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                            holder.selectedMark.setBackgroundColor(getResources().getColor(currentColorRes));
                            holder.selectedMark.setVisibility(View.VISIBLE);
                            holder.nameText.setTextColor(getResources().getColor(R.color.white));
                            holder.nameText.setBackgroundColor(getResources().getColor(currentColorRes));
                            holder.nameText.setAlpha(0.6f);
                        }
                    } else {
                        // Unselected rows hide all selection indicators. Eyebrow rows also go back
                        // to the unselected name style, undoing a tint left from an earlier bind.
                        holder.selectedLine.setVisibility(View.INVISIBLE);
                        holder.selectedMark.setVisibility(View.INVISIBLE);
                        holder.iconView.setVisibility(View.INVISIBLE);
                        holder.hintText.setVisibility(View.INVISIBLE);

                        if (getMaterialSelector().getSelectedCategory() == Category.MAKEUP_EYEBROW) {
                            holder.nameText.setTextColor(getResources().getColor(R.color.black));
                            holder.nameText.setBackgroundColor(getResources().getColor(R.color.meitu_makeup__white30));
                            holder.nameText.setAlpha(1.0f);
                        }

                    }
                }

                if (holder.downloadWrapper != null && holder.progressBar != null) {
                    // Online items whose status is not 2 show a progress bar for status 1 and the
                    // download icon for statuses 3, 0 and -1. Any other status leaves the wrapper
                    // as it was. Local items and items with status 2 pass null to showOnly.
                    if (makeupEntity.isOnline() && makeupEntity.getDownloadStatus() != 2) {
                        switch (makeupEntity.getDownloadStatus()) {
                            case 1:
                                holder.progressBar.setProgress(makeupEntity.getDownloadProgress());
                                holder.downloadWrapper.showOnly(holder.progressBar);
                                // A type 0 item at 100 percent progress is recorded as used. Each
                                // bind that sees this state queues the write again.
                                if (makeupEntity.getMaterialType() == 0 && makeupEntity.getDownloadProgress() == 100) {
                                    BackgroundExecutor.execute(() -> recordMaterialUse(makeupEntity));
                                }
                                break;
                            case 3:
                                holder.downloadWrapper.showOnly(holder.downloadAvailableIcon);
                                break;
                            case -1:
                            case 0:
                                holder.downloadWrapper.showOnly(holder.downloadAvailableIcon);
                                break;
                            default:
                        }
                    } else {
                        holder.downloadWrapper.showOnly(null);
                    }
                }
                ImageView thumbView = holder.thumbView;
                if (thumbView != null) {
                    displayThumbnail(thumbView, makeupEntity, defaultThumb);
                }
            }
        }

        @NonNull
        @Override
        public MaterialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Looks up each child view once and keeps it in the holder. The SiblingViewAnimator
            // groups the download icon and the progress bar so that showOnly switches between
            // them.
            View materialItem = View.inflate(parent.getContext(), R.layout.meitu_makeup__material_item, null);

            final MaterialViewHolder holder
                    = new MaterialViewHolder(materialItem, itemClickListener);

            holder.noneView = materialItem.findViewById(R.id.material_none);
            holder.statusBar = materialItem.findViewById(R.id.iv_status_bar);
            holder.selectedMark = materialItem.findViewById(R.id.view_selected);
            holder.selectedLine = materialItem.findViewById(R.id.view_selected_line);
            holder.thumbView = materialItem.findViewById(R.id.iv_frame_icon);
            holder.nameText = materialItem.findViewById(R.id.view_tv);
            holder.hintText = materialItem.findViewById(R.id.view_text);
            holder.iconView = materialItem.findViewById(R.id.view_icon);
            holder.progressBar = materialItem.findViewById(R.id.download_progress_view);
            holder.downloadAvailableIcon = materialItem.findViewById(R.id.iv_download_available);

            holder.downloadWrapper = new SiblingViewAnimator(holder.toString());
            holder.downloadWrapper
                    .wrapUi(R.id.iv_download_available, holder.downloadAvailableIcon)
                    .wrapUi(R.id.download_progress_view, holder.progressBar);

            return holder;
        }
    }

    @Override
    public void onMaterialResult(@NonNull MaterialEntity entity) {
        // Once the base class has handled the result, the code shows the notification prompt
        // helper, but only when a host activity exists.
        super.onMaterialResult(entity);
        showNotificationDialog();
    }

    private void showNotificationDialog() {
        final Activity activity;
        if (null != (activity = getHostActivity())) {
            new TurnOnNotificationDialog.NotificationPromptHelper().showIfNeeded(activity);
        }
    }


    /**
     * Called on a BackgroundExecutor thread from onBindViewHolder.
     */
    private static void recordMaterialUse(final MakeupEntity item) {
            MaterialDataControl.markMaterialUsed(item.getMaterialId());
    }

    /**
     * onCreateViewHolder fills these fields through findViewById. Bind checks selectedMark,
     * downloadWrapper, progressBar and thumbView for null, but uses the other views without a
     * check.
     */
    private static class MaterialViewHolder extends SelectableViewHolder {

        TextView hintText;
        TextView nameText;
        public ImageView statusBar;
        ImageView selectedMark;
        ImageView selectedLine;
        ImageView iconView;

        ImageView thumbView;
        View noneView;
        MaterialProgressBar progressBar;
        ImageView downloadAvailableIcon;

        SiblingViewAnimator downloadWrapper;

        MaterialViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

}
