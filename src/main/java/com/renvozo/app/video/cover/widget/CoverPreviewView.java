/*
 * Shows the cover frame for the time under the parent's current position and draws a border around
 * it. loadCover marks a load in progress and fetches the bitmap on a background executor. It then
 * shows the bitmap on the main thread, which clears the flag and notifies the callback.
 * setCallback must come before any draw or load, since it creates the border paint and every load
 * goes through the callback.
 */
package com.renvozo.app.video.cover.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;

import app.async.BackgroundExecutor;

class CoverPreviewView extends ImageView {
    private int viewWidth;
    private int viewHeight;
    private CoverPreviewCallback callback;
    /**
     * True from loadCover until showBitmap runs; read by refreshIfNotLoading.
     */
    private volatile boolean loading = false;  /* 加载图片的标识 */
    private Paint borderPaint;
    private boolean pendingRefresh = false;  /* 尺寸检测完后刷新图片标识 */
    private Handler mainHandler = new Handler();

    /**
     * 图片显示回调
     */
    protected interface CoverPreviewCallback {
        float getDensity();
        int getParentWidth();
        int getVideoLen();

        /**
         * 获取指定时间点对应的封面画面
         */
        Bitmap getBitmapAt(int position);
        void onCoverBitmapChanged(Bitmap bitmap);
        void onCoverLoadStart();
        int getCurTopViewPosition();
    }

    public CoverPreviewView(Context context) {
        super(context);
    }

    /* 初始化矩形边框画笔 */
    private void initBorderPaint() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(BaseApplication.getApplication().getResources().getColor(R.color.white30));
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border is 2 dp wide, e.g. 6 px at density 3.
        borderPaint.setStrokeWidth(2 * callback.getDensity());

        setScaleType(ScaleType.CENTER_CROP);
    }

    private void showBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        callback.onCoverBitmapChanged(bitmap);
        loading = false;
    }

    public void refreshIfNotLoading() {
        if (!loading)
            loadCover();
    }

    public int positionToVideoTime(int position) {
        // Clamps the centre, then subtracts half the width to get the left offset. With width 156,
        // parent 1080 and videoLen 10000, centre 540 gives 462 over a range of 924, so 5000. The
        // long product avoids int overflow.
        position = clampToCoverRange(position) - (viewWidth / 2);

        int maxWidth = callback.getParentWidth() - viewWidth;
        return (int) ((float) ((long) callback.getVideoLen() * position) / maxWidth);
    }

    public void loadCover() {
        if (viewWidth <= 0) {
            pendingRefresh = true;
            return;
        }
        loading = true;
        callback.onCoverLoadStart();

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Reads the position when the task runs, so a load uses the latest drag position.
                int position = callback.getCurTopViewPosition();
                final int time = positionToVideoTime(position);
                final Bitmap bitmap = callback.getBitmapAt(time);

                // setImageBitmap must run on the main thread; posting is skipped when the task
                // already runs there.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    showBitmap(bitmap);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Width 156 and parent 1080 turn 30 into 78 and 1050 into 1002.
     */
    public int clampToCoverRange(int x) {
        if (x <= viewWidth / 2) {
            x = viewWidth / 2;
        } else if (x >= callback.getParentWidth() - viewWidth / 2) {
            x = callback.getParentWidth() - viewWidth / 2;
        }

        return x;
    }

    public void setCallback(CoverPreviewCallback callback) {
        this.callback = callback;
        initBorderPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(
                0, 0, viewWidth, viewHeight, borderPaint
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Runs a load that was requested before the view had a width.
        if (pendingRefresh) {
            pendingRefresh = false;
            loadCover();
        }
    }
}
