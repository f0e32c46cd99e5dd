/*
 * Adapts an artist's album list to a RecyclerView, using HeaderFooterAdapter's group and child
 * model. setCategories takes the first category of a UserDetailEntity and shows all of its
 * sub-category materials as children of one group, whose view is left empty. Each child row shows
 * a preview image, a name, a use count and a download button that reflects the download status.
 * Taps on the row or the button pass the bound SubCategoryEntity to OnSubCategoryClickListener,
 * and rapid taps are ignored.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.uxkit.widget.ArtistDownloadButton;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.UserDetailEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;

import java.util.List;

import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;

public class ArtistAlbumAdapter extends HeaderFooterAdapter<ArtistAlbumAdapter.GroupViewHolder, ArtistAlbumAdapter.AlbumViewHolder> {
    private Context context;
    private List<SubCategoryEntity> subCategories;
    private OnSubCategoryClickListener callback;

    public ArtistAlbumAdapter(Context context, OnSubCategoryClickListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public long getRealChildId(int realGroupPosition, int realChildPosition) {
        return realChildPosition;
    }

    @Override
    public int getRealGroupType(int groupPosition) {
        // Returns the sub-category count as the group type, or 0 when nothing is loaded.
        return subCategories == null ? 0 : subCategories.size();
    }

    @Override
    public int getRealItemCount() {
        // One group when there is at least one sub-category, otherwise none.
        return (subCategories != null && subCategories.size() > 0) ? 1 : 0;
    }

    @Override
    public long getRealGroupId(int realPostion) {
        // Group ids are offset by the header count so they follow the header ids; for example,
        // with 2 headers, group 0 gets id 2.
        return getHeaderCount() + realPostion;
    }

    @Override
    public long getHeaderItemId(int position) {
        return position;
    }

    public List<SubCategoryEntity> getSubCategories() {
        return subCategories;
    }

    @Override
    public void bindGroupViewHolder(final GroupViewHolder viewHolder, final int position, final boolean realIsExpand) {
    }

    @Override
    public void bindChildViewHolder(final AlbumViewHolder holder, final int realGroupPosition, final int realChildPosition, final boolean isLastChild) {
        // The child position is used directly as the index, since every child belongs to the
        // single group.
        final SubCategoryEntity category = subCategories.get(realChildPosition);

        if (category == null) {
            return;
        }

        // Both views carry the entity, so itemClickListener can read it from whichever one was
        // tapped.
        holder.itemView.setTag(category);
        holder.downloadButton.setTag(category);
        holder.downloadButton.setUnlockStatus(category.isUnloadStatus());
        holder.nameText.setText(category.getName());
        holder.usedCountText.setText(category.getUseCount());

        String previewUrl = category.getPreviewUrl();
        boolean hasPreviewUrl = !TextUtils.isEmpty(previewUrl);

        // The view's tag holds the URL last requested for this ImageView, so a rebind with the
        // same URL skips reloading.
        Object tag = holder.previewImage.getTag(R.id.meitu_material_center__artist_id);

        // Loads when the view has no URL yet or a different one. The progress bar shows until
        // Glide reports the image ready and stays visible on failure.
        if (tag == null || tag instanceof String && !tag.equals(previewUrl)) {
            holder.previewImage.setTag(R.id.meitu_material_center__artist_id, previewUrl);
            holder.progressBar.setVisibility(View.VISIBLE);
            GlideRequestsFactory.with(context).load(previewUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Returning false lets Glide continue its normal handling of the target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.previewImage);
        }

        // The divider is hidden under the last row.
        if (realChildPosition == subCategories.size() - 1) { //最后一项
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        int downloadStatus = category.getDownloadStatus();
        // Status 2 shows downloading, 1 shows downloaded, and any other value shows the initial
        // state.
        switch (downloadStatus) {
            case 2:
                holder.downloadButton.showDownloading();
                break;
            case 1:
                // showDownloaded is called only when the button does not already report status 1.
                if (holder.downloadButton.getStatus() != 1) {
                    holder.downloadButton.showDownloaded();
                }
                break;
            default:
                holder.downloadButton.showInitial();
                break;
        }
    }

    @Override
    public AlbumViewHolder createChildViewHolder(ViewGroup parent, int childType) {
        return new AlbumViewHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__artist_album_child_item, parent, false));
    }

    @Override
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int groupType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.meitu_material_center__artist_album_group_item, parent, false));
    }

    /**
     * A null entity or empty category list keeps the previous list, but the adapter still notifies
     * and refreshes.
     */
    public void setCategories(UserDetailEntity detailEntity) {
        if (detailEntity != null) {
            List<CategoryEntity> categories = detailEntity.getCategories();
            if (categories != null && categories.size() > 0) {
                subCategories = categories.get(0).getAllCategoryMaterials();
            }
        }
        notifyDataSetChanged();
        refresh();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Drops taps that the guard treats as too quick after the previous one.
            if (RapidActionGuard.isRapidTap()){
                return;
            }
            Object tag = v.getTag();
            if (tag instanceof SubCategoryEntity && callback != null) {
                v.getId();
                callback.onSubCategoryClick((SubCategoryEntity) tag);
            }
        }
    };

    public interface OnSubCategoryClickListener {
        void onSubCategoryClick(SubCategoryEntity subCategory);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public GroupViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up its views once and routes clicks from both the row and the download button to the
     * shared itemClickListener.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView previewImage;
        private ArtistDownloadButton downloadButton;
        private TextView nameText;
        private TextView usedCountText;
        private View divider;
        private ProgressBar progressBar;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.album_preview);
            downloadButton = itemView.findViewById(R.id.album_download);
            nameText = itemView.findViewById(R.id.album_name);
            usedCountText = itemView.findViewById(R.id.album_used);
            divider = itemView.findViewById(R.id.divider);
            progressBar = itemView.findViewById(R.id.pb_loading);

            downloadButton.setOnClickListener(itemClickListener);
            itemView.setOnClickListener(itemClickListener);
        }
    }
}
