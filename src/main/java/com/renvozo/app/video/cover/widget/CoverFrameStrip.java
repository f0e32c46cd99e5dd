/*
 * Fills a horizontal LinearLayout with a fixed number of thumbnail cells and loads each cell's
 * image on a background executor. Cell count, video length and bitmaps come from the
 * FrameProvider, which must be set before the first size change because onSizeChanged reads the
 * frame count. A load requested before the strip has a width is remembered and run from
 * onSizeChanged. Each cell has its own FrameLoadTask, whose image reaches the cell only if the
 * strip and image view still exist when it finishes.
 */
package com.renvozo.app.video.cover.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;

import app.async.BackgroundExecutor;
import effect.EmojiPagerAdapter;

import java.lang.ref.WeakReference;

/**
 * 选择封面界面中底部进度条的视频帧缩略图
 */
class CoverFrameStrip extends LinearLayout {
    private int stripWidth;
    private int stripHeight;
    private float frameWidth;
    private FrameProvider frameProvider;
    /**
     * Set when a load is requested while frameWidth is still 0.
     */
    private boolean pendingLoad = false;

    /**
     * 提供底部帧数、视频长度和每一帧的画面
     */
    protected interface FrameProvider {
        int getBottomFrameNum();
        int getVideoLen();
        Bitmap getBitmapAt(int position);
    }

    /**
     * Holds the strip and cell weakly so a pending task does not keep them alive. doInBackground
     * asks the provider for the bitmap off the main thread, and onPostExecute shows it on the main
     * thread.
     */
    private static class FrameLoadTask extends AsyncTask<Integer, Void, BitmapDrawable> {
        private final WeakReference<CoverFrameStrip> stripRef;
        private final WeakReference<ImageView> viewRef;
        private boolean useFade = true;

        public FrameLoadTask(CoverFrameStrip strip, ImageView view) {
            this.stripRef = new WeakReference<>(strip);
            this.viewRef = new WeakReference<>(view);
        }

        private void showFrame(ImageView view, BitmapDrawable drawable) {
            if (useFade) {
                EmojiPagerAdapter.fadeIn(view, drawable, 200);
            } else {
                view.setImageDrawable(drawable);
            }
        }

        @Override
        protected BitmapDrawable doInBackground(Integer... params) {
            if (stripRef != null) {
                CoverFrameStrip strip = stripRef.get();
                if (strip != null) {
                    // params[0] is the video time chosen in loadFrames.
                    Bitmap bitmap = strip.frameProvider.getBitmapAt(params[0]);
                    if (bitmap != null)
                        return new BitmapDrawable(BaseApplication.getApplication().getResources(), bitmap);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            if (stripRef != null && viewRef != null) {
                CoverFrameStrip strip = stripRef.get();
                ImageView view = viewRef.get();
                // Skips the update when the bitmap is null or when either view has been collected.
                if (strip != null && result != null && view != null) {
                    showFrame(view, result);
                }
            }
        }
    }

    public CoverFrameStrip(Context context) {
        super(context);
    }

    /**
     * Each cell is frameWidth wide and as tall as the strip; the inflated layout's own size is
     * replaced by these params.
     */
    private void loadFrames() {
        int frameNum = frameProvider.getBottomFrameNum();
        int videoLen = frameProvider.getVideoLen();
        for (int i = 0; i < frameNum; i++) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            RelativeLayout frameContainer = (RelativeLayout) inflater
                    .inflate(R.layout.meitu_video__widget_video_cover_item, null);

            ImageView imageView = (ImageView) frameContainer.findViewById(R.id.img_video_cover_item);
            LayoutParams layoutParams = new LayoutParams((int) frameWidth, stripHeight);

            AsyncTask<Integer, Void, BitmapDrawable> loadTask = new FrameLoadTask(this, imageView);
            // Spreads times evenly over 0..videoLen with both ends included: 8 frames over 7000
            // give 0, 1000, ..., 7000. The last index takes videoLen directly, so a single frame
            // gets videoLen and frameNum - 1 is never a zero divisor.
            int targetSecond = i == (frameNum - 1) ? videoLen : videoLen * i / (frameNum - 1);
            loadTask.executeOnExecutor(BackgroundExecutor.getExecutor(), targetSecond);
            addView(frameContainer, layoutParams);
        }
    }

    /**
     * frameWidth is only set in onSizeChanged, so before that the request is deferred.
     */
    public void loadFramesWhenReady() {
        if (frameWidth <= 0) {
            pendingLoad = true;
        } else {
            loadFrames();
        }
    }

    public void setFrameProvider(FrameProvider frameProvider) {
        this.frameProvider = frameProvider;
        onProviderSet();
    }

    private void onProviderSet() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        stripWidth = w;
        stripHeight = h;
        // Integer division: 1080 / 8 gives 135, and a strip narrower than the frame count gives 0.
        frameWidth = stripWidth / frameProvider.getBottomFrameNum();
        // The flag is cleared before retrying, so the retry sets it again only if frameWidth is
        // still 0.
        if (pendingLoad) {
            pendingLoad = false;
            loadFramesWhenReady();
        }
    }
}
