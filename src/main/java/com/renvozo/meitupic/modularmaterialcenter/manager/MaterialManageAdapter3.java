/*
 * Backs an editable list in which each sub category is a header followed by rows of up to four
 * materials, each with a checkbox. Selection lives in two lists. selectedMaterials holds the
 * chosen entities, and selectedSubCategoryIds holds the string IDs of checked headers. The click
 * listeners and onUpdatingChanged change these lists, and binding reads them back. Ticking a
 * header ticks all its materials, and ticking a group's last unticked material ticks its header.
 * Every notifyDataSetChanged also runs dataObserver, which recounts totalMaterialCount, the total
 * reported to mHelper with the selected count.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.debug.Logger;

import meltenor.ui.MaterialCategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 按细分类分组的素材管理（可编辑）Adapter，每行显示4个素材
 */
public class MaterialManageAdapter3 extends MaterialCategoryAdapter<MaterialManageAdapter3.CategoryHolder, MaterialManageAdapter3.MaterialRowHolder> {
    private static final String TAG = "p";

    /**
     * Alpha byte ORed into the name background color, replacing whatever alpha the sub category
     * color carries.
     */
    private int overlayAlpha = 0xB2000000;   //素材名称背景色：透明度
    /**
     * Keeps only the RGB bytes of the sub category's text background color.
     */
    private int overlayRgbMask = 0x00FFFFFF;    //素材名称背景色：颜色RGB掩码
    /**
     * Eight values, an x and a y radius per corner, in the order GradientDrawable.setCornerRadii
     * expects; shared by every name background.
     */
    private final float[] cornerRadii = new float[8];

    /**
     * Replaced by reference in setSubCategories, so loadMore, canSelect and refresh3 also change
     * the list the caller passed in.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();//标签（细分类）列表
    /**
     * Matched with contains and remove, so membership depends on MaterialEntity equality.
     */
    private final List<MaterialEntity> selectedMaterials = new ArrayList<>();//选中的素材

    /**
     * Sum of material counts over all sub categories; only dataObserver recomputes it, so it is
     * stale until the next notifyDataSetChanged.
     */
    private int totalMaterialCount;
    /**
     * Holds IDs converted with String.valueOf, so every lookup must convert the ID the same way.
     */
    private List<String> selectedSubCategoryIds = new ArrayList<>();//选中的细分类ID
    private Context context;

    public MaterialManageAdapter3(Context context) {
        this.context = context;

        int cornerRadiusBottom = context.getResources().getDimensionPixelSize(R.dimen.meitu_material_center__material_manage_item_material_name_bg_corner);
        // Indices 0 to 3 (top-left and top-right) stay 0 and indices 4 to 7 (bottom-right and
        // bottom-left) get the dimension, so only the bottom corners are rounded.
        cornerRadii[0] = 0;
        cornerRadii[1] = 0;
        cornerRadii[2] = 0;
        cornerRadii[3] = 0;
        cornerRadii[4] = cornerRadiusBottom;
        cornerRadii[5] = cornerRadiusBottom;
        cornerRadii[6] = cornerRadiusBottom;
        cornerRadii[7] = cornerRadiusBottom;

        //注册监听：刷新所有标签(数据内)素材总数
        registerAdapterDataObserver(dataObserver);
    }

    //刷新所有标签(数据内)素材总数
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        // dataObserver is a field initializer, so it is assigned before the constructor body
        // registers it, even though it appears later in the source. notifyDataSetChanged calls
        // onChanged synchronously, so code right after a notify already sees the new total.
        @Override
        public void onChanged() {
            super.onChanged();
            int subCategorySize = subCategories.size();
            // Reset, then summed; e.g. sub categories with 3 and 5 materials give 8.
            totalMaterialCount = 0;
            for (int i = 0; i < subCategorySize; i++) {
                SubCategoryEntity subCategoryEntity = subCategories.get(i);
                totalMaterialCount += subCategoryEntity.getMaterials().size();
            }
        }
    };

    /**
     * Recomputes one header's checked state from its materials and notifies only when that state
     * flips, so an unchanged header causes no rebind.
     */
    private void updateSubCategorySelection(SubCategoryEntity entity) {
        // Starts true, so a sub category with no materials counts as fully selected.
        boolean selected = true;
        List<MaterialEntity> materials = entity.getMaterials();
        int materialSize = materials.size();
        String sid = String.valueOf(entity.getSubCategoryId());

        //选中：原始标签中，当某个标签的素材全部选中的时候，-> 标签选中
        for (int i = 0; i < materialSize; i++) {
            MaterialEntity materialEntity = materials.get(i);
            // Stops at the first unselected material; e.g. with materials A and B and only A
            // selected, B sets selected to false.
            if (!selectedMaterials.contains(materialEntity)) {
                selected = false;
                break;
            }
        }

        //选中
        if (selected) {
            if (!selectedSubCategoryIds.contains(sid)) {
                selectedSubCategoryIds.add(sid);
                notifyDataSetChanged();
            }
        } else {
            if (selectedSubCategoryIds.contains(sid)) {
                selectedSubCategoryIds.remove(sid);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * 显示素材具体信息
     */
    private void bindMaterialItem(MaterialItemHolder materialItemHolder, SubCategoryEntity subCategoryEntity, MaterialEntity materialEntity) {
        // Stores the entities on the holder and the holder as the view's tag, so
        // materialClickListener can tell which material was tapped.
        materialItemHolder.subCategory = subCategoryEntity;
        materialItemHolder.material = materialEntity;

        materialItemHolder.itemView.setVisibility(View.VISIBLE);
        materialItemHolder.itemView.setTag(materialItemHolder);

        // CameraSticker items show their code name instead of the material name.
        if (materialEntity instanceof CameraSticker) {
            materialItemHolder.nameView.setText(((CameraSticker) materialEntity).getCodeName());
        } else {
            materialItemHolder.nameView.setText(materialEntity.getMaterialName());
        }

        //复选框可见性
        if (updating) {
            // In editing mode the checkbox is shown and its state is rewritten on every bind,
            // because a recycled cell still holds the previous material's checked state.
            if (!(materialItemHolder.checkBox.getVisibility() == View.VISIBLE)) {
                materialItemHolder.checkBox.setVisibility(View.VISIBLE);//显示复选框
            }

            //根据素材是否选中设置复选框状态
            if (selectedMaterials.contains(materialEntity)) {
                materialItemHolder.checkBox.setChecked(true);
            } else {
                materialItemHolder.checkBox.setChecked(false);
            }
        } else {
            // Outside editing the box is made INVISIBLE rather than GONE, so it still takes up its
            // layout space.
            if (materialItemHolder.checkBox.getVisibility() == View.VISIBLE) {
                materialItemHolder.checkBox.setVisibility(View.INVISIBLE);//隐藏复选框
            }
        }

        //素材名称背景色
        Drawable backgroundDrawable = materialItemHolder.nameView.getBackground();
        // Only a GradientDrawable background is tinted and rounded; any other drawable is left as
        // it is.
        if (backgroundDrawable != null && backgroundDrawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) backgroundDrawable;
            // & binds tighter than |, so this is (mask & color) | alpha; e.g. color 0xFF336699
            // becomes 0x00336699, then 0xB2336699.
            gd.setColor(overlayRgbMask & subCategoryEntity.getTextBackgroundColor() | overlayAlpha);
            gd.setCornerRadii(cornerRadii);//圆角背景
        }

        //显示素材图片
        String previewUrl = materialEntity.getPreviewUrl();
        // With a null preview URL no load starts, and the image view keeps whatever it showed
        // before.
        if (previewUrl != null) {
            mHelper.loadImage(previewUrl, materialItemHolder.imageView);
        }
    }

    /**
     * Adds or removes every material of one sub category in selectedMaterials; adding skips
     * duplicates, and neither header IDs nor views are touched.
     */
    private void setMaterialsChecked(SubCategoryEntity entity, boolean selectAll) {
        List<MaterialEntity> materials = entity.getMaterials();
        int materialSize = materials.size();
        for (int i = 0; i < materialSize; i++) {
            MaterialEntity materialEntity = materials.get(i);
            //全选：未选中的素材加入选中列表
            if (selectAll) {
                if (!selectedMaterials.contains(materialEntity)) {
                    selectedMaterials.add(materialEntity);
                }
            } else {//全不选
                //取消选中：从选中列表中移除该素材
                selectedMaterials.remove(materialEntity);
            }

        }
    }

    /**
     * Returns true when a sub category with the material's sub category ID exists, appending the
     * material to it if not already there. Returns false for null or when no sub category matches.
     */
    @Override
    public boolean canSelect(MaterialEntity material) {
        if (material == null) {
            return false;
        }

        if (subCategories != null) {
            for (SubCategoryEntity subCategory : subCategories) {
                if (subCategory.getSubCategoryId() == material.getSubCategoryId()) {
                    if (!subCategory.getMaterials().contains(material)) {
                        subCategory.getMaterials().add(material);
                        // Schedules a notify for the last adapter position after the group grew.
                        scheduleNotify(getItemCount() - 1);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears all selection first. Entering editing then preselects every sub category and
     * material, while leaving editing ends with both lists empty.
     */
    @Override
    public void onUpdatingChanged(boolean updating) {
        selectedSubCategoryIds.clear();
        selectedMaterials.clear();

        //全选中
        if (updating) {
            int subCategorySize = subCategories.size();
            for (int i = 0; i < subCategorySize; i++) {
                SubCategoryEntity subCategoryEntity = subCategories.get(i);

                selectedSubCategoryIds.add(String.valueOf(subCategoryEntity.getSubCategoryId()));//标签选中

                setMaterialsChecked(subCategoryEntity, true);//素材选中
            }

        }
        // Must run before the count report, because it triggers dataObserver, which refreshes
        // totalMaterialCount.
        notifyDataSetChanged();

        //更新选中数量显示
        if (updating && mHelper != null) {
            // Reported only when entering editing; e.g. groups of 3 and 5 materials report total 8
            // and selected 8.
            int selectedMaterialCount = selectedMaterials.size();
            mHelper.onItemRangeChanged(totalMaterialCount, selectedMaterialCount);
        }
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        // Returns a new manager on every call; an IndexOutOfBoundsException during layout is
        // printed and swallowed, so that layout pass ends early instead of crashing.
        return new LinearLayoutManager(context) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public int getSpanCount() {
        // Cached total as of the last notifyDataSetChanged.
        return totalMaterialCount;
    }

    @Override
    public int getColumnCount() {
        // selectedMaterials is final and initialized, so this is always its size.
        return selectedMaterials != null ? selectedMaterials.size() : 0;
    }

    @Override
    public List<MaterialEntity> getMaterials3() {
        // Returns the live selection list itself, so changes made through it change the adapter's
        // selection.
        return selectedMaterials;
    }

    /**
     * 清空所有数据
     */
    @Override
    public void refresh3() {
        // Empties the lists in place without notifying the adapter. Because subCategories is the
        // list given to setSubCategories, that list is emptied too.
        if (subCategories != null) {
            subCategories.clear();
        }
        if (selectedSubCategoryIds != null) {
            selectedSubCategoryIds.clear();
        }
        if (selectedMaterials != null) {
            selectedMaterials.clear();
        }
    }

    /**
     * 从列表中移除所有选中的素材，素材为空的标签一并移除
     */
    @Override
    public void loadMore() {
        // For each selected material, finds the first sub category with the same category ID and
        // removes the first entry there with the same material ID. A sub category left empty is
        // dropped. The done flag stops the search after one removal per selected material, and
        // selectedMaterials itself is left as it is.
        int selectedMaterialsSize = selectedMaterials.size();

        //遍历所有选中的素材
        for (int i = 0; i < selectedMaterialsSize; i++) {

            // Read again on each outer pass, because an earlier pass may have removed a sub
            // category.
            int subCategoriesSize = subCategories.size();
            MaterialEntity m1 = selectedMaterials.get(i);//选中的素材
            boolean done = false;

            //遍历所有标签
            for (int j = 0; !done && j < subCategoriesSize; j++) {

                SubCategoryEntity subCategory = subCategories.get(j);

                //分类相同
                if (m1.getCategoryId() == subCategory.getCategoryId()) {

                    List<MaterialEntity> materials = subCategory.getMaterials();

                    if (materials != null) {

                        int materialSize = materials.size();

                        //遍历标签下的素材
                        for (int k = 0; !done && k < materialSize; k++) {

                            MaterialEntity m2 = materials.get(k);//标签下的素材

                            //素材相同
                            if (m1.getMaterialId() == m2.getMaterialId()) {

                                //删除选中的素材
                                materials.remove(m2);

                                // e.g. a sub category holding one material loses it here; the size
                                // drops to 0, and the sub category is removed.
                                final int material2ListSize = materials.size();

                                //标签下无素材
                                if (material2ListSize <= 0) {
                                    subCategories.remove(subCategory);
                                }

                                // Stopping here also means the loop never uses the stale
                                // materialSize bound after the removal.
                                done = true;
                            }
                        }
                    }
                }
            }
        }

        // Rebinds everything and, through dataObserver, recounts totalMaterialCount.
        notifyDataSetChanged();
    }

    //设置标签（细分类）数据
    @Override
    public void setSubCategories(List<SubCategoryEntity> subCategories) {
        // A null list is ignored, and the current data stays.
        if (subCategories == null) {
            return;
        }

        // Keeps the caller's list itself, not a copy.
        this.subCategories = subCategories;
        notifyDataSetChanged();//刷新适配器
    }

    @Override
    public int getGroupCount() {
        return subCategories == null ? 0 : subCategories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are positions, so they shift when groups are removed.
        return groupPosition;
    }

    @Override
    public void onBindGroupViewHolder(CategoryHolder holder, int groupIndex, boolean expand) {
        SubCategoryEntity subCategoryEntity = subCategories.get(groupIndex);
        // categoryClickListener reads this field to learn which sub category a tapped header
        // belongs to.
        holder.subCategory = subCategoryEntity;

        // Formats the group's material count into the localized template.
        String total = String.format(context.getString(R.string.meitu_material_center__category_total_has_num), subCategoryEntity.getMaterials().size());
        holder.totalNumView.setText(total);//标签下素材总数
        holder.titleView.setText(subCategoryEntity.getName());//标签名字

        //标签是否选中
        if (selectedSubCategoryIds.contains(String.valueOf(subCategoryEntity.getSubCategoryId()))) {
            holder.checkBox.setChecked(true);//标签复选框选中
        } else {
            holder.checkBox.setChecked(false);//标签复选框取消选中
        }

        holder.checkBox.setTag(holder);

    }

    @Override
    public CategoryHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__list_item_3_material_top_edit, parent, false));
    }

    @Override
    public int getChildCount(int groupIndex) {
        // Rows are the ceiling of materials divided by 4; e.g. 9 materials give 2 + 1 = 3 rows, 8
        // give 2, and a null or empty list gives 0.
        List<MaterialEntity> materials = subCategories.get(groupIndex).getMaterials();
        final int materialSize = materials == null ? 0 : materials.size();
        return materialSize / 4 + (materialSize % 4 > 0 ? 1 : 0);//每行4个素材，向上取整
    }

    @Override
    public long getItemId(int position) {
        // Every item reports ID 0.
        return 0L;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    //绑定一行素材
    @Override
    public void onBindChildViewHolder(MaterialRowHolder holder, int groupIndex, int childIndex, boolean isLast) {
        SubCategoryEntity subCategory = subCategories.get(groupIndex);
        List<MaterialEntity> materials = subCategory.getMaterials();
        final int materialSize = materials.size();
        // Index of this row's first material; e.g. row 2 starts at 8.
        final int curent0 = childIndex * 4;

        //表格视图每行显示
        for (int i = 0; i < 4; i++) {
            int current = curent0 + i;
            // Slots past the end are made INVISIBLE so the row keeps four columns; e.g. with 9
            // materials, row 2 shows only index 8 and hides slots 1 to 3.
            if (current < materialSize) {
                MaterialEntity material = materials.get(current);
                bindMaterialItem(holder.subItems[i], subCategory, material);
            } else {
                holder.subItems[i].itemView.setVisibility(View.INVISIBLE);
            }
        }

        //设置显示：1.列表最后一行 2.列表中间
        if (isLast) {
            // The list's last row gets the bottom background and shows the bottom padding view;
            // other rows get the center background and hide that view.
            holder.gridView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.meitu_material_center__edit_item_category_bottom_bg));
        } else {
            holder.gridView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.meitu_material_center__edit_item_category_center_bg));
        }

        //显示底部留白区域：列表最后一行
        if (isLast) {
            holder.paddingBottomView.setVisibility(View.VISIBLE);
        } else {
            holder.paddingBottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public MaterialRowHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new MaterialRowHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_manage_item_3_entity_edit, parent, false));
    }

    /**
     * Plain per-cell holder, not a RecyclerView.ViewHolder; each MaterialRowHolder owns four of
     * them.
     */
    class MaterialItemHolder {
        SubCategoryEntity subCategory;
        MaterialEntity material;

        View itemView;
        ImageView imageView;
        CheckBox checkBox;
        TextView nameView;
    }

    public class MaterialRowHolder extends RecyclerView.ViewHolder {
        /**
         * One holder per cell, filled from the four sub_item views of the row layout.
         */
        public MaterialItemHolder[] subItems = new MaterialItemHolder[4];
        public ViewGroup gridView;
        public View paddingBottomView;

        public MaterialRowHolder(View itemView) {
            super(itemView);
            gridView = (ViewGroup) itemView.findViewById(R.id.grid_view);
            paddingBottomView = itemView.findViewById(R.id.material_manage_item_padding_bottom_v);

            subItems[0] = createSubItemHolder(itemView.findViewById(R.id.sub_item_1));
            subItems[1] = createSubItemHolder(itemView.findViewById(R.id.sub_item_2));
            subItems[2] = createSubItemHolder(itemView.findViewById(R.id.sub_item_3));
            subItems[3] = createSubItemHolder(itemView.findViewById(R.id.sub_item_4));
        }

        private MaterialItemHolder createSubItemHolder(View itemView) {
            new MaterialItemHolder();
            MaterialItemHolder h2 = new MaterialItemHolder();

            h2.itemView = itemView;
            // The listener is attached at creation, but the view's tag is set only in
            // bindMaterialItem, so a click before binding finds a null tag.
            itemView.setOnClickListener(materialClickListener);

            //素材图片
            h2.imageView = (ImageView) itemView.findViewById(R.id.img_material_manage_gridItem_pic);
            // FIT_CENTER fits the preview inside the cell while keeping its aspect ratio.
            h2.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            //复选框
            h2.checkBox = (CheckBox) itemView.findViewById(R.id.img_material_manage_gridItem_choose);
            //素材名称
            h2.nameView = (TextView) itemView.findViewById(R.id.tv_material_manage_gridItem_material_name);

            return h2;
        }
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        public TextView titleView;//标签名字
        public TextView totalNumView;//标签下素材总数
        public CheckBox checkBox;//标签复选框

        public SubCategoryEntity subCategory;//标签属性（细分类）

        public CategoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvw_title);
            totalNumView = (TextView) itemView.findViewById(R.id.tv_total_num);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_material_manage_gridItem_category_choose);
            // The holder is the checkbox's tag so categoryClickListener can reach
            // holder.subCategory.
            checkBox.setTag(this);
            checkBox.setOnClickListener(categoryClickListener);//标签复选框响应逻辑
        }
    }

    //标签复选框响应逻辑
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryHolder holder = (CategoryHolder) v.getTag();
            SubCategoryEntity subCategoryEntity = holder.subCategory;
            // Does nothing unless the header is bound to a sub category and editing is on.
            if (subCategoryEntity != null) {
                if (updating) {
                    String sid = String.valueOf(subCategoryEntity.getSubCategoryId());
                    boolean selected;

                    //切换标签选中状态，并同步选中/取消选中标签下所有素材
                    if (selectedSubCategoryIds.contains(sid)) {
                        selectedSubCategoryIds.remove(sid);
                        selected = false;
                    } else {
                        selectedSubCategoryIds.add(sid);
                        selected = true;
                    }
                    holder.checkBox.setChecked(selected);

                    // Every material of the group follows the header, so header and material
                    // states stay in step.
                    setMaterialsChecked(subCategoryEntity, selected);

                    // Runs before the report so dataObserver has refreshed totalMaterialCount.
                    notifyDataSetChanged();//刷新整个表格

                    //更新素材数量显示
                    if (mHelper != null) {
                        int selectedCount = selectedMaterials.size();
                        int total = totalMaterialCount;
                        mHelper.onItemRangeChanged(total, selectedCount);
                    }
                }
            }
        }
    };

    //素材复选框响应逻辑
    private View.OnClickListener materialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.log(TAG, "MaterialManageAdapter ### onClick ### v = [" + v + "]");
            //单个素材复选框
            MaterialItemHolder holder = (MaterialItemHolder) v.getTag();

            // The tag is null until the cell is bound, and clicks outside editing are ignored.
            if (holder != null) {
                if (updating) {//编辑模式下

                    boolean selected;

                    //素材已选中时
                    if (selectedMaterials.contains(holder.material)) {
                        //取消选中：从选中列表中删除该素材
                        selectedMaterials.remove(holder.material);
                        selected = false;
                    } else {//未选中时
                        //选中：选中列表新增该素材
                        selectedMaterials.add(holder.material);
                        selected = true;
                    }

                    //选中：打钩；取消选中：空白
                    if (selected) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    //更新选中数量
                    if (mHelper != null) {
                        // Reported before the header state is updated; e.g. 4 of 8 selected
                        // reports total 8, selected 4.
                        int selectedCount = selectedMaterials.size();
                        int total = totalMaterialCount;
                        mHelper.onItemRangeChanged(total, selectedCount);
                    }

                    //更新标签选中状态
                    if (selected) {
                        //当某个标签下的素材全部选中时，标签复选框自动打钩
                        updateSubCategorySelection(holder.subCategory);
                    } else {
                        //当取消某个素材选中时，则取消该素材对应的标签选中状态
                        selectedSubCategoryIds.remove(String.valueOf(holder.subCategory.getSubCategoryId()));
                        // Deselecting any material unchecks its header, and the list is rebound
                        // even if the header was already unchecked; the selecting path rebinds
                        // only when the header flips.
                        notifyDataSetChanged();//刷新表格
                    }
                }
            }
        }
    };
}
