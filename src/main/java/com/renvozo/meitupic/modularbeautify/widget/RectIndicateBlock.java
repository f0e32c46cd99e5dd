/*
 * Draws a block filled with one colour and a line of text, shrinking the font until the text
 * leaves at least 2 pixels on each side. init loads the text size, background colour and minimum
 * text height from resources and builds the paint. getTextLen runs init if that has not happened
 * yet. onLayout reads the final size, fits the font through adjustTextSize and stores the text
 * position. onDraw always fills the background and draws the text only when the block is taller
 * than the minimum height. updateLayout moves and resizes the block through its margins, and only
 * while it is visible.
 */
package com.renvozo.meitupic.modularbeautify.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meitupic.modularbeautify.R;

/**
 * 矩形框的指示浮动块，绘制背景色和指示文本
 */
public class RectIndicateBlock extends View {
    /**
     * 绘制文本画笔
     */
    private Paint paint;
    /**
     * 文本渲染参数
     */
    private Paint.FontMetrics fontMetrics;

    private String text;
    private int textX;
    private int textY;
    private int minTextHeight;
    /**
     * 背景色
     */
    private int backgroundColor;
    private int height;

    /**
     * 文本大小
     */
    private float textSize;
    private boolean initialized = false;

    public RectIndicateBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both values set here are replaced by init when it runs on the next line: the background
        // takes the colour from resources.
        text = "";
        backgroundColor = Color.WHITE;
        init();
    }

    /**
     * 调节文本大小 保证文本两侧至少留出2像素的空间
     * @param width 控件宽度
     * @param textSize 起始文本大小
     */
    private void adjustTextSize(int width, float textSize) {
        // Each pass applies the current size and then lowers it by 1, so the first pass applies
        // the starting size itself. The loop ends once the side space reaches 2 or the size drops
        // below 5, so the smallest size ever applied is 5.
        int space = (width - getTextLen()) / 2;
        while (space < 2 && textSize >= 5) {
            paint.setTextSize(textSize);
            --textSize;
            space = (width - getTextLen()) / 2;
        }
    }

    /**
     * 获取现在要绘制文本的长度
     * @return 文本的宽度
     */
    private int getTextLen() {
        // Builds the paint lazily so the text can be measured even if init has not run yet.
        if (!initialized) {
            init();
        }
        return (int) paint.measureText(text);
    }

    /**
     * 初始化绘制画笔和背景色
     */
    public void init() {
        // The paint and font metrics are created only on the first call. A later call reloads
        // textSize, the background colour and the minimum height, but leaves the paint's current
        // text size as it is.
        Resources res = getContext().getResources();
        textSize = res.getDimensionPixelSize(R.dimen.indicate_text_size);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
        }
        if (fontMetrics == null) {
            // The metrics come from the starting text size and are used only for vertical centring
            // in onLayout.
            fontMetrics = paint.getFontMetrics();
        }
        backgroundColor = res.getColor(R.color.indicate_block_bg);
        minTextHeight = res.getDimensionPixelSize(R.dimen.indicate_show_text_min_height);
        initialized = true;
    }

    /**
     * 调节浮动块视图宽高左上坐标位置
     */
    public void updateLayout(int marginLeft, int marginTop, int width, int height) {
        // A hidden block ignores the call, so changes made while it is hidden are not applied.
        if (getVisibility() == VISIBLE) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            layoutParams.topMargin = marginTop;
            layoutParams.leftMargin = marginLeft;
            // Negative sizes are clamped to 0 because -1 and -2 mean MATCH_PARENT and WRAP_CONTENT
            // in LayoutParams.
            layoutParams.width = width < 0 ? 0 : width;
            layoutParams.height = height < 0 ? 0 : height;
            setLayoutParams(layoutParams);
            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        // The background is always filled. The text is skipped when the block is not taller than
        // minTextHeight.
        if (height > minTextHeight) {
            canvas.drawText(text, textX, textY, paint);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = getWidth();
        height = getHeight();
        if (width > 0 && height > 0) {
            // A width of 100 with text measuring 60 gives 20 pixels on each side, so the text
            // starts at x 20.
            int space = (width - getTextLen()) / 2;
            if (space < 2) {
                adjustTextSize(width, textSize);
                space = (width - getTextLen()) / 2;
            }
            textX = space;
            // The baseline is set so that the text is roughly centred: with a height of 40 and an
            // ascent of -12, textY is (40 + 12) / 2 = 26.
            textY = (int) ((height + Math.abs(fontMetrics.ascent)) / 2);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // The colour is stored for onDraw's drawColor, and super is not called. It is overwritten
        // if init runs again.
        this.backgroundColor = backgroundColor;
    }

    /**
     * 设置显示在浮动块上的文本
     */
    public void setIndicateText(String text) {
        // The new text is measured and placed on the next layout pass. This method neither
        // invalidates nor requests a layout.
        this.text = text;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

}
