/*
 * Lists saved drafts as RecyclerView rows. Each row shows a cover from the first clip's source
 * file when that file still exists, and either a duration or, for drafts flagged as damaged, an
 * overlay text, plus the last-modified time. bind stores the VideoData as the row's tag, and the
 * holder's click and long-click handlers read that tag to call the listeners set on the adapter.
 * The dark-theme flag is fixed at construction and picks the modified-time color when a holder is
 * created and the overlay colors when it is bound.
 */
package gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.util.ContextUtils2;
import com.renvozo.util.ListUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.bean.VideoClip;
import com.renvozo.videoedit.edit.bean.VideoData;

import listener.ItemClickListener2;
import listener.ItemLongClickListener;
import app.datepicker.DateTimeUtils;
import app.file.FileUtils;
import dateutil.DateFormatter;

import java.util.List;

/**
 * 草稿箱适配器
 */
public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftHolder> {
    private List<VideoData> items;
    private ItemClickListener2<VideoData> clickListener;
    private ItemLongClickListener<VideoData> longClickListener;
    /**
     * Shared white drawable, set as both image and background behind GIF covers.
     */
    private final ColorDrawable whiteDrawable = new ColorDrawable(Color.WHITE);
    /**
     * Only set through the constructor, so every holder created or bound sees the same theme.
     */
    private boolean isDarkTheme = false;

    public DraftAdapter(boolean isDarkTheme) {
        this.isDarkTheme = isDarkTheme;
    }


    class DraftHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView cover;
        TextView durationText;
        TextView modifiedText;
        TextView emptyText;

        DraftHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.iv_video_cover);
            durationText = itemView.findViewById(R.id.tv_video_duration);
            modifiedText = itemView.findViewById(R.id.tv_video_last_modified);
            emptyText = itemView.findViewById(R.id.tv_empty);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        void bind(VideoData data) {
            // Computed once and reused for both the cover and the overlay color choice below.
            boolean hasOriginFile = hasOriginalFile(data);
            if (hasOriginFile) {
                // Index 0 exists here because hasOriginalFile returns true only for a non-empty
                // clip list.
                final VideoClip videoClip = data.getVideoClipList().get(0);
                Glide.with(cover)
                        .asBitmap()
                        .load(videoClip.getOriginalFilePath())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Decided from the clip's own GIF flag rather than the decoded
                                // type, since the load is forced to a Bitmap. Returning false lets
                                // Glide still put the bitmap into the cover after these calls.
                                if (videoClip.isGif()) {
                                    cover.setImageDrawable(outerAdapter().whiteDrawable);
                                    cover.setBackground(outerAdapter().whiteDrawable);
                                } else {
                                    cover.setImageDrawable(null);
                                    cover.setBackground(null);
                                }
                                return false;
                            }
                        }).into(cover);
            } else {
                // Clearing the request keeps a load started for an earlier item of this recycled
                // holder from landing in the cover after it is reused.
                Glide.with(cover).clear(cover);
                cover.setImageDrawable(null);
                cover.setBackground(null);
            }
            // Damaged drafts hide the duration and show the overlay text instead. The overlay's
            // color depends on whether a cover is drawn beneath it and on the theme.
            if (data.isDamage()) {
                emptyText.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.GONE);
                if (hasOriginFile) {
                    if (isDarkTheme) {
                        emptyText.setBackgroundResource(R.color.black70);
                        emptyText.setTextColor(Color.WHITE);
                    } else {
                        emptyText.setBackgroundResource(R.color.white70);
                    }
                } else {
                    // No cover is drawn in this case, so one solid color is used for both themes.
                    emptyText.setBackgroundResource(R.color.color202020);
                }
            } else {
                // Visibility is set on both views in each branch because holders are reused
                // between damaged and intact drafts.
                emptyText.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(DateTimeUtils.formatDurationRounded(data.totalDurationMs(), false, true));
            }
            modifiedText.setText(DateFormatter.format(data.getLastModifiedMs()));
            // This tag is what onClick and onLongClick read to find the draft for this row.
            itemView.setTag(data);
        }


        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof VideoData) {
                clickListener.onItemClick(v, (VideoData) v.getTag());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() instanceof VideoData) {
                longClickListener.onItemLongClick(v, (VideoData) v.getTag());
            }
            // Returns true even when no draft tag is present, so the long press is always
            // consumed.
            return true;
        }


        final DraftAdapter outerAdapter() {
            return DraftAdapter.this;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Indices rejected by ListUtils.isValidIndex are ignored. Otherwise the item is removed from
     * the same list object that setItems stored and getItems returns, and only that row is
     * announced as removed so RecyclerView can animate it.
     */
    public void remove(int index) {
        if (ListUtils.isValidIndex(items, index)) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setClickListener(ItemClickListener2<VideoData> clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener<VideoData> longClickListener) {
        this.longClickListener = longClickListener;
    }


    public List<VideoData> getItems() {
        return items;
    }

    /**
     * Stores the reference only; no notify call is made here.
     */
    public void setItems(List<VideoData> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public DraftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        DraftHolder holder = new DraftHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_draft, parent, false));
        // The theme cannot change after construction, so the color is set once per holder instead
        // of on every bind.
        if (isDarkTheme) {
            holder.modifiedText.setTextColor(ContextUtils2.getColor(parent.getContext(), R.color.coolGrey));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DraftHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Only the first clip is checked. A draft with no clips, or whose first clip's path
     * FileUtils.fileExists rejects, counts as lacking its original file.
     */
    private boolean hasOriginalFile(VideoData videoData) {
        if (videoData.getVideoClipList().isEmpty()) {
            return false;
        }
        final String originalPath = videoData.getVideoClipList().get(0).getOriginalFilePath();
        return FileUtils.fileExists(originalPath);
    }
}
