/*
 * Clips what this layout draws to a rounded rectangle when the needCutAnyWay attribute is true.
 * After the children draw, dispatchDraw lays a white rounded-rectangle mask over them with a
 * DST_IN paint, so only child pixels under the mask remain. The constructor reads the XML before
 * initPaint, because initPaint checks the switch.
 */
package com.renvozo.mtbs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;

import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.framework.R;

/**
 * 通过自定义的XXCutLayout裁剪形状
 * 可以裁剪图片Icon和背景颜色块
 **/
public class MtbXXCutLayout extends MtbBaseLayout {
    private Paint paint = null;
    //用于图形取交集部分
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    /**
     * Corner radius in pixels; getDimension converts the XML dimension, but the fallback 6F is
     * used as a raw pixel value.
     */
    private float cutRadius;
    private boolean cutAnyWay = false;

    public MtbXXCutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MtbXXCutLayout);
        cutRadius = typedArray.getDimension(R.styleable.MtbXXCutLayout_mtxxCutRadius,6F);
        cutAnyWay = typedArray.getBoolean(R.styleable.MtbXXCutLayout_needCutAnyWay,false);
        typedArray.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(xfermode);
        if (isCutAnyWay()){
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    private boolean isCutAnyWay() {
        return cutAnyWay;
    }

    /**
     * Builds a new mask at the view's current size on every call; DST_IN uses only its alpha,
     * opaque inside the rectangle and transparent outside.
     */
    private Bitmap getCircleBitmap(){
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        final RectF rectF = new RectF(0, 0,getWidth(), getHeight());
        canvas.drawRoundRect(rectF, cutRadius, cutRadius, paint);
        return output;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children must be drawn first, because the mask only keeps pixels already on the canvas.
        super.dispatchDraw(canvas);
        if (isCutAnyWay()){
            canvas.drawBitmap(getCircleBitmap(),0,0,paint);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
