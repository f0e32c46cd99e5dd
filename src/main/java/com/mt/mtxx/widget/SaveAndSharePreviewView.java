/*
 * Shows a bitmap as a circular thumbnail and can overlay a small filled badge with a ring and a
 * short label near its lower right. setBitmap scales the image so its shorter side equals the
 * smaller of viewWidth and viewHeight, crops a centered circle of that diameter, and invalidates;
 * onDraw paints that circle and, when enabled, the badge. viewWidth and viewHeight start at 80dp
 * and are overwritten by onMeasure once a bitmap is set, so the crop size depends on whether
 * setBitmap runs before or after measuring.
 */
package com.mt.mtxx.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class SaveAndSharePreviewView extends ImageView {
    private static final String TAG = SaveAndSharePreviewView.class.getSimpleName();

    private Bitmap circleBitmap;
    private Bitmap sourceBitmap;
    private Paint circlePaint = new Paint();
    private Paint ringPaint = new Paint();
    private int viewWidth;
    private int viewHeight;
    private int ringColor;
    private int ringWidth;
    /**
     * Badge text size in dp, converted to pixels at draw time; ringWidth is likewise given in dp.
     */
    private int textSize = 17;
    private int pictureQualityColor;
    private String pictureQualityString;
    /**
     * 该变量标志是否要在预览图上绘制图片品质标志
     */
    private boolean shouldDrawPictureQualityCircle;

    public SaveAndSharePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SaveAndSharePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shouldDrawPictureQualityCircle = false;
        viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
    }

    private Bitmap createCircleBitmap(Bitmap bitmap, int diameter) {
        circlePaint.setAntiAlias(true);
        // The paint is reused across calls, so the SRC_IN mode set below must be cleared before
        // the mask circle is drawn.
        circlePaint.setXfermode(null);
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Integer division happens before widening, so an odd diameter such as 161 gives 80.0.
        final float roundPx = diameter / 2;
        canvas.drawCircle(roundPx, roundPx, roundPx, circlePaint);

        // SRC_IN keeps bitmap pixels only where the opaque circle was drawn. The longer side is
        // shifted back by half its excess: a 320x160 image on a 160 canvas is drawn at x = -80,
        // which centers it.
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if ((bitmap.getHeight() - bitmap.getWidth()) > 0) {
            canvas.drawBitmap(bitmap, 0, -(bitmap.getHeight() - bitmap.getWidth()) / 2, circlePaint);
        } else {
            canvas.drawBitmap(bitmap, -(bitmap.getWidth() - bitmap.getHeight()) / 2, 0, circlePaint);
        }
        return output;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circleBitmap != null) {
            // Drawn at the top-left corner regardless of padding, over whatever ImageView itself
            // drew.
            canvas.drawBitmap(circleBitmap, 0, 0, null);
            ringPaint.setAntiAlias(true);
            if (shouldDrawPictureQualityCircle) {
                ringPaint.setColor(ringColor);
                //将dp转化为px，用于控制不同分辨率
                int ringWithDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ringWidth, getResources().getDisplayMetrics());
                ringPaint.setStrokeWidth(ringWithDP);
                ringPaint.setStyle(Paint.Style.STROKE);
                // The badge sits at 80% of each dimension with a radius of one sixth of the width;
                // for 240x240 that gives center (192, 192) and radius 40.
                int centerX = (int) (viewWidth * 0.8);
                int centerY = (int) (viewHeight * 0.8);
                int radius = viewWidth / 6;

                canvas.drawCircle(centerX, centerY, radius, ringPaint);
                ringPaint.setColor(pictureQualityColor);
                ringPaint.setStyle(Paint.Style.FILL);
                // The stroke straddles the radius, so shrinking the fill by half the stroke width
                // makes it meet the ring's inner edge.
                canvas.drawCircle(centerX, centerY, radius - ringWithDP / 2, ringPaint);

                ringPaint.setColor(ringColor);
                // pictureQualityString must be set before the badge is enabled, since drawText
                // needs a non-null string; the label uses the ring colour.
                int textSizeDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
                ringPaint.setTextSize(textSizeDP);
                //根据TextSize控制画字符的位置，而非一个使用的具体数值
                canvas.drawText(pictureQualityString, (int) (viewWidth * 0.8 - textSizeDP * 0.95), centerY + textSizeDP / 3, ringPaint);
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //根据宽度测量
        if (sourceBitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int specSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the bitmap-plus-padding size by it, and
        // UNSPECIFIED uses that size as is; the result stays in viewWidth for later setBitmap and
        // onDraw calls.
        if (specMode == View.MeasureSpec.EXACTLY) {
            viewWidth = specSize;
        } else {
            int desired = getPaddingLeft() + getPaddingRight() + sourceBitmap.getWidth();
            if (specMode == View.MeasureSpec.AT_MOST) {
                viewWidth = Math.min(desired, specSize);
            } else {
                viewWidth = desired;
            }
        }

        //根据高度测量
        specMode = View.MeasureSpec.getMode(heightMeasureSpec);
        specSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            viewHeight = specSize;
        } else {
            int desired = getPaddingTop() + getPaddingBottom() + sourceBitmap.getHeight();
            if (specMode == View.MeasureSpec.AT_MOST) {
                viewHeight = Math.min(desired, specSize);
            } else {
                viewHeight = desired;
            }
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setBitmap(Bitmap bitmap) {
        //1.缩放至控件的大小
        sourceBitmap = bitmap;
        float radio = sourceBitmap.getHeight() * 1.0f / sourceBitmap.getWidth();
        int border = Math.min(viewWidth, viewHeight);
        if ((sourceBitmap.getHeight() - sourceBitmap.getWidth()) > 0) {
            // Taller images get width equal to border and height border times height/width; others
            // get height equal to border. A 200x100 image with border 160 has height/width 0.5 and
            // becomes 320x160.
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, border, (int) (border * radio), false);
        } else {
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (border / radio), border, false);
        }
        //2.变换为圆形
        circleBitmap = createCircleBitmap(sourceBitmap, border);
        invalidate();
    }

    /**
     * Setters only store values and do not invalidate, so changes appear on the next redraw.
     */
    public void setPictureQualityColor(int pictureQualityColor) {
        this.pictureQualityColor = pictureQualityColor;
    }

    public void setPictureQualityString(String pictureQualityString) {
        this.pictureQualityString = pictureQualityString;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
    }

    public void setRingWidth(int ringWidth) {
        this.ringWidth = ringWidth;
    }

    public void setShouldDrawPictureQualityCircle(boolean isFullScreenImage) {
        this.shouldDrawPictureQualityCircle = isFullScreenImage;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
