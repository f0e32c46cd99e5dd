/*
 * Builds ViewPager pages for ImageInfo items from one layout that holds a zoomable image, a play
 * button and an MTVideoView. Image pages load the file with Glide, without disk cache, and report
 * single taps to the BucketCallback. Video pages show the same path as a preview image until
 * playback takes over, and clicks start or pause playback. An AudioFocusHelper is created on first
 * play, and a weak reference records the page that last started playing, so destroyItem and
 * releaseVideo can reset that page and give up audio focus. getItemPosition always returns
 * POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package app.album.adapter2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.TouchImageView;
import com.renvozo.framework.R;
import com.renvozo.mtplayer.c_2;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.renvozo.util.AudioFocusHelper;

import frame.GlideRequestsFactory;
import callback.BucketCallback;

import java.lang.ref.WeakReference;

public class ImagePagerAdapter extends BasePagerAdapter<ImageInfo> {
    /**
     * Created lazily by startVideo. pauseVideo and destroyItem abandon focus through it.
     * releaseVideo releases it and sets it back to null, so the next play creates a fresh one.
     */
    private AudioFocusHelper playbackHelper = null;

    /**
     * Weak, so the adapter does not keep a removed page alive. startVideo sets it, and destroyItem
     * clears it when that page is destroyed.
     */
    private WeakReference<View> playingView;

    /**
     *  activity
     */
    private Activity activity;

    /**
     * 回调
     */
    BucketCallback listener;



    public ImagePagerAdapter(Activity activity, BucketCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Every page layout holds both the video and image views, so these lookups also run for image
     * pages. Removing the layout listener stops the shared listener from firing for a detached
     * page. Focus is abandoned only when the destroyed page was the one playing.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        MTVideoView videoView = view.findViewById(R.id.videoView);
        videoView.z();

        TouchImageView imageView = view.findViewById(R.id.image);
        imageView.removeOnLayoutChangeListener(layoutChangeListener);

        container.removeView(view);
        // A reference comparison against the destroyed view picks out the playing page; destroying
        // any other page leaves focus untouched.
        if (null != playingView && playingView.get() == view) {
            playingView.clear();
            if (playbackHelper != null) {
                playbackHelper.abandonFocus();
            }
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-instantiate every page after
        // notifyDataSetChanged, so replaced items never keep an old page.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View viewLayout = activity.getLayoutInflater().inflate(R.layout.meitu_camera__gallery_item, container, false);
        ImageInfo info = items.get(position);

        if (info.isVideo()) {
            bindVideo(viewLayout, info);
        } else {
            bindImage(viewLayout, info, position);
        }

        container.addView(viewLayout);

        return viewLayout;
    }

    /**
     * 加载图片
     * @param viewLayout 容纳图片的容器
     * @param info imageInfo
     */
    private void bindImage(View viewLayout, ImageInfo info, final int position) {
        TouchImageView image = viewLayout.findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 只在有效的Activity中加载
        boolean ok = false;
        // The Glide load runs only when the image view's context is an Activity that is neither
        // finishing nor destroyed. The tap listener below is set either way.
        Context context = image.getContext();
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            ok = !(act.isFinishing() || act.isDestroyed());
        }
        if (ok) GlideRequestsFactory.with(image.getContext())
                .load(info.getImagePath())
                .placeholder(R.drawable.ic_gallery_empty_photo_big)
                .error(R.drawable.ic_gallery_empty_photo_big)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);

        // Each page captures its own position, so a tap reports the index the page was created
        // for.
        image.setOnSingleTapUpListener(() -> onImageTapped(position));
    }

    /**
     * 加载视频
     * @param viewLayout 视频容器
     * @param info 视频信息
     */
    private void bindVideo(View viewLayout, ImageInfo info) {
        final TouchImageView image = viewLayout.findViewById(R.id.image);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(View.VISIBLE);
        // Only video pages register the layout listener, which keeps the video view's size in step
        // with the image view; destroyItem removes it again.
        image.addOnLayoutChangeListener(layoutChangeListener);
        GlideRequestsFactory.with(image.getContext())
                .load(info.getImagePath())
                .placeholder(R.drawable.ic_gallery_empty_photo_big)
                .error(R.drawable.ic_gallery_empty_photo_big)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);

        final ImageView playView = viewLayout.findViewById(R.id.video_play);
        playView.setVisibility(View.VISIBLE);

        final MTVideoView videoView = viewLayout.findViewById(R.id.videoView);
        videoView.setIgnoreVideoSAR(true);
        videoView.setLayoutMode(1);
        videoView.setVideoPath(info.getImagePath());
        videoView.setLooping(false);
        videoView.setAutoPlay(true);
        videoView.setDecoderConfigCopyFrom(videoView.getDecoderConfigCopy()
                .e(1, true)
                .e(2, true)
                .e(3, true)
                .j(true)
                .h(true)
                .i(true));
        videoView.setOnInfoListener(new c_2.d_2() {
            @Override
            public boolean z4(c_2 mp, int what, int extra) {
                // When the info callback reports what equal to 2, the play button and preview
                // image are hidden, leaving the video view in sight.
                if (2 == what) {
                    playView.setVisibility(View.GONE);
                    image.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // On completion, the preview and play button are shown again and the video view is hidden,
        // ready for another start.
        videoView.setOnCompletionListener(mp -> onVideoCompletion(playView, image, videoView, mp));

        videoView.setOnErrorListener((mp, what, extra) -> onVideoError(mp, what, extra));

        // The play button starts this page's video, and clicking the video view pauses it; both
        // lambdas capture this page's views.
        playView.setOnClickListener(v -> startVideo(playView, videoView, viewLayout, v));

        videoView.setOnClickListener(v -> pauseVideo(videoView, playView, v));
    }


    /**
     * 当图片被点击时，通知回调
     * @param position index position
     */
    private void onImageTapped( int position) {
        if (null != listener) {
            listener.onItemTapped(position);
        }
    }

    /**
     * 当视频播放完成，显示预览图
     * @param playView 播放button
     * @param image 预览ImageView
     * @param videoView 视频
     * @param mp 视频
     * @return true
     */
    private static boolean onVideoCompletion(ImageView playView, TouchImageView image, MTVideoView videoView, c_2 mp) {
        playView.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        videoView.z();
        return true;
    }


    /**
     * 播放视频
     * @param playView 视频播放按钮
     * @param videoView 视频
     * @param currView 当前播放视频的view
     * @param v 点击的播放按钮
     */
    private void startVideo(ImageView playView, MTVideoView videoView, View currView, View v) {
        if (playbackHelper == null) {
            playbackHelper = new AudioFocusHelper(activity);
        }
        // Focus is requested before every start, whether the helper was just created or reused.
        playbackHelper.requestFocus(true);
        playView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
        // Only the most recently started page is tracked; starting another page replaces the
        // reference and leaves the earlier page's view as it was.
        playingView = new WeakReference<>(currView);
    }

    /**
     * 暂停视频
     * @param videoView 视频
     * @param playView button
     * @param v 被点击的view
     */
    private void pauseVideo(MTVideoView videoView, ImageView playView, View v) {
        // The play button reappears only when a playing video was paused, but focus is abandoned
        // on every click of the video view.
        if (videoView.isPlaying()) {
            videoView.pause();
            playView.setVisibility(View.VISIBLE);
        }
        if (playbackHelper != null) {
            playbackHelper.abandonFocus();
        }
    }

    /**
     * 根据position获取imageInfo
     * @param position position
     * @return imageInfo
     */
    public ImageInfo getImageInfo(int position) {
        return items.get(position);
    }

    /**
     * 释放视频
     * @param isFinishing isFinishing
     */
    public void releaseVideo(boolean isFinishing) {
        // Returns the last playing page, if it is still referenced, to its preview state: image
        // and play button visible, video view invisible. The focus helper is then released whether
        // or not such a page exists.
        if (null != playingView && playingView.get() != null) {
            View view = playingView.get();
            ImageView pauseView = view.findViewById(R.id.video_play);
            ImageView image = view.findViewById(R.id.image);
            image.setVisibility(View.VISIBLE);
            pauseView.setVisibility(View.VISIBLE);
            MTVideoView videoView = view.findViewById(R.id.videoView);
            videoView.z();
            videoView.setVisibility(View.INVISIBLE);
        }
        if (playbackHelper != null) {
            playbackHelper.release();
            playbackHelper = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    private static boolean onVideoError(c_2 mp, int what, int extra) {
        return false;
    }

    /**
     * Runs when a video page's image view is laid out. It finds the video view among the same
     * parent's children and calls t with the image's new width and height only when the video's
     * layout params differ. Example: an image laid out 1080 by 1920 while the params are 1080 by
     * 1080 gives t(1080, 1920).
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            View view = (View) v.getParent();
            MTVideoView videoView = view.findViewById(R.id.videoView);
            // A page whose parent has no video view, or whose video view has no layout params, is
            // skipped.
            ViewGroup.LayoutParams layoutParams = videoView == null ? null :videoView.getLayoutParams();
            if (layoutParams != null && (layoutParams.width != (right - left)
                    || layoutParams.height != (bottom - top))) {
                videoView.t(right - left, bottom - top);
            }
        }
    };

}
