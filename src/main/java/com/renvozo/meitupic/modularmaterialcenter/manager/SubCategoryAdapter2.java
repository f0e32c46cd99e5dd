/*
 * Lists sub-category entities with a preview image, name and a line combining material count,
 * category name and an end date or a no-limit text. It plugs into HeaderFooterAdapter: the base
 * class calls the create/bind methods for groups and children. Here the group holder is an empty
 * view, and children index directly into entities. A single shared click listener recovers the
 * row's ItemViewHolder from the clicked view's tag. It reports whether the row itself or its
 * delete button was tapped. Image loading and click handling are delegated to an optional
 * ItemListener.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;

import clickutil.RapidActionGuard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SubCategoryAdapter2 extends HeaderFooterAdapter<SubCategoryAdapter2.EmptyViewHolder, SubCategoryAdapter2.ItemViewHolder> {

    @Override
    public int getRealGroupType(int innerChildPosition) {
        // Returns the entity count, or 0 while no list has been set.
        return entities == null ? 0 : entities.size();
    }

    public List<SubCategoryEntity> getEntities() {
        return entities;
    }

    @Override
    public void bindChildViewHolder(ItemViewHolder vh, int groupPosition, int childPosition, boolean lastItem) {
        // childPosition is used directly as the list index; null entries are skipped and leave the
        // holder unbound.
        SubCategoryEntity entity = entities.get(childPosition);
        if (entity == null) {
            return;
        }
        vh.entity = entity;
        if (itemListener != null) {
            itemListener.loadImage(entity.getPreviewUrl(), vh.frameView);
        }
        vh.nameView.setText(entity.getName());
        String days;
        // The end time is in seconds and is converted to milliseconds; 0 means there is no end
        // date. For example, a value of 0 yields the use-end-time label followed by the no-limit
        // text.
        long endTimeLong = entity.getEndTime() * 1000L;
        if (endTimeLong != 0) {
            // Formats in the device's default time zone as year.month.day, and the text is
            // prefixed with four spaces to separate it from the count.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
            Date date = new Date(endTimeLong);
            days = "    " + context.getString(R.string.meitu_material_center__material_use_end_time) + context.getString(R.string.meitu_material_center__material_use_to) + simpleDateFormat.format(date);
        } else {
            days = "    " + context.getString(R.string.meitu_material_center__material_use_end_time) + context.getString(R.string.meitu_material_center__material_use_no_limit);
        }
        Category category = Category.getCategory(entity.getCategoryId());
        // The line reads as count, a space, the category's localized name, then the date part
        // built above.
        vh.countView.setText(entity.getCount() + " " + context.getString(category.getCategoryNameResId()) + days);
    }

    @Override
    public ItemViewHolder createChildViewHolder(ViewGroup p, int childType) {
        View v = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__material_manager_member_item_layout, p, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void bindGroupViewHolder(EmptyViewHolder vh, int groupPosition, boolean lastItem) {
    }

    @Override
    public EmptyViewHolder createGroupViewHolder(ViewGroup p, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__list_item_empty, p, false);
        return new EmptyViewHolder(v);
    }

    public RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView frameView;
        private TextView nameView;
        private TextView countView;
        private ImageView deleteView;
        private SubCategoryEntity entity;

        public ItemViewHolder(View itemView) {
            super(itemView);
            frameView = (ImageView) itemView.findViewById(R.id.material_package_frame);
            nameView = (TextView) itemView.findViewById(R.id.material_package_name);
            countView = (TextView) itemView.findViewById(R.id.category_count);
            deleteView = (ImageView) itemView.findViewById(R.id.delete_material_package);
            // Both the delete button and the row carry this holder as their tag so the shared
            // itemClickListener can reach the entity.
            deleteView.setTag(this);
            deleteView.setOnClickListener(itemClickListener);
            itemView.setTag(this);
            itemView.setOnClickListener(itemClickListener);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps that RapidActionGuard flags as too rapid are ignored.
            if (RapidActionGuard.isRapidTap()) {
                return;
            }
            ItemViewHolder vh = (ItemViewHolder) v.getTag();
            if (vh == null) return;
            // intoCategory is false only for the delete button; any other tagged view counts as
            // opening the category.
            boolean intoCategory = v.getId() != R.id.delete_material_package;
            if (itemListener != null) itemListener.onItemClick(vh.entity, intoCategory);
        }
    };
    private List<SubCategoryEntity> entities;
    private SubCategoryAdapter2.ItemListener itemListener;
    private Context context;

    public SubCategoryAdapter2(Context context) {
        this.context = context;
    }

    public interface ItemListener {
        void onItemClick(SubCategoryEntity entity, boolean intoCategory);

        void loadImage(String previewUrl, ImageView frameView);
    }

    public void setItemListener(SubCategoryAdapter2.ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public long getRealGroupId(int position) {
        // Offsets by the header count so group ids do not collide with header ids, which are just
        // header positions; with two headers, position 0 gets id 2.
        return getHeaderCount() + position;
    }

    public void setEntities(List<SubCategoryEntity> entities) {
        // Only stores the reference; no notify call is made here, so callers must refresh the
        // adapter themselves.
        this.entities = entities;
    }

    @Override
    public int getRealItemCount() {
        // The adapter always reports exactly one real item.
        return 1;
    }

    @Override
    public long getHeaderItemId(int position) {
        return position;
    }

    @Override
    public long getRealChildId(int sectionType, int realPosition) {
        return realPosition;
    }

}
