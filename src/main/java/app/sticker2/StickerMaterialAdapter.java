/*
 * Builds one item view per template from a single layout and passes the page's click listener to
 * every SelectableViewHolder. Binding runs the base adapter's binding first, then marks the item
 * whose position equals the base adapter's selected position, and loads its picture with Glide.
 */
package app.sticker2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.videoedit.R;

import app.selector.data.SelectableViewHolder;
import frame.GlideRequestsFactory;

/**
 * The grid of the video text-template page: one thumbnail per template (the preview online, the
 * thumbnail file once downloaded), the selected one marked; taps go to the page's click listener.
 */
class StickerMaterialAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {
    private final Activity activity;
    private final View.OnClickListener clickListener;

    StickerMaterialAdapter(SubCategoryEntity subCategory, int spanCount, Activity activity, View.OnClickListener clickListener) {
        super(subCategory, spanCount);
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_word__videoedit_item, parent, false);
        return new SelectableViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MaterialEntity entity = getItems().get(position);
        // This is set on every bind because a recycled holder keeps the selected state of the item
        // it showed before.
        holder.itemView.setSelected(getSelectedPosition() == position);
        ImageView thumbnail = holder.itemView.findViewById(R.id.iv_thumbnail);
        // isOnline picks the source: the remote preview URL or the local thumbnail path. Glide
        // loads it into the view and replaces whatever image a recycled holder still shows.
        GlideRequestsFactory.with(activity)
                .load(entity.isOnline() ? entity.getPreviewUrl() : entity.getThumbnailPath())
                .into(thumbnail);
    }
}
