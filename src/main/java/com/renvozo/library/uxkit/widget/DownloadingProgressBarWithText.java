/*
 * A progress bar that draws a centred text label and, depending on a status code, a rounded
 * background over the bar. Status 0 paints a white fill with an outline in the c_fd4965 colour.
 * Status 2 paints a solid c_fd4965 fill. Status 1, set while downloading, and the initial -1 draw
 * only the underlying bar plus the text. The show*Button methods and setDownloadingProgress set
 * status, text and text colour together, and onDraw reads these on every frame. When the text is
 * non-empty and a dimension is not EXACTLY, onMeasure sizes the view from the text bounds plus the
 * paddings taken from XML.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.renvozo.framework.R;

/**
 *
 * 下载中的进度条。
 * 有文字的。
 * 可以控制文字。
 * 大小颜色之类的。
 *
 * */
public class DownloadingProgressBarWithText extends ProgressBar {

    /**
     * A null text skips the label in onDraw. A null or empty text makes onMeasure use
     * ProgressBar's own measuring.
     */
    private String text;
    private int textColor = Color.WHITE;
    /**
     * This is 20 raw pixels, and the same value is the fallback when the XML attribute is absent.
     */
    private int textSize = 20;
    private Paint paint;
    private int paddingHorizontal = 0;
    private int paddingVertical = 0;
    private Resources resources;
    // 进度条的状态
    // 0 下载
    // 1 下载中进度条
    // 2 应用
    private int status = -1;
    /**
     * radius and strokeWidth are only read when attrs is non-null; otherwise they stay 0, which
     * gives square corners and a hairline stroke.
     */
    private int radius;
    private int strokeWidth;
    /**
     * This is scratch space for onMeasure, kept as a field so measuring does not allocate.
     */
    private final Rect textBounds = new Rect();
    private final RectF backgroundRect = new RectF();
    private final RectF strokeRect = new RectF();

    public DownloadingProgressBarWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DownloadingProgressBarWithText(Context context,
                                          AttributeSet attrs,
                                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * The paint colour and text size are applied after the optional attribute block, so the field
     * defaults take effect when no attrs are given.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint();
        resources = context.getResources();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.DownloadingProgressBarWithText);
            textColor = a.getColor(R.styleable.DownloadingProgressBarWithText_textColor, Color.WHITE);
            text = a.getString(R.styleable.DownloadingProgressBarWithText_text);
            textSize = a.getDimensionPixelSize(
                    R.styleable.DownloadingProgressBarWithText_textSize, 20);
            paddingHorizontal = a.getDimensionPixelSize(
                    R.styleable.DownloadingProgressBarWithText_padding_left_and_right, 0);
            paddingVertical = a.getDimensionPixelSize(
                    R.styleable.DownloadingProgressBarWithText_padding_top_and_bottom, 0);
            radius = a.getDimensionPixelSize(
                    R.styleable.DownloadingProgressBarWithText_radius,
                    resources.getDimensionPixelOffset(R.dimen.meitu_material_center__sticker_radius));
            strokeWidth = a.getDimensionPixelSize(
                    R.styleable.DownloadingProgressBarWithText_stroke,
                    resources.getDimensionPixelOffset(R.dimen.meitu_material_center__sticker_stroke));
            // The TypedArray has to be recycled once all values are read.
            a.recycle();
        }
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * Status 0 gives a white body with an outline, and the text colour matches the outline.
     */
    public void showDownloadButton() {
        status = 0;
        setText(resources.getString(R.string.meitu_material_center__material_download));
        setTextColor(resources.getColor(R.color.c_fd4965));
        invalidate();
    }

    /**
     * This has the same status and look as the download button; only the label differs.
     */
    public void showUnlockButton() {
        status = 0;
        setText(resources.getString(R.string.meitu_community_unlock));
        setTextColor(resources.getColor(R.color.c_fd4965));
        invalidate();
    }

    /**
     * Status 2 gives a solid fill with white text.
     */
    public void showApplyButton() {
        status = 2;
        setText(resources.getString(R.string.meitu_material_center__material_apply));
        setTextColor(resources.getColor(R.color.white));
        invalidate();
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The base class draws the progress first. The status 0 and 2 rectangles span the whole
        // view, so they paint over it.
        super.onDraw(canvas);
        if (status == 0) {
            // The single paint is shared with the text drawing below, so style, colour and
            // antialiasing are set again for each shape.
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            int whiteColor = resources.getColor(R.color.white);
            paint.setColor(whiteColor);
            backgroundRect.left = 0;
            backgroundRect.top = 0;
            backgroundRect.right = getWidth();
            backgroundRect.bottom = getHeight();
            canvas.drawRoundRect(backgroundRect, radius, radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);
            int strokeColor = resources.getColor(R.color.c_fd4965);
            paint.setColor(strokeColor);
            // A stroke is centred on its path, so insetting by half its width keeps the outline
            // inside the view. For example, a 4px stroke on a 100px-wide view spans x = 2 to 98.
            float strokeOffset = strokeWidth / 2f;
            strokeRect.left = strokeOffset;
            strokeRect.top = strokeOffset;
            strokeRect.right = getWidth() - strokeOffset;
            strokeRect.bottom = getHeight() - strokeOffset;
            canvas.drawRoundRect(strokeRect, radius, radius, paint);

        } else if (status == 2) {
            paint.setStyle(Paint.Style.FILL);
            int color = resources.getColor(R.color.c_fd4965);
            paint.setColor(color);
            paint.setAntiAlias(true);
            backgroundRect.left = 0;
            backgroundRect.top = 0;
            backgroundRect.right = getWidth();
            backgroundRect.bottom = getHeight();
            canvas.drawRoundRect(backgroundRect, radius, radius, paint);
        }

        if (text != null) {
            Rect bounds = drawBounds;
            bounds.left = 0;
            bounds.top = 0;
            bounds.right = 0;
            bounds.bottom = 0;

            // The colour is restored here because the background branches left the paint on a
            // shape colour.
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.getTextBounds(text, 0, text.length(), drawBounds);

            // Text bounds are relative to the baseline, so subtracting their centre from the view
            // centre centres the glyph box. For example, height 60 with bounds top -20 and bottom
            // 4 gives centerY -8, so the baseline is at y = 38.
            int x = (getWidth() / 2) - drawBounds.centerX();
            int y = (getHeight() / 2) - drawBounds.centerY();
            canvas.drawText(text, x, y, paint);
        }
    }

    private final Rect drawBounds = new Rect();

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // When both sides are EXACTLY, or there is no text to measure, ProgressBar's measuring is
        // used unchanged.
        if (TextUtils.isEmpty(getText()) || (widthMode == View.MeasureSpec.EXACTLY
                && heightMode == View.MeasureSpec.EXACTLY)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            Paint textPaint = paint;
            // The text is measured with the paint's current size, which setTextSize keeps up to
            // date.
            textPaint.getTextBounds(getText(), 0, getText().length(), textBounds);

            // A non-EXACTLY width becomes the text width plus padding on both sides. For example,
            // 80px of text with 12px padding gives 104. The AT_MOST size is not consulted.
            int width = widthMode == MeasureSpec.EXACTLY ?
                    MeasureSpec.getSize(widthMeasureSpec) : (textBounds.width() + 2
                    * paddingHorizontal);
            int height = heightMode == MeasureSpec.EXACTLY ?
                    MeasureSpec.getSize(heightMeasureSpec) : (textBounds.height() + 2
                    * paddingVertical);

            setMeasuredDimension(width, height);
        }
    }

    /**
     * Status 1 matches neither background branch, so the progress drawn by the base class stays
     * visible under the white text.
     */
    public void setDownloadingProgress(int progress) {
        status = 1;
        setText(resources.getString(R.string.meitu_material_center__action_downloading));
        setTextColor(resources.getColor(R.color.white));
        setProgress(progress);
    }

    /**
     * setText and setTextColor only store the value and do not redraw; the show* methods call
     * invalidate afterwards themselves.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * The paint is updated at once because onMeasure reads the size from the paint, while the
     * colour is set again in every onDraw.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
    }
}
