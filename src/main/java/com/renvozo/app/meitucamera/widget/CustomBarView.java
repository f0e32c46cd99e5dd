/*
 * Draws a rounded box in three layers: a background fill, an optional thin progress strip along
 * its bottom edge, and an optional border. XML attributes set the colors, sizes and starting
 * progress. setProgress, setProgressShow and setSelected only store values that onDraw reads, so a
 * change shows only after the view is next invalidated.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.app.meitucamera.R;

/**
 * 带进度控件
 */
public class CustomBarView extends View {
    private int progressBarHeight; //进度条高度
    private int radius; //角半径
    private int progressColor; //进度条颜色
    private int borderColor; //边框颜色
    private int backgroundColor; //背景色
    private int borderWidth; //边框宽度
    /**
     * A percentage from 0 to 100. The strip is drawn only when progress is strictly between 0 and
     * 100, so both 0 and 100 show no strip.
     */
    private int progress; // 进度

    private boolean selected = true; //默认选中
    private boolean progressShow; //是否现实进度条


    public CustomBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Builds a transparent bitmap the size of the view, with a filled strip progressBarHeight tall
     * at the bottom reaching w*progress/100 pixels from the left. For example, w=200 and
     * progress=40 give a strip from x=0 to x=80. A new bitmap is allocated on every draw that
     * shows progress.
     */
    private Bitmap createProgressBitmap(int w, int h) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(progressColor);
        canvas.drawRect(0, h - progressBarHeight, w * progress / 100f, h, paint);
        return bitmap;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomBarView);
        // Defaults are raw pixels, not dp: a 6px bar, 30px corner radius and 3px border, with
        // white progress and border on a black background.
        progressBarHeight = a.getDimensionPixelSize(R.styleable.CustomBarView_progressBarHeight, 6);
        radius = a.getDimensionPixelSize(R.styleable.CustomBarView_radius, 30);
        progressColor = a.getColor(R.styleable.CustomBarView_progressBarColor, Color.WHITE);
        backgroundColor = a.getColor(R.styleable.CustomBarView_backgroundColor, Color.BLACK);
        progress = a.getInt(R.styleable.CustomBarView_progress, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CustomBarView_borderWidth, 3);
        borderColor = a.getColor(R.styleable.CustomBarView_borderColor, Color.WHITE);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        RectF rect = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (progress > 0 && progress < 100 && progressShow) {
            paint.setColor(progressColor);
            // The full rounded rect is drawn again through a shader of the strip bitmap, which
            // clips the strip to the rounded outline so its ends follow the corners.
            paint.setShader(new BitmapShader(createProgressBitmap(w, h), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (selected) {
            paint.setShader(null);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            // A stroke is centered on its path, so insetting by half the border width keeps the
            // border inside the bounds. With the default 3px border, integer division makes the
            // inset 1px.
            rect = new RectF(borderWidth / 2, borderWidth / 2, w - borderWidth / 2, h - borderWidth / 2);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressShow(boolean progressShow) {
        this.progressShow = progressShow;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the flag that onDraw reads is set; the base setSelected is not called.
        this.selected = selected;
    }
}
