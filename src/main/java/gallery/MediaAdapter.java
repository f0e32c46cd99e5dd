/*
 * Shows a list of ImageInfo items in a RecyclerView, using view type 2 and a video holder for
 * videos and view type 1 and a photo holder for everything else. Photo holders load the image with
 * Glide and size the view from the RecyclerView's height, with a separate rule for GIFs. Video
 * holders load a thumbnail, set up an inline video view and drive play, pause and completion
 * through click and player callbacks. The row last started is tracked through a weak reference to
 * its view, which the stop and pause methods use. Starting playback requests audio focus through
 * the given AudioFocusHelper, and stopping abandons it.
 */
package gallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import display.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept so photo sizing can read the list's size and stopVideoExcept can map a row view back to
     * its adapter position.
     */
    private final RecyclerView recyclerView;
    private final RequestOptions requestOptions = new RequestOptions().placeholder(new ColorDrawable(Color.BLACK));
    private List<ImageInfo> items;
    private AudioFocusHelper playbackListener;
    /**
     * Row view of the video last started from its play button. The reference is weak, so once the
     * row is collected the stop and pause methods do nothing.
     */
    private WeakReference<View> playingView;
    private final ColorDrawable whiteDrawable = new ColorDrawable(Color.WHITE);
    /**
     * The listener may be null, and every use of it is null-checked.
     */
    public MediaAdapter(RecyclerView recyclerView, AudioFocusHelper listener) {
        this.recyclerView = recyclerView;
        this.playbackListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads items directly, so the list must be set whenever RecyclerView asks for a type.
        if(items.get(position).isVideo()) {
            return 2;
        }else {
            return 1;
        }
    }


    @Nullable
    public ImageInfo getItem(int position) {
        // Returns null instead of throwing when the list is missing or the position is out of
        // range.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    class PhotoHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;

        PhotoHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
        }

        void bind(@NonNull ImageInfo imageInfo) {
            Glide.with(thumbnail).load(imageInfo.getImagePath()).apply(requestOptions).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource instanceof GifDrawable) {
                        // Sizing is skipped before the list has been laid out, since a zero width
                        // would make the ratio below divide by zero.
                        if(recyclerView.getWidth() > 0){
                            // Both ratios are height divided by width.
                            float imageRatio = 1.0f * resource.getIntrinsicHeight() / resource.getIntrinsicWidth();
                            float recyclerViewRatio = 1.0f * recyclerView.getHeight() / recyclerView.getWidth();
                            // A GIF flatter than the list is sized to the screen width, otherwise it fills the list height
                            if (recyclerViewRatio == 0 || !(imageRatio < recyclerViewRatio)) {
                                ViewAnimUtils.setHeight(thumbnail, outerAdapter().recyclerView.getHeight());
                            } else {
                                // For example, a 400 by 200 GIF has a ratio of 0.5. In a 1080 by
                                // 1920 list (ratio about 1.78) it takes this branch, and on a
                                // 1080-pixel-wide screen it gets a height of 0.5 × 1080 = 540.
                                int height = (int) (imageRatio * DensityUtils.getScreenWidth());
                                ViewAnimUtils.setHeight(thumbnail, height);
                            }
                        }
                        // Runs before Glide draws the resource, since returning false leaves
                        // display to the target. The white drawable fills any transparent areas of
                        // the GIF.
                        thumbnail.setImageDrawable(outerAdapter().whiteDrawable);
                        thumbnail.setBackground(outerAdapter().whiteDrawable);
                    } else {
                        // Non-GIF images always get the full list height, even when the list has
                        // not been laid out and that height is zero.
                        ViewAnimUtils.setHeight(thumbnail, outerAdapter().recyclerView.getHeight());
                        thumbnail.setImageDrawable(null);
                        thumbnail.setBackground(null);
                    }
                    return false;
                }
            }).into(thumbnail);
        }

        final MediaAdapter outerAdapter() {
            return MediaAdapter.this;
        }
    }

    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MediaInfo.OnCompletionListener, MediaInfo.OnErrorListener, MediaInfo.OnInfoListener, RequestListener<Drawable> {
        ImageView thumbnail;
        ImageView playButton;
        MTVideoView videoView;

        VideoHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_thumbnail);
            videoView = itemView.findViewById(R.id.videoView);
            playButton = itemView.findViewById(R.id.iv_video_play);
            // Both the play button and the video surface route to onClick, which tells them apart
            // by view id.
            playButton.setOnClickListener(this);
            videoView.setOnClickListener(this);
        }

        void bind(@NonNull ImageInfo imageInfo) {
            itemView.setTag(imageInfo);
            // The listener is attached only for videos, and it copies the thumbnail's intrinsic
            // size into the video view's layout size.
            Glide.with(thumbnail).load(imageInfo.getImagePath()).apply(requestOptions).listener(imageInfo.isVideo() ? this : null).into(thumbnail);
            playButton.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            // Every bind restores the visible state, since a recycled holder may have been left
            // with the player hidden by resetPlayer or stopVideo.
            videoView.setVisibility(View.VISIBLE);
            videoView.setIgnoreVideoSAR(true);
            videoView.setLayoutMode(1);
            videoView.setVideoPath(imageInfo.getImagePath());
            videoView.setLooping(false);
            videoView.setAutoPlay(true);
            videoView.setOnInfoListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setDecoderConfigCopyFrom(videoView.getDecoderConfigCopy()
                    .setOption(1, true)
                    .setOption(2, true)
                    .setOption(3, true)
                    .setEnabled(true));
        }

        /**
         * Returns the row to its idle look, stops playback and releases audio focus. It is used on
         * both completion and error.
         */
        void resetPlayer() {
            playButton.setVisibility(View.VISIBLE);
            thumbnail.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoView.stopPlayback();
            if(playbackListener!=null){
                playbackListener.abandonFocus();
            }
     }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            int width = resource.getIntrinsicWidth();
            int height = resource.getIntrinsicHeight();
            // The video view is laid out from the thumbnail's intrinsic width and height.
            videoView.setLayoutSize(width, height);
            return false;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_video_play) {
                // Any other row still tracked as playing is stopped first, so starting here leaves
                // only this row playing.
                stopVideoExcept(getAdapterPosition());
                playButton.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
                // Recorded after start so later pauseVideo, stopVideo and stopVideoExcept calls
                // act on this row.
                playingView = new WeakReference<>(itemView);
                if(playbackListener!=null){
                    playbackListener.requestFocus(true);
                }
            } else if (v.getId() == R.id.videoView) {
                // Tapping the video pauses it only if it is playing, but audio focus is abandoned
                // in either case, and playingView keeps pointing at this row.
                if(videoView.isPlaying()){
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
                if(playbackListener!=null){
                    playbackListener.abandonFocus();
                }
            }
        }

        @Override
        public boolean onCompletion(MediaInfo mp) {
            // Completion and error both reset the row, but the two handlers return different
            // values to the player.
            resetPlayer();
            return true;
        }

        @Override
        public boolean onError(MediaInfo mp, int framework_err, int impl_err) {
            resetPlayer();
            return false;
        }

        @Override
        public boolean onInfo(MediaInfo mp, int what, int extra) {
            // Only this info code hides the thumbnail and play button; other codes leave the views
            // as they are.
            if (2 == what) {
                thumbnail.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Matches getItemViewType: type 2 builds a video holder, and any other type builds a photo
        // holder.
        if(viewType == 2){
            return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_album_video, parent, false));
        } else {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_album_photo, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than view type, and both branches read the item at
        // the same position.
        if (holder instanceof VideoHolder) {
            VideoHolder videoHolder = (VideoHolder) holder;
            videoHolder.bind(items.get(position));
        } else if (holder instanceof PhotoHolder) {
            PhotoHolder photoHolder = (PhotoHolder) holder;
            photoHolder.bind(items.get(position));
        }
    }

    /**
     * Pauses without hiding the video or releasing audio focus, so the row keeps its current frame
     * and the play button can resume it. Only the play button is shown again.
     */
    public void pauseVideo() {
        if (playingView != null) {
            View playingItemView = playingView.get();
            if (playingItemView != null) {
                playingItemView.findViewById(R.id.iv_video_play).setVisibility(View.VISIBLE);
                MTVideoView player = playingItemView.findViewById(R.id.videoView);
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }
    }

    public void setItems(List<ImageInfo> data) {
        items = data;
    }

    /**
     * Looks views up by id inside the stored row view rather than through a holder. It then hides
     * the player, shows the thumbnail and play button again and abandons audio focus. playingView
     * itself is not cleared.
     */
    public void stopVideo() {
        if (playingView != null) {
            View playingItemView = playingView.get();
            if (playingItemView != null) {
                playingItemView.findViewById(R.id.iv_video_play).setVisibility(View.VISIBLE);
                playingItemView.findViewById(R.id.iv_thumbnail).setVisibility(View.VISIBLE);
                MTVideoView player = playingItemView.findViewById(R.id.videoView);
                player.setVisibility(View.INVISIBLE);
                player.stopPlayback();
                if(playbackListener!=null) {
                    playbackListener.abandonFocus();
                }
            }
        }
    }

    /**
     * 停止播放视频
     * @param exceptPosition adapter position whose video keeps playing
     */
    public void stopVideoExcept(int exceptPosition) {
        if (playingView != null) {
            View playingItemView = playingView.get();
            if (playingItemView != null) {
                // The stored row is stopped only when its current adapter position differs from
                // the one being started, so pressing play again on the same row leaves its player
                // running.
                int playingItemPosition = recyclerView.getChildAdapterPosition(playingItemView);
                if (exceptPosition != playingItemPosition) {
                    stopVideo();
                }
            }
        }
    }
}
