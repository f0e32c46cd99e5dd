/*
 * Lists the items the user has picked as center-cropped, rounded thumbnails, with a duration label
 * on videos. The adapter owns its backing list. addItem appends an item and notifies one
 * insertion, replaceItems copies a new set in and refreshes everything, and tapping a cell removes
 * that item and then calls the DeleteListener. getItems hands out that same list, so callers see
 * removals at once.
 */
package gallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.videoedit.R;

import app.datepicker.DateTimeUtils;
import thumbnail.DeleteListener;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectedThumbnailAdapter extends RecyclerView.Adapter<SelectedThumbnailAdapter.SelectedThumbnailHolder> {

    /**
     * Put behind GIF frames so their transparent parts stay visible.
     */
    private final ColorDrawable placeholderDrawable = new ColorDrawable(Color.WHITE);
    /**
     * Center-crops first and then rounds the corners by 2dp, so the rounding applies to the
     * cropped bitmap.
     */
    private final RequestOptions requestOptions = new RequestOptions()
            .placeholder(new ColorDrawable(Color.BLACK))
            .transform(new MultiTransformation(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(2.0f))));
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);
    /**
     * Created here and never reassigned in this class, so the list returned by getItems stays the
     * adapter's own list.
     */
    private List<ImageInfo> items = new ArrayList<>();
    private DeleteListener deleteListener;

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void addItem(ImageInfo item) {
        items.add(item);
        // The new item is always last, so the insert position is size - 1; adding to a list of 3
        // notifies position 3.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Copies the elements instead of keeping the caller's list, so later changes to the argument
     * do not reach the adapter; the argument must not be null.
     */
    public void replaceItems(List<ImageInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    public List<ImageInfo> getItems() {
        // Returns the live internal list; changing it directly skips the notify calls and leaves
        // the view out of step until the next refresh.
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedThumbnailHolder holder, int position) {
        ImageInfo item = items.get(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public SelectedThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SelectedThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_thumbnail, parent, false));
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    class SelectedThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnailView;
        TextView durationView;
        ImageView deleteView;

        SelectedThumbnailHolder(@NonNull View itemView) {
            super(itemView);
            // The whole cell is the click target, so a tap anywhere on it deletes the item.
            itemView.setOnClickListener(this);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            durationView = itemView.findViewById(R.id.tv_duration);
            deleteView = itemView.findViewById(R.id.iv_delete);
        }

        void bind(@NonNull ImageInfo item) {
            // Glide replaces any pending request on this recycled view.
            Glide.with(thumbnailView)
                    .load(item.getImagePath())
                    .transition(transitionOptions)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            // False is returned, so Glide still sets the loaded drawable
                            // afterwards. Only the background set here remains: white for GIFs,
                            // and cleared for others so a recycled cell does not keep it.
                            if (resource instanceof GifDrawable) {
                                // 配置背景使得透明GIF能看得清
                                thumbnailView.setImageDrawable(placeholderDrawable);
                                thumbnailView.setBackground(placeholderDrawable);
                            } else {
                                thumbnailView.setImageDrawable(null);
                                thumbnailView.setBackground(null);
                            }

                            return false;
                        }
                    })
                    .into(thumbnailView);

            // INVISIBLE keeps the label's space, and hiding it stops recycled cells from showing
            // an old duration.
            if (item.isVideo()) {
                durationView.setText(DateTimeUtils.formatDurationRounded(item.getDuration(), false, true));
                durationView.setVisibility(View.VISIBLE);
            } else {
                durationView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The position can be -1 while the adapter is updating; the range check also rejects a
            // stale position left after earlier removals.
            int position = getAdapterPosition();
            if (position < 0 || position >= items.size()) {
                return;
            }

            // The item is removed before notifyItemRemoved so the list and the RecyclerView stay
            // in step; the listener is called afterwards and sees the shorter list.
            items.remove(position);
            notifyItemRemoved(position);

            if (deleteListener != null) {
                deleteListener.onDelete();
            }
        }
    }
}
