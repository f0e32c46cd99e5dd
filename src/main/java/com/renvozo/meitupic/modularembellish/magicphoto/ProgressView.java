/*
 * Round play/pause button that swaps its icon with the playing state and, while playing, draws a
 * circular progress ring over the icon. Progress runs from 0 to 1000 and maps to a clockwise sweep
 * that starts at the top. The ring is drawn only when drawEnabled is set and the view has a
 * nonzero measured size.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvozo.meitupic.modularembellish.R;
import display.DensityUtils;

public class ProgressView extends AppCompatImageView {
    private static final int strokeWidth = DensityUtils.dip2px(2f);
    /**
     * 播放、暂停图标
     */
    @DrawableRes
    private final int playDrawable = R.drawable.meitu_magicphoto__play;
    @DrawableRes
    private final int pauseDrawable = R.drawable.meitu_magicphoto__pause;
    /**
     * 底层圆背景
     */
    @ColorInt
    private int backgroundColor = Color.WHITE;
    /**
     * 进度
     */
    @IntRange(from = 0, to = 1000)
    private int progress;
    /**
     * 是否播放中
     */
    private boolean playing = false;
    /**
     * Defaults to false and gates all arc drawing in onDraw.
     */
    private boolean drawEnabled = false;
    @NonNull
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private int viewWidth;
    private int viewHeight;
    /**
     * 播放进度颜色
     */
    @ColorInt
    private int progressColor;
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private RectF arcRect;

    private void setProgressColor(@ColorInt int progressColor) {
        this.progressColor = progressColor;
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setProgressColor(ContextCompat.getColor(context, R.color.primary_red));
        bitmapPaint.setFilterBitmap(true);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
    }

    public void pause() {
        setPlaying(false);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawEnabled) {
            return;
        }
        if (viewWidth != 0 && viewHeight != 0) {
            if (arcRect == null) {
                int offset = strokeWidth;
                // Created once and then reused. It is inset by the stroke width, so a 100 px view
                // with a 6 px stroke gives the rectangle 6..94, and it is not rebuilt if the view
                // size changes later.
                arcRect = new RectF(offset, offset, viewWidth - offset, viewHeight - offset);
            }
            // 底层圆形背景
            if (playing) {
                arcPaint.setColor(backgroundColor);
                // A full white circle is drawn first so the progress arc has a visible track
                // beneath it.
                canvas.drawArc(arcRect, 0, 360, false, arcPaint);
                arcPaint.setColor(progressColor);
                // Example: progress 250 gives 360*250/1000 = 90 degrees, and starting at -90 that
                // covers the top-right quarter.
                float sweepAngle = (float) (360.0 * progress / 1000);
                canvas.drawArc(arcRect, -90, sweepAngle, false, arcPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    public void setPlaying(boolean playing) {
        // Returns early when the state is unchanged, so the image resource is only replaced on a
        // real toggle.
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        // Shows the pause icon while playing and the play icon otherwise.
        setImageResource(playing ? pauseDrawable : playDrawable);
    }

}
