/*
 * Shows one row per album bucket in a RecyclerView. setBuckets stores the list and redraws
 * everything, onBindViewHolder hands each BucketInfo to its holder, and the holder loads the
 * bucket's cover with Glide and fills in the name and count text. Each row's view carries its
 * BucketInfo as a tag. Every row shares this adapter as its click listener, so onClick reads the
 * tag back and forwards it to the registered OnBucketClickListener.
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
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.videoedit.R;
import clickutil.RapidActionGuard;

import java.util.List;

/**
 * 相册列表的适配器
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> implements View.OnClickListener {
    private List<BucketInfo> buckets;
    /**
     * Shared by every cover load, so a black color is shown until the image arrives.
     */
    private final RequestOptions requestOptions = new RequestOptions().placeholder(new ColorDrawable(Color.BLACK));
    private final DrawableTransitionOptions crossFade = new DrawableTransitionOptions().crossFade(150);
    /**
     * Painted behind GIF covers in onResourceReady, and one instance is reused for all rows.
     */
    private final ColorDrawable placeholder = new ColorDrawable(Color.WHITE);
    private OnBucketClickListener clickListener;

    class AlbumHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView titleText;
        TextView countText;

        AlbumHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.iv_album_thumb);
            titleText = itemView.findViewById(R.id.tv_album_title);
            countText = itemView.findViewById(R.id.tv_album_count);
            // One listener, the adapter itself, serves every row, so the tapped bucket is told
            // apart only through the tag set in bind.
            itemView.setOnClickListener(AlbumAdapter.this);
        }

        void bind(@NonNull BucketInfo info) {
            // The tag is replaced on every bind, so a recycled row always reports the bucket it
            // shows now.
            itemView.setTag(info);
            Glide.with(thumb).load(info.getUri())
                    .transition(crossFade)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Runs before Glide draws the resource, because returning false below
                            // leaves display to the target. GIF covers get the white drawable as
                            // both image and background, so any transparent areas show white.
                            // Other covers have both cleared so nothing from an earlier bind stays
                            // behind.
                            if (resource instanceof GifDrawable) {
                                thumb.setImageDrawable(outerAdapter().placeholder);
                                thumb.setBackground(outerAdapter().placeholder);
                            } else {
                                thumb.setImageDrawable(null);
                                thumb.setBackground(null);
                            }
                            return false;
                        }
                    })
                    .into(thumb);
            titleText.setText(info.getBucketName());
            // The count is passed as a format argument into the string resource.
            countText.setText(itemView.getContext().getString(R.string.meitu_app__video_edit_album_count, info.getCount()));
        }

        final AlbumAdapter outerAdapter() {
            return AlbumAdapter.this;
        }
    }

    @Override
    public int getItemCount() {
        // There are zero rows until setBuckets is called with a list, and a null list is also
        // treated as empty.
        return buckets == null ? 0 : buckets.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
        holder.bind(buckets.get(position));
    }

    @NonNull
    @Override
    public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AlbumHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    public void setBuckets(List<BucketInfo> buckets) {
        this.buckets = buckets;
        // Does a full refresh, since the list is swapped wholesale and no item-level change is
        // known.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Taps that RapidActionGuard reports as rapid are dropped before any tag lookup.
        if(RapidActionGuard.isRapidTap()){
            return;
        }
        if (v.getTag() instanceof BucketInfo) {
            BucketInfo bucketInfo = (BucketInfo) v.getTag();
            // With no listener set, a tap is ignored.
            if (clickListener != null) {
                clickListener.onBucketClick(bucketInfo);
            }
        }
    }

    public void setOnBucketClickListener(OnBucketClickListener listener) {
        clickListener = listener;
    }

    public interface OnBucketClickListener {
        void onBucketClick(@NonNull BucketInfo bucketInfo);
    }
}
