package com.renvozo.meitupic.meltenor.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.album2.purecolor.PureColorItem;

import display.DensityUtils;

/**
 * A backdrop shaded from top to bottom with the colours of a PureColorItem (solid colour to
 * gradient colour), its chosen corners rounded, with an optional thin border in the solid colour.
 */
public class RoundGradientBackground extends View {

    private PureColorItem pureColorItem = new PureColorItem();
    private final boolean[] roundedCorners = {true, true, true, true};
    private boolean hasBorder = true;
    private float cornerRadius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundGradientBackground(Context context) {
        this(context, null);
    }

    public RoundGradientBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtils.dp2px(1f));
    }

    /** Which corners are rounded: top left, top right, bottom left, bottom right. */
    public void setRoundedCorners(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        roundedCorners[0] = topLeft;
        roundedCorners[1] = topRight;
        roundedCorners[2] = bottomLeft;
        roundedCorners[3] = bottomRight;
        invalidate();
    }

    public void setHasBorder(boolean hasBorder) {
        this.hasBorder = hasBorder;
        invalidate();
    }

    public void setCornerRadiusDp(float radiusDp) {
        cornerRadius = DensityUtils.dp2px(radiusDp);
        invalidate();
    }

    public PureColorItem getPureColorItem() {
        return pureColorItem;
    }

    public void setPureColorItem(PureColorItem item) {
        pureColorItem = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        float tl = roundedCorners[0] ? cornerRadius : 0;
        float tr = roundedCorners[1] ? cornerRadius : 0;
        float bl = roundedCorners[2] ? cornerRadius : 0;
        float br = roundedCorners[3] ? cornerRadius : 0;
        path.reset();
        path.addRoundRect(rect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        fillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), pureColorItem.getSolidColor(),
                pureColorItem.getGradientColor(), Shader.TileMode.CLAMP));
        canvas.drawPath(path, fillPaint);
        if (hasBorder) {
            borderPaint.setColor(pureColorItem.getSolidColor());
            canvas.drawPath(path, borderPaint);
        }
    }
}
