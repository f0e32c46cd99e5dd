/*
 * Clips a frame layout's children to a circle or a rounded rectangle. The constructor reads the
 * shape and radius from XML attributes and prepares a DST_IN paint on a software layer. Each
 * dispatchDraw first draws the children, then draws a white mask bitmap over them with that paint,
 * so only the pixels under the mask stay visible.
 */
package com.renvozo.library.uxkit.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvozo.framework.R;

public class CutFrameLayout extends FrameLayout {
    private static final String TAG = CutFrameLayout.class.getSimpleName();

    private Paint paint = null;
    private Xfermode xfermode;
    private boolean isRound;
    private Matrix matrix;
    /**
     * Corner radius in pixels, used only when isRound is false; 0 gives square corners.
     */
    private float radius;


    public CutFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        matrix = new Matrix();
        initPaint();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CutFrameLayout);
        // The circle shape is the default when the attribute is absent.
        isRound = typedArray.getBoolean(R.styleable.CutFrameLayout_frameIsRound, true);
        radius = typedArray.getDimension(R.styleable.CutFrameLayout_frameRadius, 0);
        typedArray.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(xfermode);
        // A software layer keeps the DST_IN blend inside this view's own pixels instead of the
        // content already drawn behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        matrix.reset();
    }

    /**
     * 获取圆形
     */
    private Bitmap getCircleBitmap() {
        // The width sets both sides of the mask, so a 200 by 300 view gets a 200 by 200 bitmap
        // with a circle centred at (100, 100) and radius 100.
        int width = getWidth();
        int halfWidth = width / 2;
        // 绘制时的Bitmap
        Bitmap bm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        // 绘制时的画布
        Canvas canvas = new Canvas(bm);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // 绘制时的画笔
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.WHITE);
        // Mode.DST_IN 直接原有图像与新图像重叠部分的原有图像显示处理
        canvas.drawCircle(halfWidth, halfWidth, halfWidth, p);
        return bm;
    }

    /**
     * 获取圆角矩形
     */
    private Bitmap getRadiusBitmap() {
        // 绘制时的Bitmap
        Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        // 绘制时的画布
        Canvas canvas = new Canvas(bm);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // 绘制时的画笔
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(Color.WHITE);
        // The rounded rectangle spans the whole view, e.g. 300 by 200 with radius 24 keeps
        // everything but the four corner arcs.
        RectF rf = new RectF(0, 0, getWidth(), getHeight());
        // Mode.DST_IN 直接原有图像与新图像重叠部分的原有图像显示处理
        canvas.drawRoundRect(rf, radius, radius, p);
        return bm;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children must be drawn before the mask, because DST_IN keeps the existing pixels only
        // where the mask is opaque.
        super.dispatchDraw(canvas);
        if (isRound) {
            canvas.drawBitmap(getCircleBitmap(), 0, 0, paint);
        } else {
            canvas.drawBitmap(getRadiusBitmap(), 0, 0, paint);
        }
    }
}
