/*
 * Lays out a thumbnail strip under a translucent mask, with a square cover preview on top that the
 * user drags along the bar. Each drag move clamps the finger X into the preview's range, stores it
 * in curPosition, re-lays out the preview and reports progress. Release repeats this after a delay
 * and forces a cover load. The strip and preview get frame count, video length, width and bitmaps
 * through the two interfaces implemented here, which forward bitmap requests and cover events to
 * the optional IChooseVideoSectionBar listener.
 */
package com.renvozo.app.video.cover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.app.meitucamera.R;

import display.DensityUtils;

/**
 * 选择封面的控件，底部是视频帧缩略图，上面是可移动的封面预览
 *
 * 主要用法：{@link IChooseVideoSectionBar}
 */
public class ChooseCoverBar extends ViewGroup
        implements CoverPreviewView.CoverPreviewCallback,
        CoverFrameStrip.FrameProvider {
    private CoverFrameStrip frameStrip;
    private CoverMaskView maskView;
    /**
     * 封面预览控件中心的横坐标,初始为0
     */
    private int curPosition = 0;

    /**
     * 当前修改的fraction，范围从0到1，初始为0
     */
    private float progressFraction = 0;

    private float bottomBarHeight;
    /**
     * Height of the bar and side of the square preview; it must not be below bottomBarHeight.
     */
    private float showHeight;

    /**
     * 底部固定显示多少帧画面
     */
    private int bottomFrameNum;

    private IChooseVideoSectionBar sectionBarListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Scales preview travel into progress values and into cover and frame times.
     */
    private int videoLen;

    private float density;
    private int parentWidth;
    private int parentHeight;
    private CoverPreviewView coverView;

    /**
     * 封面选择控件的回调
     */
    public interface IChooseVideoSectionBar {
        /**
         * curTime comes from getCurrentProgress; fromUserTouch is false during drag moves and true
         * for the settled update after release.
         */
        void onProgressChanged(int curTime, boolean fromUserTouch);

        /**
         * Called on background threads by strip tasks and by the preview loader, possibly several
         * at once; the argument is a video time.
         */
        Bitmap getBitmapAt(int time);

        void onCoverBitmapChanged(Bitmap bitmap);

        void onCoverLoadStart();
    }

    public ChooseCoverBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChooseCoverBarStyle);

        int screenWidth = DensityUtils.getScreenWidth();
        bottomFrameNum = a.getInt(R.styleable.ChooseCoverBarStyle_bottomFrameNum, 8);
        // Integer default: a 1080 px screen over 8 frames gives 135, and showHeight then defaults
        // to that plus 7 dp, 156 at density 3.
        bottomBarHeight = a.getDimension(R.styleable.ChooseCoverBarStyle_bottomBarHeight, screenWidth / bottomFrameNum);
        showHeight = a.getDimension(R.styleable.ChooseCoverBarStyle_showHeight, bottomBarHeight + 7 * density);
        a.recycle();

        if (bottomBarHeight > showHeight) {
            throw new IllegalArgumentException("The xml showFrameHeight needs bigger than bottomBarHeight.");
        }

        initChildViews(context);
    }

    /**
     * Keeps the square preview inside the bar: width 1080 and showHeight 156 map 0 to 78, 0.5 to
     * 540 and 1 to 1002; a fraction outside 0..1 gives 0.
     */
    private int fractionToPosition(float fraction) {
        if (fraction < 0 || fraction > 1) {
            return 0;
        }
        return (int) (fraction * (parentWidth - showHeight) + showHeight / 2);
    }

    private int touchXToPosition(float x) {
        return coverView.clampToCoverRange((int) x);
    }

    /**
     * Add order sets draw order, so the preview is drawn on top.
     */
    private void initChildViews(Context context) {
        frameStrip = new CoverFrameStrip(context);
        frameStrip.setFrameProvider(this);
        addView(frameStrip);

        maskView = new CoverMaskView(context);
        addView(maskView);

        coverView = new CoverPreviewView(context);
        coverView.setCallback(this);
        addView(coverView);
    }

    private void layoutCoverView() {
        coverView.layout(
                (int) (curPosition - showHeight / 2),
                0, (int) (curPosition + showHeight / 2),
                (int) showHeight
        );
    }

    @Override
    public void onCoverBitmapChanged(Bitmap bitmap) {
        if (sectionBarListener != null)
            sectionBarListener.onCoverBitmapChanged(bitmap);
    }

    @Override
    public void onCoverLoadStart() {
        if (sectionBarListener != null)
            sectionBarListener.onCoverLoadStart();
    }

    @Override
    public Bitmap getBitmapAt(int position) {
        if (sectionBarListener != null)
            return sectionBarListener.getBitmapAt(position);
        return null;
    }

    /**
     * Consumes every event without passing it to children; only MOVE and UP act, so a tap without
     * movement takes effect only on release.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // While dragging, a new cover load starts only after the previous one has shown
                // its bitmap.
                curPosition = touchXToPosition(event.getX());
                layoutCoverView();
                if (sectionBarListener != null)
                    sectionBarListener.onProgressChanged(getCurrentProgress(), false);
                if (coverView != null)
                    coverView.refreshIfNotLoading();
                break;
            case MotionEvent.ACTION_UP: {
                // X is copied now because the event is recycled after dispatch and must not be
                // read in the delayed runnable.
                final float upX = event.getX();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        curPosition = touchXToPosition(upX);
                        layoutCoverView();

                        if (sectionBarListener != null)
                            sectionBarListener.onProgressChanged(getCurrentProgress(), true);

                        // Release always reloads, even mid-load, so the final cover matches the
                        // resting position.
                        if (coverView != null)
                            coverView.loadCover();
                    }
                }, 100);
                break;
            }
        }
        return true;
    }

    @Override
    public int getBottomFrameNum() {
        return bottomFrameNum;
    }

    public int getCoverTimeAt() {
        if (coverView != null) {
            return coverView.positionToVideoTime(curPosition);
        }
        return 0;
    }

    @Override
    public int getCurTopViewPosition() {
        return curPosition;
    }

    /**
     * Maps the preview's left X over 0..(bar width - preview width) to 0..videoLen: with 1080 and
     * 156 that range is 924, so X 462 and videoLen 10000 give 5000.
     */
    public int getCurrentProgress() {
        float currentX = coverView.getX();
        if (currentX < 0)
            currentX = 0;
        float nextX = getWidth() - coverView.getWidth();
        if (currentX > nextX)
            currentX = nextX;

        return (int) (videoLen * currentX / nextX);
    }

    @Override
    public float getDensity() {
        return density;
    }

    @Override
    public int getParentWidth() {
        return parentWidth;
    }

    @Override
    public int getVideoLen() {
        return videoLen;
    }

    /**
     * 重新加载底部栏的所有帧画面和封面
     */
    public void reloadCovers() {
        if (frameStrip != null)
            frameStrip.loadFramesWhenReady();
        if (coverView != null)
            coverView.loadCover();
    }

    /**
     * 设置当前滑动条位置
     *
     * @param max      最大值
     * @param progress 当前进度
     */
    public void setProgress(int max, int progress) {
        // Out-of-range progress is ignored; the fraction is kept before sizing and applied in
        // onSizeChanged. Max 200 and progress 50 give 0.25, which is centre 309 at width 1080.
        if (progress >= 0 && progress <= max) {
            progressFraction = (float) (progress / (float) max);

            if (parentWidth > 0) {
                curPosition = fractionToPosition(progressFraction);
                layoutCoverView();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres strip and mask vertically: heights 156 and 135 give offset 10.5, so rows 10 to
        // 145.
        float offY = (showHeight - bottomBarHeight) / 2;
        frameStrip.layout(0, (int) (offY), r, (int) (offY + bottomBarHeight));
        maskView.layout(0, (int) (offY), r, (int) (offY + bottomBarHeight));
        layoutCoverView();
    }

    /**
     * Strip and mask take the bar's width spec and exactly bottomBarHeight. The preview is an
     * exact showHeight square, so its width equals the showHeight that fractionToPosition uses as
     * its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) bottomBarHeight, MeasureSpec.EXACTLY);

        frameStrip.measure(widthMeasureSpec, childHeightMeasureSpec);
        maskView.measure(widthMeasureSpec, childHeightMeasureSpec);
        final int coverHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) showHeight, MeasureSpec.EXACTLY);
        coverView.measure(
                MeasureSpec.makeMeasureSpec((int) showHeight, MeasureSpec.EXACTLY),
                coverHeightMeasureSpec
        );

        setMeasuredDimension(width, MeasureSpec.getSize(coverHeightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        parentWidth = w;
        parentHeight = h;

        // Re-derives the centre from the stored fraction whenever the width changes.
        curPosition = fractionToPosition(progressFraction);
        layoutCoverView();
    }

    /**
     * 设置自定义控制器
     */
    public void setIChooseVideoSectionBar(IChooseVideoSectionBar bar) {
        this.sectionBarListener = bar;
    }

    public void setVideoLen(int videoLen) {
        this.videoLen = videoLen;
    }
}
