/*
 * A radio button that can paint a small filled circle, in the primary_red colour resource, near
 * its top-right corner on top of its normal drawing. onSizeChanged records the view width, and
 * onDraw uses it to place the dot. setShowSmallDot turns the dot on or off and asks for a redraw.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.renvozo.framework.R;

import display.DensityUtils;

public class DotRadioButton extends AppCompatRadioButton {

    private float dotY;
    private float dotX;
    private Paint paint;
    /**
     * The radius is 2.5dp, converted to pixels once per instance, so the dot has the same physical
     * size on every screen density.
     */
    private final int dotRadius = DensityUtils.dp2px(2.5f);
    private boolean showSmallDot;
    private int width;
    private int height;

    public DotRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        // The paint keeps its default FILL style, so drawCircle paints a solid disc.
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.primary_red));
        paint.setTextSize(16);
    }

    /**
     * @return whether the small dot is showing
     */
    public boolean isShowSmallDot() {
        return showSmallDot;
    }

    /**
     * Draws the small dot near the top-right corner when enabled.
     *
     * @param canvas -
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre sits one diameter plus 2dp in from the right edge. For example, with a 5px
        // radius and 2dp equal to 4px, a 100px-wide view gives x = 100 - 10 - 4 = 86.
        dotX = width - dotRadius * 2 - DensityUtils.dp2px(2f);
        // y is measured from the top only, so the dot keeps the same vertical place whatever the
        // view height.
        dotY = dotRadius * 2 + DensityUtils.dp2px(8f);
        if (showSmallDot) {
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // width stays 0 until the first size change, so a draw before layout would put the dot
        // left of the view.
        this.width = w;
        this.height = h;
    }

    /**
     * @param show -- to show it or not
     */
    public void setShowSmallDot(boolean show) {
        this.showSmallDot = show;
        invalidate();
    }

}
