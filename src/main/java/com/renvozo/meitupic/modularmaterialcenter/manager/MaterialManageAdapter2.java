/*
 * Binds a list of SubCategoryEntity groups to a grid RecyclerView for managing downloaded
 * materials: each group gets an empty header row, and its materials become grid cells with a
 * checkbox or a chosen indicator. Selection lives in selectedMaterials, which item clicks toggle,
 * onUpdatingChanged fills or empties, and child binding reads to draw each cell; the inherited
 * updating flag gates all of it. canSelect inserts a matching material into the groups, and
 * loadMore deletes the selected materials from them and notifies each removal. updateCounts
 * recomputes the material total, and the total and selected counts go to mHelper through
 * onItemRangeChanged. The constructor sizes the grid from the screen width and the category.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import meltenor.ui.MaterialCategoryAdapter;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.pug.core.PugLog;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the material management list.
 *
 * 材料管理界面的适配器
 *
 * <p>Each {@link SubCategoryEntity} is a group with an empty header; its materials are
 * shown as grid items.</p>
 */
public class MaterialManageAdapter2
        extends MaterialCategoryAdapter<MaterialManageAdapter2.EmptyViewHolder,
        MaterialManageAdapter2.MaterialViewHolder> {

    private static final String TAG = "o";

    private Context context;
    /**
     * Category of the screen; canSelect rejects any material whose own category id differs from
     * it.
     */
    private long categoryId;

    private RecyclerView recyclerView;
    // Number of grids per row
    // 每行素材个数
    private int spanCount;
    /**
     * Sum of all groups' material counts, recomputed only by updateCounts.
     */
    private int totalCount;
    /**
     * Cell height applied to view type 1 items by setItemHeight.
     */
    private int itemHeight;
    private int itemHeightCompact;

    /**
     * The caller's list is stored as given, so canSelect, loadMore and refresh3 modify that same
     * list.
     */
    private List<SubCategoryEntity> subCategories;

    /**
     * Every CheckBox ever bound, keyed by the Integer tag assignViewTags gave it, so
     * onUpdatingChanged can check or uncheck all of them, including views not currently bound.
     */
    private HashMap<Integer, CheckBox> checkBoxes = new HashMap<>();
    private Integer checkBoxTagCounter = 0;

    /**
     * Set only for camera stickers; when false the chosen indicator is never shown or hidden by
     * selection.
     */
    private boolean indicatorEnabled = false;
    private HashMap<Integer, View> indicatorViews = new HashMap<>();
    private Integer indicatorTagCounter = 0;

    /**
     * Selected materials in selection order; membership is tested with contains, so it depends on
     * MaterialEntity equality, while loadMore matches by material id.
     */
    private final List<MaterialEntity> selectedMaterials = new ArrayList<>();
    /**
     * Adapter positions removed by loadMore, handed to removeSelection.
     */
    protected final Set<Integer> changedPositions = new HashSet<>();

    private int stickerBackgroundColor;
    private int cameraStickerBackgroundColor;
    private int defaultBackgroundColor;


    /**
     * Registers a holder's views once: because holders are recycled, a view that already carries a
     * tag is skipped, so each view appears in its map a single time under a unique counter value.
     */
    private void assignViewTags(@NonNull CheckBox checkBox, @Nullable View indicator) {

        Integer tag = (Integer) checkBox.getTag();
        if (tag == null) {
            checkBox.setTag(checkBoxTagCounter);
            checkBoxes.put(checkBoxTagCounter++, checkBox);
        }

        // The indicator may be null when the layout lacks it, so it is checked before its tag is
        // read.
        if (indicator != null && (Integer) indicator.getTag() == null) {
            indicator.setTag(indicatorTagCounter);
            indicatorViews.put(indicatorTagCounter++, indicator);
        }
    }

    /**
     * Determine view type by material category id.
     *
     * 根据素材的分类ID判断一个素材用什么布局
     *
     * @param materialCategoryId material category id
     *
     * @return view type integer
     */
    private int resolveViewType(long materialCategoryId) {
        // For frame and puzzle materials, we use the normal layout
        // 边框和拼图素材用普通布局
        if (materialCategoryId == Category.FRAME_POSTER.getCategoryId()
                || materialCategoryId == Category.FRAME_COLOR.getCategoryId()
                || materialCategoryId == Category.FRAME_SIMPLE.getCategoryId()
                || materialCategoryId == Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId()
                || materialCategoryId == Category.NEW_PUZZLE_JOINT.getCategoryId()
                || (materialCategoryId >= Category.NEW_PUZZLE_POSTER_1.getCategoryId()
                && materialCategoryId <= Category.NEW_PUZZLE_POSTER_9.getCategoryId())) {
            // The poster check is an inclusive id range, so every category id from
            // NEW_PUZZLE_POSTER_1 to NEW_PUZZLE_POSTER_9 gives type 1; type 1 picks the normal
            // entity layout in onCreateChildViewHolder and the fixed height in
            // onBindChildViewHolder.
            return 1;
        }
        return 0;
    }

    public MaterialManageAdapter2(Context context, RecyclerView recyclerView, long materialCategoryId) {
        super();
        this.context = context;
        this.categoryId = materialCategoryId;
        this.recyclerView = recyclerView;

        // The observer only overrides onChanged, so totalCount is recomputed on
        // notifyDataSetChanged but not on item-range notifications.
        registerAdapterDataObserver(dataObserver);

        Resources res = this.context.getResources();

        int horizontalBorderPadding = res.getDimensionPixelSize(
                R.dimen.meitu_material_center__material_manager_material_border_padding);

        int horizontalInnerPadding = res.getDimensionPixelSize(
                R.dimen.meitu_material_center__material_manager_material_inner_padding);

        stickerBackgroundColor = res.getColor(R.color.c_e1e4ea);
        cameraStickerBackgroundColor = res.getColor(R.color.c_19000000);
        defaultBackgroundColor = res.getColor(R.color.white);

        // Stickers and magic pens use 4 columns; camera stickers use 5, or 6 once the screen is at
        // least 720 px wide, and turn on the chosen indicator; all others use 3, or 4 from 720 px.
        if (materialCategoryId == Category.STICKER.getCategoryId()
                || materialCategoryId == Category.MAGIC_PEN.getCategoryId()) {
            spanCount = 4;
        } else if (materialCategoryId == Category.CAMERA_STICKER.getCategoryId()) {
            indicatorEnabled = true;
            spanCount = DensityUtils.getScreenWidth() < 720 ? 5 : 6;
        } else {
            spanCount = DensityUtils.getScreenWidth() < 720 ? 3 : 4;
        }

        // Example: a 1080 px screen with 16 px border and 4 px inner padding and 4 columns gives
        // 1080 - 32 = 1048, then (1048 - 3 * 2 * 4) / 4 = 256 px per thumbnail.
        int thumbnailHorizontalWidth = DensityUtils.getScreenWidth() - 2 * horizontalBorderPadding;
        int thumbnailWidth = (thumbnailHorizontalWidth - (spanCount - 1) * 2
                * horizontalInnerPadding) / spanCount;

        res.getDimensionPixelSize(
                R.dimen.meitu_material_center__material_manager_material_top_padding);
        // Heights use a 120:80 and 113:80 ratio to the width; for a 256 px thumbnail that is 384
        // px and 361 px after truncation.
        itemHeight = (int) ((float) thumbnailWidth * 120 / 80);
        itemHeightCompact = (int) ((float) thumbnailWidth * 113 / 80);
    }

    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateCounts();
        }
    };
    /**
     * Toggles one material's selection; the listener is attached to each MaterialViewHolder's
     * itemView, so v is that item view.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PugLog.recordLevel0(TAG, "MaterialManageAdapter ### onClick ### v = [" + v + "]");
            if (recyclerView == null) {
                return;
            }
            MaterialViewHolder materialViewHolder =
                    (MaterialViewHolder) recyclerView.getChildViewHolder(v);

            if (materialViewHolder != null) {
                // Clicks change nothing unless the inherited updating flag is set.
                if (!updating) {
                    return;
                }
                boolean isChecked;

                // A material already selected is removed and unchecked; otherwise it is appended
                // and checked, so each click flips exactly one entry.
                if (selectedMaterials.contains(materialViewHolder.material)) {
                    isChecked = false;
                    selectedMaterials.remove(materialViewHolder.material);
                } else {
                    isChecked = true;
                    selectedMaterials.add(materialViewHolder.material);
                }

                if (isChecked) {
                    materialViewHolder.checkBox.setChecked(true);
                    if (materialViewHolder.chosenIndicator != null
                            && indicatorEnabled) {
                        materialViewHolder.chosenIndicator.setVisibility(View.VISIBLE);
                    }

                } else {
                    materialViewHolder.checkBox.setChecked(false);
                    if (materialViewHolder.chosenIndicator != null
                            && indicatorEnabled) {
                        materialViewHolder.chosenIndicator.setVisibility(View.INVISIBLE);
                    }
                }

                // Reports the cached total with the new selected count after every toggle.
                if (mHelper != null) {
                    int selectedCount = selectedMaterials.size();
                    mHelper.onItemRangeChanged(getTotalCount(), selectedCount);
                }
            }
        }
    };

    /**
     * Sums the sizes of every non-null group material list, so 3 groups of 5, 0 and 2 materials
     * give 7; groups with null lists count as zero.
     */
    private void updateCounts() {
        totalCount = 0;

        if (subCategories != null && subCategories.size() > 0) {
            // 累加所有分区的素材数量
            for (SubCategoryEntity tmp : subCategories) {
                if (tmp.getMaterials() != null) {
                    totalCount += tmp.getMaterials().size();
                }
            }
        }

        // Counts reach mHelper only while updating is set and mHelper exists.
        if (updating && mHelper != null) {
            int selectedCount = selectedMaterials.size();
            mHelper.onItemRangeChanged(totalCount, selectedCount);
        }

    }

    /**
     * Sets the height on the existing LayoutParams to itemHeight; the category argument does not
     * affect the result.
     */
    private void setItemHeight(MaterialViewHolder materialViewHolder, long materialCategoryId) {
        ViewGroup.LayoutParams params = materialViewHolder.itemView.getLayoutParams();

        int height = itemHeight;

        params.height = height;
    }

    @Override
    public void refresh() {
        // Recomputes totalCount before the base refresh so the counts it reports are current.
        updateCounts();
        super.refresh();
    }

    /**
     * Accepts a material only if it is non-null and of this screen's category; with one group it
     * is inserted at the front, with several it is appended to the group whose sub category id
     * matches, and a material already present is not added twice but is still accepted.
     */
    @Override
    public boolean canSelect(MaterialEntity material) {
        boolean canSelect = false;

        if (material == null) {
            return canSelect;
        }

        // A null list is replaced by an empty one so the group logic below can run.
        if (subCategories == null) {
            subCategories = new ArrayList<>();
        }

        boolean isNonExistCategory = categoryId == Category.NON_EXIST.getCategoryId();
        long materialInnerCategoryId = material.getCategoryId();

        if (isNonExistCategory || categoryId != materialInnerCategoryId) {
            // No category or different categories, reject
            return false;
        }

        // With no groups yet, an empty group is created and expanded so the material has somewhere
        // to go.
        if (subCategories.size() < 1) {
            SubCategoryEntity subCategory = new SubCategoryEntity();
            subCategories.add(subCategory);
            expandAll();
        }

        // With exactly one group the sub category id is not compared; every material of the right
        // category lands there.
        if (subCategories.size() == 1) {
            // This is the only sub category
            canSelect = true;
            SubCategoryEntity subCategory = subCategories.get(0);

            if (!subCategory.getMaterials().contains(material)) {
                // Not already contained
                subCategory.getMaterials().add(0, material);
                scheduleNotify(1);
            }
        } else {

            // Traverse sub categories to look for match
            for (SubCategoryEntity subCategory : subCategories) {
                if (subCategory.getSubCategoryId() == material.getSubCategoryId()) {
                    // The material seems to have matched sub category entry
                    canSelect = true;

                    if (!subCategory.getMaterials().contains(material)) {
                        subCategory.getMaterials().add(material);
                        // If no group id matches in the loop, the method returns false and the
                        // material is not stored.
                        scheduleNotify(getItemCount());
                    }
                    break;
                }
            }
        }

        return canSelect;
    }

    /**
     * Entering update mode selects every material in list order and checks every registered
     * CheckBox; leaving it empties the selection and unchecks them; indicators follow only when
     * indicatorEnabled is set.
     */
    @Override
    public void onUpdatingChanged(boolean updating) {
        // The selection is always emptied first, so re-entering update mode rebuilds it from the
        // current groups instead of keeping earlier picks.
        selectedMaterials.clear();
        if (updating) {
            if (subCategories != null) {
                // 选择所有的材料的顺序要和列表中一致
                for (SubCategoryEntity tmp : subCategories) {
                    for (MaterialEntity materialEntity : tmp.getMaterials()) {
                        selectedMaterials.add(materialEntity);
                    }
                }
            }
        }

        // update CheckBox views' states
        for (Map.Entry<Integer, CheckBox> entry : checkBoxes.entrySet()) {
            if (updating) {
                entry.getValue().setChecked(true);
            } else {
                entry.getValue().setChecked(false);
            }
        }

        if (indicatorEnabled) {
            for (Map.Entry<Integer, View> entry : indicatorViews.entrySet()) {
                if (updating) {
                    entry.getValue().setVisibility(View.VISIBLE);
                } else {
                    entry.getValue().setVisibility(View.INVISIBLE);
                }
            }
        }

        // This reads the inherited updating field, not the parameter, before reporting counts.
        if (this.updating && mHelper != null) {
            int selectedCount = selectedMaterials.size();

            mHelper.onItemRangeChanged(getTotalCount(), selectedCount);

        }
    }

    /**
     * Builds a vertical grid with spanCount columns whose layout pass catches and prints
     * IndexOutOfBoundsException instead of letting it propagate.
     */
    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount,
                RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler,
                    RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Adapter position 0 fills a whole row; every other position takes one column.
                if (position == 0) {
                    return spanCount;
                }

                return 1;
            }
        });

        return layoutManager;
    }

    /**
     * Returns the cached material total from updateCounts; the grid's column count is the separate
     * spanCount field.
     */
    @Override
    public int getSpanCount() {
        return totalCount;
    }

    /**
     * Returns the number of selected materials.
     */
    @Override
    public int getColumnCount() {
        return selectedMaterials.size();
    }

    /**
     * Returns the live selection list, so callers see later changes and can change it.
     */
    @Override
    public List<MaterialEntity> getMaterials3() {
        return selectedMaterials;
    }

    /**
     * Empties the selection and groups and zeroes the total without notifying the RecyclerView.
     */
    @Override
    public void refresh3() {
        selectedMaterials.clear();
        if (subCategories != null && subCategories.size() > 0) {
            subCategories.clear();
        }

        this.totalCount = 0;

    }

    /**
     * Removes every selected material, matched by material id, from the first group that holds it,
     * notifying one removal per hit and recording its adapter position, then empties the selection
     * and passes the positions to removeSelection.
     */
    @Override
    public void loadMore() {
        if (subCategories == null) {
            return;
        }


        // Captured before any removal so removeSelection receives the pre-deletion item count.
        int oldItemCount = getItemCount();
        if (selectedMaterials.size() > 0) {

            boolean isFind;
            // 遍历已下载的素材，删除其中含有的在 selectedMaterials 里面的素材
            for (MaterialEntity selectedMaterialEntity : selectedMaterials) {

                isFind = false;

                for (SubCategoryEntity subCategory : subCategories) {
                    List<MaterialEntity> materials = subCategory.getMaterials();

                    for (int i = 0, size = materials.size(); i < size; i++) {
                        MaterialEntity material = materials.get(i);
                        // The inner loop breaks right after the removal, so the size cached at
                        // loop start is never read against the shortened list.
                        if (material.getMaterialId() == selectedMaterialEntity.getMaterialId()) {
                            materials.remove(material);
                            // The position is computed by getPositionInList from the group index
                            // and the index the material had before removal.
                            int position = getPositionInList(subCategories.indexOf(subCategory), i);
                            notifyItemRangeRemoved(position, 1);
                            changedPositions.add(position);
                            isFind = true;

                            break;
                        }
                    }

                    if (isFind) {
                        break;
                    }
                }
            }

            selectedMaterials.clear();
        }

        removeSelection(changedPositions, oldItemCount);
    }

    /**
     * Stores the list itself; callers must set it before the group and child methods run, since
     * those read it.
     */
    @Override
    public void setSubCategories(List<SubCategoryEntity> subCategories) {
        this.subCategories = subCategories;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Groups with a null material list report zero children.
     */
    @Override
    public int getChildCount(int groupPosition) {
        List<MaterialEntity> materials = subCategories.get(groupPosition).getMaterials();

        return materials == null ? 0 : materials.size();
    }

    /**
     * Binds one material cell: height for type 1, a background by category, then checkbox or
     * indicator state from the selection and the updating flag, tag registration, and the
     * thumbnail load.
     */
    @Override
    public void onBindChildViewHolder(MaterialViewHolder holder, int groupPosition, int childPosition,
            boolean isExpanded) {

        MaterialEntity material = subCategories.get(groupPosition).getMaterials().get(childPosition);
        int viewType = getChildViewType(groupPosition, childPosition);
        if (viewType == 1) {
            setItemHeight(holder, material.getCategoryId());
        }

        long materialCategoryId = material.getCategoryId();

        if (materialCategoryId == Category.STICKER.getCategoryId()
                || materialCategoryId == Category.MAGIC_PEN.getCategoryId()) {
            holder.itemView.setBackgroundColor(stickerBackgroundColor);
        } else if (materialCategoryId == Category.CAMERA_STICKER.getCategoryId()) {
            holder.itemView.setBackgroundColor(cameraStickerBackgroundColor);
        } else {
            holder.itemView.setBackgroundColor(defaultBackgroundColor);
        }

        holder.material = material;


        // In update mode with an indicator, the checkbox is hidden and the indicator shows
        // selection; without one, the checkbox is shown and checked to match the selection.
        if (updating) {
            // 如果是可用状态需要处理 CheckBox与Indicator的显示状态
            if (holder.chosenIndicator != null && indicatorEnabled) {
                holder.checkBox.setVisibility(View.INVISIBLE);
                // Chosen indicator is visible only if current material has been selected
                if (selectedMaterials.contains(material)) {
                    holder.chosenIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.chosenIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                if (holder.checkBox.getVisibility() != View.VISIBLE) {
                    // CheckBox is hidden, show it now
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                if (selectedMaterials.contains(material)) {
                    // When this item is on check list, make sure that checkBox is checked
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {

            // Outside update mode both the checkbox and the indicator are hidden.
            if (holder.checkBox.getVisibility() == View.VISIBLE) {
                // 非选择状态下需要将 CheckBox 隐藏
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            if (holder.chosenIndicator != null) {
                holder.chosenIndicator.setVisibility(View.INVISIBLE);
            }
        }

        // Runs on every bind; only views without a tag are added to the maps.
        assignViewTags(holder.checkBox, holder.chosenIndicator);

        // Preloading is on for expanded groups or the last four children; with 10 materials,
        // positions 6 to 9 qualify.
        boolean shouldLoad = isExpanded || childPosition >= subCategories.get(groupPosition).getMaterials().size() - 4;
        holder.isPreloadEnabled = shouldLoad;

        mHelper.loadImage(material.getPreviewUrl(), holder.thumbnail);
    }

    @Override
    public MaterialViewHolder onCreateChildViewHolder(ViewGroup parent, int childType) {
        MaterialViewHolder materialViewHolder;

        // Type 1 inflates the normal entity layout; any other type uses the grid item layout.
        if (childType != 1) {
            materialViewHolder = new MaterialViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.meitu_material_center__material_manage_gridviewitem, parent, false));

        } else {
            materialViewHolder = new MaterialViewHolder(LayoutInflater.from(context).inflate(
                    R.layout.meitu_material_center__material_manage_entity_normal, parent, false));
        }

        return materialViewHolder;
    }

    /**
     * Group headers inflate an empty item layout and bind nothing.
     */
    @Override
    public EmptyViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        EmptyViewHolder viewHolder = new EmptyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.meitu_material_center__list_item_empty, parent, false));

        return viewHolder;
    }

    @Override
    public int getGroupCount() {
        return subCategories == null ? 0 : subCategories.size();
    }

    /**
     * The view type comes from the material's own category, not the screen's, via resolveViewType.
     */
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        MaterialEntity material = subCategories.get(groupPosition).getMaterials().get(childPosition);

        return resolveViewType(material.getCategoryId());
    }

    /**
     * Ids are the child index alone, so children at the same index in different groups share an
     * id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public void onBindGroupViewHolder(EmptyViewHolder holder, int groupPosition,
            boolean isExpanded) {

    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner class so each holder can attach the adapter's itemClickListener when it is created.
     */
    public class MaterialViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        @Nullable
        ImageView chosenIndicator;

        private MaterialEntity material;

        public boolean isPreloadEnabled;

        public MaterialViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(itemClickListener);

            thumbnail = itemView.findViewById(R.id.img_material_manage_gridItem_pic);
            checkBox = itemView.findViewById(R.id.img_material_manage_gridItem_choose);
            // findViewById returns null when the inflated layout has no view with this id, which
            // is why every use checks chosenIndicator for null.
            chosenIndicator = itemView.findViewById(R.id.img_material_manage_gridItem_chosen_indicator);
        }
    }
}
