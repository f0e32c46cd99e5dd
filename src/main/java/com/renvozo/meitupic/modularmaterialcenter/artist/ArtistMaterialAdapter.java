/*
 * Two-level list adapter for an artist's albums. Each group row shows one album's title, material
 * count and a tip badge; its child rows show the album's material thumbnails in the four-column
 * grid from createLayoutManager. setCategoryData takes its albums from the first category of the
 * given entity and triggers a redraw. Every group and child row carries its album as a view tag,
 * so one shared click listener can pass a tap on any row to OnMaterialClickListener. Child padding
 * depends on the column, so each row of four thumbnails has wider margins at its outer edges.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.BannerModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;

import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import display.DensityUtils;

import java.util.List;

/**
 * @des 艺术家贴纸适配器
 */
public class ArtistMaterialAdapter
        extends HeaderFooterAdapter<ArtistMaterialAdapter.GroupViewHolder, ArtistMaterialAdapter.ChildViewHolder> {

    private Context context;
    /**
     * Stays null until setCategoryData finds albums. getRealItemCount returns 0 while it is null,
     * but the bind and type methods index it without a check.
     */
    private List<SubCategoryEntity> subCategories;

    private OnMaterialClickListener clickListener;

    /**
     * Loaded once and used for both the loading placeholder and the error image of every
     * thumbnail.
     */
    private Drawable placeholderDrawable;

    /**
     * Dp values are converted to pixels once and used by applyItemPadding.
     */
    private int paddingLarge = DensityUtils.dp2px(16f);
    private int paddingMedium = DensityUtils.dp2px(12f);
    private int paddingSmall = DensityUtils.dp2px(10f);
    private int paddingTiny = DensityUtils.dp2px(6f);

    /**
     * Shared by every group and child view. It skips rapid repeat taps and reports only views
     * whose tag is a SubCategoryEntity, as set during binding.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (RapidActionGuard.isRapidTap()) {
                return;
            }
            Object object = v.getTag();
            if (object instanceof SubCategoryEntity) {
                if (clickListener != null) {
                    clickListener.onMaterialClick((SubCategoryEntity) object);
                }
            }
        }
    };


    public ArtistMaterialAdapter(Context context) {
        this.context = context;
        placeholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.meitu_material_center__artist_sticker_thumb);
    }

    /**
     * Gives the number of the album's source materials, capped at 4, or 0 when the album has no
     * list: 7 materials give 4, 3 give 3.
     */
    @Override
    public int getRealGroupType(int firstLevelIndex) {
        if (subCategories.get(firstLevelIndex).getSourceMaterials() != null) {
            int childCount = subCategories.get(firstLevelIndex).getSourceMaterials().size();
            return childCount > 4 ? 4 : childCount;
        }
        return 0;
    }

    @Override
    public int getRealItemCount() {
        if (subCategories == null || subCategories == null) {
            return 0;
        } else {
            return subCategories.size();
        }
    }

    /**
     * Headers use their own index as id; group ids are offset by the header count so they follow
     * the headers. With one header, group 0 gets id 1.
     */
    @Override
    public long getHeaderItemId(int headerIndex) {
        return headerIndex;
    }

    @Override
    public long getRealGroupId(int realGroupPosition) {
        return getHeaderCount() + realGroupPosition;
    }

    @Override
    public long getRealChildId(int firstLevelIndex, int secondLevelIndex) {
        return secondLevelIndex;
    }

    @Override
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context)
                .inflate(R.layout.meitu_material_center__artist_material_group_item, parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    public ChildViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(context)
                .inflate(R.layout.meitu_material_center__artist_material_child_item, parent, false);
        return new ChildViewHolder(itemView);
    }

    @Override
    public void bindGroupViewHolder(GroupViewHolder holder, int firstLevelIndex, boolean isExpand) {
        // The top divider is hidden only above the first group.
        holder.dividerView.setVisibility(firstLevelIndex == 0 ? View.GONE : View.VISIBLE);

        SubCategoryEntity category = subCategories.get(firstLevelIndex);
        if (category == null) {
            // A null album leaves the reused row's earlier content and tag in place.
            return;
        }
        holder.itemView.setTag(category);

        final int categoryType = category.getCategoryType();
        // Only category type 4 shows the album's own name; any other type shows the shared "single
        // sticker" string.
        if (categoryType == 4) {
            holder.titleView.setText(category.getName());
        } else {
            holder.titleView.setText(context.getString(R.string.meitu_material_center__artist_sticker_single));
        }

        holder.countView.setText(category.getCount() + "");

        //bindTip
        Integer tipValue = category.getAlbumTab();
        bindTipView(holder, tipValue);
    }

    /**
     * Each case sets both the badge and the limit view, so a reused row never keeps an old badge.
     * 1 shows the "new" image, 2 the "hot" image, 3 only the limit view, and null or any other
     * value hides both.
     */
    private void bindTipView(GroupViewHolder holder, Integer tipValue) {
        if (tipValue != null) {
            switch (tipValue) {
                case 1: //新
                    holder.tipView.setVisibility(View.VISIBLE);
                    holder.tipView.setBackgroundResource(R.drawable.meitu_material_center__artist_album_tips_new);
                    holder.tipLimitView.setVisibility(View.GONE);
                    break;
                case 2: //热
                    holder.tipView.setVisibility(View.VISIBLE);
                    holder.tipView.setBackgroundResource(R.drawable.meitu_material_center__artist_album_tips_hot);
                    holder.tipLimitView.setVisibility(View.GONE);
                    break;
                case 3: //限
                    holder.tipView.setVisibility(View.GONE);
                    holder.tipLimitView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.tipView.setVisibility(View.GONE);
                    holder.tipLimitView.setVisibility(View.GONE);
                    break;
            }
        } else {
            holder.tipView.setVisibility(View.GONE);
            holder.tipLimitView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindChildViewHolder(ChildViewHolder holder,
                                      int firstLevelIndex,
                                      int secondLevelIndex,
                                      boolean isHeaderOrFooter) {
        SubCategoryEntity category = subCategories.get(firstLevelIndex);
        // Assumes the album's source material list is non-null here.
        MaterialEntity entity = category.getSourceMaterials().get(secondLevelIndex);
        if (entity != null) {

            // Padding is set before the tag and image so each cell is laid out for its column.
            applyItemPadding(holder.itemView, secondLevelIndex);

            holder.itemView.setTag(category);

            //缩略图
            String thumb = entity.getPreviewUrl();
            if (!TextUtils.isEmpty(thumb)) {
                category.getCategoryType();
            }

            // The image view remembers the last URL it loaded. Glide is asked again only when
            // there is no remembered URL or the new one differs, so rebinding a row with the same
            // thumbnail does not reload it.
            Object object = holder.imageView.getTag(R.id.meitu_material_center__artist_id);
            if (object == null || (object instanceof String && !object.equals(thumb))) {
                holder.imageView.setTag(R.id.meitu_material_center__artist_id, thumb);
                GlideRequestsFactory.with(context)
                        .load(thumb)
                        .error(placeholderDrawable)
                        .placeholder(placeholderDrawable)
                        .listener(new RequestListener<Drawable>() {
                            // Both callbacks return false, so Glide still sets the error image or
                            // loaded image on the view itself.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                    Target<Drawable> target,
                                    boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                    Target<Drawable> target, DataSource dataSource,
                                    boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(holder.imageView);
            }
        }
    }

    /**
     * Chooses padding by column (index % 4), giving each cell 22dp of horizontal padding in total.
     * For example, index 5 is column 1, which gets 12dp on the left and 10dp on the right, while
     * columns 0 and 3 get 16dp on their outer side.
     */
    private void applyItemPadding(View view, int index) {
        switch (index % 4) {
            case 0:
                view.setPadding(paddingLarge, 0, paddingTiny, 0);
                break;
            case 1:
                view.setPadding(paddingMedium, 0, paddingSmall, 0);
                break;
            case 2:
                view.setPadding(paddingSmall, 0, paddingMedium, 0);
                break;
            case 3:
                view.setPadding(paddingTiny, 0, paddingLarge, 0);
                break;
        }
    }

    /**
     * Uses a four-span grid. View types of 10000 or above, and type -1, take the full width; all
     * other rows take one span, so four thumbnails fit across.
     */
    public RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = getItemViewType(position);
                if (viewType >= 10000) {
                    return 4;
                } else if (viewType == -1) {
                    return 4;
                } else {
                    return 1;
                }
            }
        });
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setAutoMeasureEnabled(true);
        return layoutManager;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops click reports.
     */
    public void setOnMaterialClickListener(OnMaterialClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Null input, no categories or a null first category keeps the previous album list. The
     * adapter is notified and refreshed in every case.
     */
    public void setCategoryData(BannerModuleEntity categoryBean) {
        if (categoryBean != null) {
            List<CategoryEntity> categories = categoryBean.getCategories();
            if (categories != null && categories.size() > 0) {
                CategoryEntity categoryEntity = categories.get(0);
                if (categoryEntity != null) {
                    subCategories = categoryEntity.getAllCategoryMaterials();
                }
            }
        }
        notifyDataSetChanged();

        refresh();
    }

    /**
     * Views are looked up once per holder; the shared click listener is attached at creation, so
     * binding only needs to set the tag.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        View dividerView;
        TextView titleView;
        TextView countView;
        View tipView;
        View tipLimitView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            dividerView = itemView.findViewById(R.id.divider_top);
            titleView = itemView.findViewById(R.id.material_group_title);
            countView = itemView.findViewById(R.id.material_group_count);
            tipView = itemView.findViewById(R.id.material_group_tip);
            tipLimitView = itemView.findViewById(R.id.material_group_tip_limit);

            itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Holds one thumbnail cell; taps report the album stored in the cell's tag.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ChildViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.material_child_img);

            itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * Receives the album whose group or thumbnail row was tapped.
     */
    public interface OnMaterialClickListener {
        void onMaterialClick(SubCategoryEntity category);
    }
}
