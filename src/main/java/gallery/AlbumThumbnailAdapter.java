/*
 * Shows a list of ImageInfo items as Glide-loaded thumbnails and marks videos with an icon and a
 * duration label. The adapter keeps one optional selection in selectedItem and selectedIndex.
 * setSelectedItem, updateItems and a tap on a cell all change that selection, and each then
 * refreshes only the affected rows when their indexes are known. Taps are traced back to their
 * item through the view tags that bind sets, and are sent to the ImageSelectListener as either a
 * preview request for the whole list or a selection change. The constructor flags decide once
 * whether cells show a selection overlay and an enlarge button.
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
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.videoedit.R;

import app.datepicker.DateTimeUtils;
import com.renvozo.util.ViewAnimUtils;
import selection.ImageSelectListener;
import display.DensityUtils;

import java.util.List;

public class AlbumThumbnailAdapter extends RecyclerView.Adapter<AlbumThumbnailAdapter.AlbumThumbnailHolder> {
    /**
     * Cell height is computed once, when the class loads: the screen width minus a 2.8dp
     * allowance, split three ways with integer division. For example, a 1080px screen where dp2px
     * returns 8 gives (1080 - 8) / 3 = 357px.
     */
    private static final int thumbnailSize = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(2.8f)) / 3;
    /**
     * Black placeholder shown until each image arrives; every bind call shares it.
     */
    private final RequestOptions requestOptions = new RequestOptions()
            .placeholder(new ColorDrawable(Color.BLACK));
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);
    /**
     * Set as both image and background when a GIF loads, so transparent frames have something
     * behind them.
     */
    private final ColorDrawable placeholderDrawable = new ColorDrawable(Color.WHITE);

    /**
     * The caller's list is stored itself, not copied; null means the adapter shows nothing.
     */
    private List<ImageInfo> items;
    private ImageInfo selectedItem = null;
    /**
     * Position of selectedItem in items, or -1 when nothing is selected or the item is not in the
     * list; it lets refreshes touch only the changed rows.
     */
    private int selectedIndex = -1;

    private int pageType;
    private boolean selectable;
    private boolean enlargeable;
    private ImageSelectListener listener;

    public AlbumThumbnailAdapter(int pageType, boolean selectable, boolean enlargeable) {
        this.pageType = pageType;
        this.selectable = selectable;
        this.enlargeable = enlargeable;
    }

    /**
     * Changes the selection from outside and refreshes rows: moving from index 2 to 5 notifies
     * rows 2 and 5. With no old index and an item that is not found (or items still null), the
     * whole list is refreshed. The item is stored even when it is not in the list, so bind still
     * highlights an equal item if one appears later.
     */
    public void setSelectedItem(ImageInfo item) {
        int oldIndex = selectedIndex;
        int index = item == null || items == null ? -1 : items.indexOf(item);
        selectedItem = item;
        selectedIndex = index;
        if (oldIndex > -1) {
            notifyItemChanged(oldIndex);
            if (index > -1 && oldIndex != index) {
                notifyItemChanged(index);
            }
        } else {
            if (index > -1) {
                notifyItemChanged(index);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumThumbnailHolder holder, int position) {
        ImageInfo item = items.get(position);
        holder.bind(item);
    }

    @NonNull
    @Override
    public AlbumThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_thumbnail, parent, false));
    }

    /**
     * Swaps in the new list without calling any notify method, so the caller must refresh the
     * view. A previous selection is looked up again by equals and the listener gets the result
     * with a null second argument. When that block is skipped, the index stored for the old list
     * is returned unchanged.
     */
    public int updateItems(List<ImageInfo> items) {
        this.items = items;

        // 在新集合中重新匹配之前选中的
        if (selectable && listener != null && selectedItem != null) {
            // With a selection but no list, -1 is returned and selectedItem and selectedIndex keep
            // their old values.
            if (items == null) {
                return -1;
            }

            int index = items.indexOf(selectedItem);
            if (index < 0) {
                selectedItem = null;
                selectedIndex = -1;
                listener.onImageSelected(null, null);
            } else {
                // Keeps the instance from the new list, which equals the old one but may be a
                // different object.
                selectedItem = this.items.get(index);
                selectedIndex = index;
                listener.onImageSelected(selectedItem, null);
            }
        }

        return selectedIndex;
    }

    public void setListener(ImageSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Each holder listens for taps on the whole cell and, when enlargeable, on the enlarge button;
     * both views carry the bound ImageInfo as their tag.
     */
    class AlbumThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnailView;
        ImageView videoIconView;
        TextView durationView;
        ImageView enlargeView = null;
        View selectedOverlay = null;

        AlbumThumbnailHolder(@NonNull View itemView) {
            super(itemView);
            // Every cell gets the shared height before any binding.
            ViewAnimUtils.setHeight(itemView, thumbnailSize);

            itemView.setOnClickListener(this);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
            enlargeView = itemView.findViewById(R.id.iv_enlarge);

            if (enlargeable) {
                enlargeView.setOnClickListener(this);
            } else {
                // GONE, so the hidden button takes no space.
                enlargeView.setVisibility(View.GONE);
            }

            if (selectable) {
                // Looked up only when selectable; bind reads it under the same flag, so it is
                // never used while null.
                selectedOverlay = itemView.findViewById(R.id.fl_selected_overlay);
            }

            videoIconView = itemView.findViewById(R.id.iv_video_icon);
            durationView = itemView.findViewById(R.id.tv_duration);
        }

        void bind(@NonNull ImageInfo item) {
            // The tags let onClick recover the item without relying on the adapter position.
            itemView.setTag(item);
            if (enlargeView != null) {
                enlargeView.setTag(item);
            }
            if (selectable) {
                if (item.equals(selectedItem)) {
                    // Visibility is only changed when it differs from the wanted state.
                    if (selectedOverlay.getVisibility() != View.VISIBLE) {
                        selectedOverlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (selectedOverlay.getVisibility() == View.VISIBLE) {
                        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
                        selectedOverlay.setVisibility(View.INVISIBLE);
                    }

                }
            }

            // Recycled holders may still show a previous video's views, so the non-video branch
            // hides both explicitly.
            if (item.isVideo()) {
                durationView.setText(DateTimeUtils.formatDurationRounded(item.getDuration(), false, true));
                videoIconView.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
            } else {
                videoIconView.setVisibility(View.INVISIBLE);
                durationView.setVisibility(View.INVISIBLE);
            }

            // Glide clears any earlier request on this recycled thumbnailView when it starts this
            // one.
            Glide.with(thumbnailView)
                    .load(item.getImagePath())
                    .transition(transitionOptions)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Because false is returned below, this runs before Glide puts the
                            // result on the view. The background chosen here stays behind the
                            // image: white for GIFs, and cleared for everything else so a recycled
                            // cell does not keep the GIF backdrop.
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
        }

        @Override
        public void onClick(View view) {
            // Views whose tag is not an ImageInfo, such as a cell never bound, are ignored.
            if (view.getTag() instanceof ImageInfo) {
                ImageInfo item = (ImageInfo) view.getTag();
                if (listener == null) {
                    return;
                }

                if (view.getId() == R.id.iv_enlarge) {
                    // Passes the whole list, the item's position found by equals, and the page
                    // type.
                    listener.onPreviewRequested(items, items.indexOf(item), pageType);
                } else if (selectable) {
                    // Tapping the selected item again clears the selection and reports null; the
                    // row is found by equals, and the whole list is refreshed if the item is no
                    // longer in it.
                    if (selectedItem != null && selectedItem.equals(item)) {
                        // 再次点击已选中项，取消选中
                        selectedItem = null;
                        selectedIndex = -1;
                        listener.onImageSelected(null, null);
                        int index = items.indexOf(item);
                        if (index > -1) {
                            notifyItemChanged(index);
                        } else {
                            notifyDataSetChanged();
                        }
                    } else {
                        // Selecting a new item: with old index 1 and new index 4, rows 1 and 4 are
                        // refreshed. With no old selection, only the new row is refreshed. If the
                        // new item is not found, everything is refreshed.
                        int oldIndex = selectedIndex;
                        int index = items.indexOf(item);
                        selectedItem = item;
                        selectedIndex = index;
                        listener.onImageSelected(selectedItem, "点击小图添加");

                        if (oldIndex > -1 && index > -1) {
                            notifyItemChanged(oldIndex);
                            if (index != oldIndex) {
                                notifyItemChanged(index);
                            }
                        } else {
                            if (index > -1) {
                                notifyItemChanged(index);
                            } else {
                                notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // Without selection mode, each tap just reports the item and nothing is
                    // tracked.
                    listener.onImageSelected(item, "点击小图添加");
                }
            }
        }
    }
}
