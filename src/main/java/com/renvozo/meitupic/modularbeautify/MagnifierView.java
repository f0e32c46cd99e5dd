/*
 * Draws a brush or eye-zoom cursor over a zoomable bitmap and paints touch strokes into an
 * off-screen mask sized to the image's fitted size. A MagnifierListener, installed as the touch
 * listener, gets the bitmap, the current baseMatrix and the on-screen image bounds from every
 * onDraw pass. A view point is mapped back through the inverse of anchorMatrix into mask pixels
 * for painting, or through the inverse of baseMatrix into bitmap pixels for eye zoom. Results go
 * to whichever of the two listeners is set. drawPenAt and clearMask rely on the mask canvas that
 * onSizeChanged creates once a bitmap has been set.
 */
package com.renvozo.meitupic.modularbeautify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.renvozo.view.MultiFaceBaseView;
import ui.BitmapUtils;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import screen.ScreenConfig;

public class MagnifierView extends MultiFaceBaseView {
    /**
     * Used as a radius in pixels by the eye-zoom cursor, but as a diameter in dp, multiplied by
     * density, by the painting cursor and the mask brush.
     */
    public int penSize = 15;
    /**
     * When true, every onDraw moves the cursor to the view centre and draws it there, whether or
     * not a touch is in progress.
     */
    public boolean centered = false;
    private boolean touching = false;
    private float cursorX;
    private float cursorY;
    /**
     * Source bitmap size, refreshed by both loadBitmap and setBitmap.
     */
    private int bitmapWidth4;
    private int bitmapHeight4;
    private RectF bitmapRect;
    private MagnifierListener magnifierListener;
    private QuDouListener quDouListener;
    /**
     * Holds the first non-null listener ever passed in, so that setOperateEnable(true) can restore
     * it after a disable has cleared it.
     */
    private QuDouListener savedQuDouListener;
    private ZoomEyesListener zoomEyesListener;
    private ZoomEyesListener savedZoomEyesListener;
    /**
     * Zoom factor since the first layout, which sets it to 1; every zoom step multiplies it, and
     * it divides the brush radius so that mask strokes shrink as the view zooms in.
     */
    private float scale3;
    private Paint strokePaint3;
    private Paint fillPaint;
    private float offsetX;
    private float offsetY;
    private int maskWidth;
    private int maskHeight;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private boolean hidden = false;

    private Paint bitmapPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private Bitmap sourceBitmap;

    /**
     * Bitmap pixels per view pixel when the image fits the view, taken from computeFitScale.
     */
    private float bitmapScale4;
    private int viewWidth4;
    private int viewHeight4;

    /**
     * Set after the first onSizeChanged that has a bitmap, so the fit scale and mask are computed
     * only once.
     */
    private boolean initialized;

    /**
     * Reused on every draw to hold the bitmap bounds mapped into view coordinates.
     */
    private RectF mappedRect = new RectF();

    public void setScaleCallback(ActionListener scaleCallback) {
        this.scaleCallback = scaleCallback;
    }

    private ActionListener scaleCallback;
    private boolean canShow = true;

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (this.isInEditMode()) {
            return;
        }

        initialized = false;

        magnifierListener = new MagnifierListener(context, this);

        this.setOnTouchListener(magnifierListener);
        this.setFocusable(true);
    }

    /**
     * Erases every mask pixel to transparent with the CLEAR transfer mode; neither listener is
     * notified.
     */
    public void clearMask() {
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawPaint(clearPaint);
    }

    public void setCursorPosition(float x, float y) {
        cursorX = x;
        cursorY = y;
        Logger2.debug("test", "getCurrentPoint x = " + x + "y = " + y);
        invalidate();
    }

    /**
     * Maps the view point into mask space via the inverse of anchorMatrix and stamps a red filled
     * circle there. Points that fall outside the mask, at a fraction below 0 or above 1 on either
     * axis, are dropped. The radius is divided by scale3: penSize 15, density 2 and scale3 2 give
     * 15*2/2/2 = 7.5 mask pixels. If a quDouListener is set, it receives the updated mask after
     * each stamp.
     */
    public void drawPenAt(float x, float y) {
        final float[] pointsBitmap = new float[]{x, y};
        final Matrix inverseAnchorMatrix = new Matrix();
        anchorMatrix.invert(inverseAnchorMatrix);
        inverseAnchorMatrix.mapPoints(pointsBitmap);
        final float scaleX = pointsBitmap[0] / maskWidth;
        final float scaleY = pointsBitmap[1] / maskHeight;
        if (scaleX < 0 || scaleY < 0 || scaleX > 1 || scaleY > 1) {
            return;
        }
        final Paint paint = new Paint();
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.FILL);
        Logger2.debug("test", " penSize/mScale = " + (penSize / scale3) + "penSize = " + penSize + "mScale = " + scale3);
        maskCanvas.drawCircle(pointsBitmap[0], pointsBitmap[1], penSize * ScreenConfig.density / scale3 / 2, paint);
        if (quDouListener != null) {
            quDouListener.onMaskUpdated(maskBitmap);
            Logger2.debug("maskBitmap", maskBitmap.getWidth() + "," + maskBitmap.getHeight());
        }
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    /**
     * Maps the point through the inverse of baseMatrix into bitmap pixels. It then reports x and y
     * as fractions of the bitmap size, the cursor radius as a fraction of the fitted width times
     * scale3, and a fixed 60. A 1000 px wide bitmap at bitmapScale4 2 and scale3 1 is 500 wide, so
     * penSize 15 gives 0.03.
     */
    public void notifyZoomEyes(float x, float y) {
        final float[] pointsBitmap = new float[]{x, y};
        final Matrix inverseBaseMatrix = new Matrix();
        baseMatrix.invert(inverseBaseMatrix);
        inverseBaseMatrix.mapPoints(pointsBitmap);
        if (zoomEyesListener != null) {
            final float scaleX = pointsBitmap[0] / bitmapWidth4;
            final float scaleY = pointsBitmap[1] / bitmapHeight4;
            Logger2.debug("test", "mBitmapWidth = " + bitmapWidth4 + "mScale = " + scale3 + "bmpScale = " + bitmapScale4);
            Logger2.debug("test", "penSize = " + penSize + "(mBitmapWidth/bmpScale*mScale) = " + (bitmapWidth4 / bitmapScale4 * scale3));
            zoomEyesListener.onZoomEyes(new float[]{scaleX, scaleY, penSize / (bitmapWidth4 / bitmapScale4 * scale3), 60f});
        }
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Scales both matrices by ds about the focus point and multiplies scale3 to match. If the x
     * scale then falls below half of getFitScale, the same step is undone with 1/ds, so zooming
     * out stops at that floor. At 0.6 of fit, a step of 0.8 gives 0.48 and is reverted. The scale
     * callback fires either way.
     */
    public void zoomAt(float currentX, float currentY, float ds, float dz) {
        float ds1 = ds * 1.0f;
        scale3 *= ds;
        baseMatrix.postScale(ds1, ds1, currentX, currentY);
        anchorMatrix.postScale(ds1, ds1, currentX, currentY);

        float[] values = new float[9];
        baseMatrix.getValues(values);
        double curScale = values[Matrix.MSCALE_X] / this.getFitScale();
        // Undo the zoom when it would shrink below half of the fit scale
        if (curScale < 0.5) {
            scale3 *= 1.0f / ds1;
            baseMatrix.postScale(1.0f / ds1, 1.0f / ds1, currentX, currentY);
            anchorMatrix.postScale(1.0f / ds1, 1.0f / ds1, currentX, currentY);
        }
        if (scaleCallback != null) {
            scaleCallback.onActionTriggered();
        }

    }

    /**
     * Ignores invalid bitmaps. Otherwise it records the size, hands the bitmap to the touch
     * listener and passes it, with show, to the base class.
     */
    public void loadBitmap(Bitmap sourceBitmap, boolean show) {
        if (BitmapUtil.isValid(sourceBitmap)) {
            this.sourceBitmap = sourceBitmap;
            magnifierListener.setBitmap(sourceBitmap);
            this.bitmapWidth4 = this.sourceBitmap.getWidth();
            this.bitmapHeight4 = this.sourceBitmap.getHeight();

            setBitmapAndInvalidate(this.sourceBitmap, show);
        }
    }

    /**
     * Translates both matrices by the same amount so the mask mapping stays aligned with the
     * displayed image.
     */
    public void panBy(float dx, float dy) {
        baseMatrix.postTranslate(dx, dy);
        anchorMatrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public float getScale() {
        return this.scale3;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);
        if (this.isInEditMode()) {
            return;
        }

        if (!BitmapUtils.isUsable(this.sourceBitmap)) {
            return;
        }

        if (bitmapRect == null) {
            return;
        }

        // The listener is updated before the hidden check, so its matrix and bounds stay current
        // even while nothing is drawn.
        this.magnifierListener.setMatrix(baseMatrix);

        mappedRect.setEmpty();
        baseMatrix.mapRect(mappedRect, bitmapRect);
        this.magnifierListener.setBorderRect(mappedRect);

        if (hidden) {
            return;
        }

        // The paints are built once, and their colours come from whichever listener is set at the
        // first draw; a later change of mode keeps those colours.
        if (strokePaint3 == null) {
            strokePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint3.setStyle(Paint.Style.STROKE);
            if (quDouListener != null) {
                strokePaint3.setColor(0xFF00A2FF);
            } else if (zoomEyesListener != null) {
                strokePaint3.setColor(0xFFA9A9A9);
            }
            strokePaint3.setAntiAlias(true);
            strokePaint3.setStrokeWidth(2 * ScreenConfig.density);
        }

        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);

            if (quDouListener != null) {
                fillPaint.setColor(0x4CFFFFFF);
            } else if (zoomEyesListener != null) {
                fillPaint.setColor(0x4C080808);
            }
            fillPaint.setAntiAlias(true);

        }
        // In eye-zoom mode the cursor is a translucent disc with an outline and a crosshair. Its
        // arms are penSize / 3 in integer division, so 16 gives 5. In painting mode it is only an
        // outline of radius penSize*density/2.
        if (touching && canShow) {
            if (zoomEyesListener != null) {
                canvas.drawCircle(cursorX, cursorY, penSize, fillPaint);
                canvas.drawCircle(cursorX, cursorY, penSize, strokePaint3);
                canvas.drawLine(cursorX - penSize / 3, cursorY, cursorX + penSize / 3, cursorY, strokePaint3);
                canvas.drawLine(cursorX, cursorY - penSize / 3, cursorX, cursorY + penSize / 3, strokePaint3);
            } else if (quDouListener != null) {
                canvas.drawCircle(cursorX, cursorY, penSize * ScreenConfig.density / 2, strokePaint3);
            }
        }

        // Overwrites the stored cursor position with the view centre on each draw.
        if (centered) {
            cursorX = getWidth() / 2;
            cursorY = getHeight() / 2;
            if (zoomEyesListener != null) {
                canvas.drawCircle(cursorX, cursorY, penSize, fillPaint);
                canvas.drawCircle(cursorX, cursorY, penSize, strokePaint3);
                canvas.drawLine(cursorX - penSize / 3, cursorY, cursorX + penSize / 3, cursorY, strokePaint3);
                canvas.drawLine(cursorX, cursorY - penSize / 3, cursorX, cursorY + penSize / 3, strokePaint3);
            } else if (quDouListener != null) {
                canvas.drawCircle(cursorX, cursorY, penSize * ScreenConfig.density / 2, strokePaint3);
            }
        }
    }

    /**
     * Does the one-time layout only once a bitmap exists. It computes the fit scale, then sizes
     * the mask as the bitmap divided by it: a 2000x1000 bitmap in a 1000x1000 view gives a fit
     * scale of 2 and a 1000x500 mask. If ARGB_8888 allocation runs out of memory, the mask falls
     * back to RGB_565.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.isInEditMode()) {
            return;
        }
        if (this.initialized) {
            return;
        }
        if (this.sourceBitmap == null) {
            return;
        }
        this.viewWidth4 = w;
        this.viewHeight4 = h;
        this.bitmapScale4 = this.computeFitScale(w, h, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());
        maskWidth = (int) (bitmapWidth4 / bitmapScale4);
        maskHeight = (int) (bitmapHeight4 / bitmapScale4);
        int left = (viewWidth4 - maskWidth) / 2;
        int top = (viewHeight4 - maskHeight) / 2;
        bitmapRect = new RectF(0, 0, bitmapWidth4, bitmapHeight4);

        if (maskWidth > 0 && maskHeight > 0) {
            try {
                maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                maskCanvas = new Canvas(maskBitmap);
            } catch (OutOfMemoryError outOfMemoryError) {
                Logger2.error("内存空间不足。。。。");
                maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.RGB_565);
                maskCanvas = new Canvas(maskBitmap);
            }
        }

        this.scale3 = 1.0f;
        this.initialized = true;
    }

    /**
     * Like loadBitmap, but only null is rejected, and the bitmap is neither passed to the base
     * class nor redrawn.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            sourceBitmap = bitmap;
            magnifierListener.setBitmap(sourceBitmap);
            bitmapWidth4 = sourceBitmap.getWidth();
            bitmapHeight4 = sourceBitmap.getHeight();
        }
    }

    /**
     * Returns bitmap pixels per view pixel for a fit inside the view. It uses the width ratio when
     * the bitmap is relatively wider than the view, and the height ratio otherwise. For 2000x1000
     * in 1000x1000, 1 < 2, so the result is 2000/1000 = 2.
     */
    private float computeFitScale(int scaleWidth, int scaleHeight, int bitmapWidth, int bitmapHeight) {
        float viewRatio = (float) scaleWidth / (float) scaleHeight;
        float ratio = (float) bitmapWidth / bitmapHeight;
        if (viewRatio < ratio) {
            return bitmapWidth / (float) scaleWidth;
        }

        return bitmapHeight / (float) scaleHeight;
    }

    public void setCanShow(boolean show) {
        canShow = show;
    }

    public void setLongPressCallback(MagnifierListener.MagnifierCallback callback) {
        magnifierListener.setCallback(callback);
    }

    /**
     * Rebuilds anchorMatrix from only the scale and translation of the given matrix, with the
     * scale divided by getFitScale; skew and perspective terms are dropped. Null leaves
     * anchorMatrix unchanged.
     */
    public void setMaskMatrix(Matrix mTransform) {
        if (mTransform != null) {
            float[] values = new float[9];
            mTransform.getValues(values);
            values[Matrix.MSCALE_X] /= this.getFitScale();
            values[Matrix.MSCALE_Y] /= this.getFitScale();
            anchorMatrix.reset();
            anchorMatrix.postScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
            anchorMatrix.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }
    }

    public void setOnQuDouListener(QuDouListener onQuDouListener) {
        this.quDouListener = onQuDouListener;
        if (savedQuDouListener == null) {
            savedQuDouListener = onQuDouListener;
        }
    }

    public void setOnZoomEyesListener(ZoomEyesListener onZoomEyesListener) {
        this.zoomEyesListener = onZoomEyesListener;
        if (savedZoomEyesListener == null) {
            savedZoomEyesListener = onZoomEyesListener;
        }
    }

    /**
     * Disabling clears both listeners, so getMode returns -1; enabling restores the saved first
     * non-null listeners.
     */
    public void setOperateEnable(boolean enable) {
        setOnQuDouListener(enable ? savedQuDouListener : null);
        setOnZoomEyesListener(enable ? savedZoomEyesListener : null);
        magnifierListener.setCanShow(enable);
    }

    /**
     * Keeps scale3 in step with scaling reported from elsewhere, without touching the matrices.
     */
    @Override
    public void onScaleUpdated(float ds) {
        scale3 *= ds;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        invalidate();
    }

    /**
     * Returns 1 when the mask listener is set, 2 for eye zoom and -1 for neither; the mask
     * listener wins when both are set.
     */
    public int getMode() {
        if (quDouListener != null) {
            return 1;
        } else if (zoomEyesListener != null) {
            return 2;
        }
        return -1;
    }

    /**
     * Receives the live mask bitmap itself after each brush stamp.
     */
    public interface QuDouListener {
        void onMaskUpdated(Bitmap maskBitmap);
    }

    /**
     * Receives {x fraction, y fraction, radius fraction, 60} from notifyZoomEyes.
     */
    public interface ZoomEyesListener {
        void onZoomEyes(float[] zoomParam);
    }
}
