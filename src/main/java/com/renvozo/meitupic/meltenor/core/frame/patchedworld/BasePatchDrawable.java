/*
 * Base Drawable for one visual patch; subclasses supply draw, computeDrawRect and fillPuzzleItems.
 * renderBitmap draws the patch at its intrinsic size, either into a reused cached bitmap or into a
 * freshly allocated one, and drawBitmapInRect scales that bitmap into a rect mapped from world
 * bounds. For puzzle export, fillPatchInfo first lets the subclass fill PuzzleItems in patch-local
 * pixels, then shifts and scales their rects into output space. The scratch rects are fields
 * shared by all of these calls, so a returned scratch rect is overwritten by the next call that
 * writes it.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.bitmap.BitmapUtil;
import com.renvozo.image_process.VideoPuzzleModel.PuzzleItem;
import com.renvozo.library.uxkit.util.codingUtil.BitmapCanvas;
import com.renvozo.pug.core.PugLog;

import ui.BitmapUtils;

public abstract class BasePatchDrawable<T extends VisualPatch> extends Drawable {
    /**
     * 缩放后的矩形
     */
    protected Rect scaledRect = new Rect();
    /**
     * 当前的矩形
     */
    protected Rect boundsRect = new Rect();
    /**
     * 目标矩形
     */
    protected Rect targetRect = new Rect();
    /**
     * 原图矩形
     */
    protected Rect sourceRect = new Rect();
    /**
     * 输出矩形
     */
    protected Rect outputRect = new Rect();
    /**
     * 画笔
     */
    protected Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * 填充画笔
     */
    protected Paint fillPaint = new Paint();
    /**
     * 所持有的patch
     */
    protected final T patch;
    /**
     * 缓存的bitmap
     */
    private Bitmap cachedBitmap = null;
    /**
     * 重新绘制的bitmap
     */
    private Bitmap drawnBitmap = null;

    public BasePatchDrawable(@NonNull T patch) {
        this.patch = patch;
        // Dynamic weather icons are tinted. SRC_ATOP paints the icon color only where the bitmap
        // already has pixels, which keeps the icon's shape and alpha. setColorFilter only sets
        // bitmapPaint, so the tint applies to bitmaps drawn through that paint.
        if (patch instanceof ImagePatch && ((ImagePatch) patch).getImageType() == ImagePatch.ImageType.DYNAMIC_WEATHER_ICON) {
            // 填充动态天气的纯色画笔。
            ImagePatch imagePatch = (ImagePatch) patch;
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(imagePatch.getWeatherIconColor(), PorterDuff.Mode.SRC_ATOP);
            setColorFilter(colorFilter);
        }
    }

    /***
     * 准备bitmap
     */
    private void prepareBitmap(PuzzleItem bgItem, PuzzleItem contentItem, PuzzleItem fgItem) {
        // 构建BitmapCanvas
        try {
            //按照Patch的大小进行构建
            drawnBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError err) {
            // If ARGB_8888 runs out of memory, ARGB_4444 is tried, which uses 2 bytes per pixel
            // instead of 4. Any other failure is only logged, and drawnBitmap keeps its previous
            // value.
            try {
                drawnBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
            } catch (Throwable t2) {
                PugLog.recordThrowable("PatchDrawable", t2);
            }
        } catch (Throwable t) {
            PugLog.recordThrowable("PatchDrawable", t);
        }

        // The canvas matches the patch's intrinsic size, so subclass fillPuzzleItems computes
        // rects in patch-local pixels; fillPatchInfo maps them to output space afterwards.
        if (BitmapUtil.isValid(drawnBitmap)) {
            Canvas canvas = new BitmapCanvas(drawnBitmap);
            // The draw filter turns on bitmap filtering and anti-aliasing for every paint used on
            // this canvas, even paints created without those flags.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            this.fillPuzzleItems(canvas, bgItem, contentItem, fgItem);
        }
    }

    /**
     * 在指定的bounds中绘制Bitmap
     *
     * @param canvas           画布
     * @param worldBounds      world中的Bound
     * @param worldToViewScale world -> View的比例
     */
    public void drawBitmapInRect(@NonNull Canvas canvas, Rect worldBounds, float worldToViewScale) {
        // A bitmap-backed BitmapCanvas gets a fresh render in drawnBitmap, while any other canvas
        // reuses cachedBitmap, which is cleared and redrawn on each call. Nothing is drawn when
        // rendering produced no valid bitmap.
        Bitmap bitmap = renderBitmap(canvas instanceof BitmapCanvas && ((BitmapCanvas) canvas).isBitmapBacked());
        if (BitmapUtils.isValid(bitmap)) {
            //计算出相对于PW的Bound
            patch.mapBoundInOtherWorld(worldBounds, worldToViewScale, targetRect);
            //绘制到BackgroundDrawable作用的Canvas中
            canvas.drawBitmap(bitmap, null, targetRect, bitmapPaint);
        }
    }

    /**
     * 使用缓存的bitmap绘制
     */
    public Bitmap getBitmap() {
        // Returns the shared cachedBitmap. A later cached render redraws it, or recycles and
        // replaces it if the patch size changed, so a held reference can be overwritten or
        // recycled.
        return renderBitmap(false);
    }

    /**
     * 渲染Bitmap
     */
    public Bitmap renderBitmap(boolean newRender) {
        // A new render allocates a new bitmap on every call and draws the patch into it; the
        // cached path below keeps one bitmap per drawable.
        if (newRender) {
            try {
                //按照Patch的大小进行构建
                drawnBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError err) {
                try {
                    drawnBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
                } catch (Throwable t2) {
                    PugLog.recordThrowable("PatchDrawable", t2);
                }
            } catch (Throwable t) {
                PugLog.recordThrowable("PatchDrawable", t);
            }

            if (BitmapUtil.isValid(drawnBitmap)) {
                Canvas canvas = new BitmapCanvas(drawnBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                draw(canvas);
            }
            return drawnBitmap;
        } else {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                // The cache is cleared first because draw() paints over existing pixels, and the
                // last render's content would otherwise show through transparent areas.
                cachedBitmap.eraseColor(Color.TRANSPARENT);
            }
            // The cache is reallocated only when the patch's intrinsic size differs from it.
            // Example: a 300x200 cache with a patch now 400x200 is recycled and replaced by a
            // 400x200 bitmap; an unchanged size reuses the cleared bitmap.
            if (cachedBitmap == null || cachedBitmap.getWidth() != patch.getIntrinsicWidth()
                    || cachedBitmap.getHeight() != patch.getIntrinsicHeight()) {
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                }
                BitmapUtils.recycle(cachedBitmap);
                try {
                    //按照Patch的大小进行构建
                    cachedBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError err) {
                    try {
                        cachedBitmap = Bitmap.createBitmap(patch.getIntrinsicWidth(), patch.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
                    } catch (Throwable t2) {
                        PugLog.recordThrowable("PatchDrawable", t2);
                    }
                } catch (Throwable t) {
                    PugLog.recordThrowable("PatchDrawable", t);
                }
            }
            if (BitmapUtil.isValid(cachedBitmap)) {
                Canvas canvas = new BitmapCanvas(cachedBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                draw(canvas);
            }
            // Null when no cache existed and both allocations failed.
            return cachedBitmap;
        }
    }

    public RectF getBoundsF() {
        return new RectF(boundsRect);
    }

    /**
     * 填充Drawable
     */
    @Override
    public abstract void draw(@NonNull Canvas canvas);

    /**
     * 填充拼图信息
     */
    public void fillPatchInfo(PuzzleItem bgItem, PuzzleItem contentItem, PuzzleItem fgItem,
                              Rect worldBounds, float worldToViewScale) {
        // 构建BitmapCanvas
        prepareBitmap(bgItem, contentItem, fgItem);
        //计算出相对于PW的Bound
        patch.mapBoundInOtherWorld(worldBounds, worldToViewScale, targetRect);
        //全部放到bgItem里面
        if (bgItem != null) {
            //获取当前的crop矩形，并按照scale进行缩放
            bgItem.cropRect = new Rect(targetRect);
            // A subclass may leave resRect unset; it is then treated as an empty rect at the patch
            // origin.
            if (bgItem.resRect == null) {
                bgItem.resRect = new Rect();
            }

            // resRect is in patch-local pixels, so it is scaled by worldToViewScale and offset by
            // the mapped rect's corner. Example: cropRect at (100, 50), resRect (0, 0, 200, 100)
            // and scale 0.5 give (100, 50, 200, 100). prepareBitmap runs first so that the
            // subclass has filled resRect before this step.
            bgItem.resRect.set((int) (bgItem.cropRect.left + bgItem.resRect.left * worldToViewScale),
                    (int) (bgItem.cropRect.top + bgItem.resRect.top * worldToViewScale),
                    (int) (bgItem.cropRect.left + bgItem.resRect.right * worldToViewScale),
                    (int) (bgItem.cropRect.top + bgItem.resRect.bottom * worldToViewScale));


        } else {
            // With no background item, a TextPatchDrawer patch is exported as a foreground image
            // of its drawn bitmap covering the mapped rect. fgItem must be non-null in this
            // branch.
            if (this instanceof TextPatchDrawer) {
                //这种情况是没有背景且是文字
                fgItem.type = 2;
                fgItem.image = drawnBitmap;
                fgItem.cropRect = new Rect(targetRect);
                fgItem.resRect = new Rect(targetRect);
            } else {
                //设置contentItem
                if (contentItem != null) {
                    // For other patches, the content and foreground items take the mapped rect as
                    // their crop, and their own resRect is mapped the same way as in the
                    // background case.
                    contentItem.cropRect = new Rect(targetRect);
                    //获取当前的crop矩形，并按照scale进行缩放
                    if (contentItem.resRect != null) {
                        contentItem.resRect.set((int) (contentItem.cropRect.left + contentItem.resRect.left * worldToViewScale),
                                (int) (contentItem.cropRect.top + contentItem.resRect.top * worldToViewScale),
                                (int) (contentItem.cropRect.left + contentItem.resRect.right * worldToViewScale),
                                (int) (contentItem.cropRect.top + contentItem.resRect.bottom * worldToViewScale));
                    }
                    //图片的情况需要修改平移
                    contentItem.translateX = contentItem.translateX * worldToViewScale;
                    contentItem.translateY = contentItem.translateY * worldToViewScale;
                }

                if (fgItem != null) {
                    fgItem.cropRect = new Rect(targetRect);
                    if (fgItem.resRect != null) {
                        fgItem.resRect.set((int) (fgItem.cropRect.left + fgItem.resRect.left * worldToViewScale),
                                (int) (fgItem.cropRect.top + fgItem.resRect.top * worldToViewScale),
                                (int) (fgItem.cropRect.left + fgItem.resRect.right * worldToViewScale),
                                (int) (fgItem.cropRect.top + fgItem.resRect.bottom * worldToViewScale));
                    }
                }
            }
        }

    }

    /**
     * Empty by default; subclasses can override it.
     */
    public void onAfterDraw(Canvas canvas) {
        //do nothing
    }

    /**
     * Subclasses return where the patch content lands inside a width x height canvas.
     */
    public abstract Rect computeDrawRect(int width, int height);

    /**
     * 设置透明度
     */
    @Override
    public void setAlpha(int alpha) {
        //do nothing
    }

    /**
     * 设置颜色过滤
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only bitmapPaint is filtered; fillPaint and drawables drawn directly keep their colors.
        bitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Matrix
     */
    public Matrix getDrawMatrix(Canvas canvas) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * 获取不透明度
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Intrinsic size comes from the patch, and the same size is used for every render bitmap.
        return patch.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return patch.getIntrinsicWidth();
    }

    /**
     * 填充PuzzleItems
     */
    public abstract void fillPuzzleItems(@NonNull Canvas canvas, PuzzleItem bgItem, PuzzleItem contentItem, PuzzleItem fgItem);

    /**
     * 释放bitmap
     */
    public void releaseBitmaps() {
        // Both bitmaps are recycled and cleared, so the next renderBitmap call allocates new ones
        // instead of reusing recycled memory.
        BitmapUtils.recycle(cachedBitmap);
        BitmapUtils.recycle(drawnBitmap);
        cachedBitmap = null;
        drawnBitmap = null;
    }
}
