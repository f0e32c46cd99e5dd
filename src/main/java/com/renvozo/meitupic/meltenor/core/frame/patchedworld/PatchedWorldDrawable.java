/*
 * Renders a whole PatchedWorld. The root patch is fitted to the target size according to the
 * world's extend mode, and each layered patch is then drawn with the same world bound and scale.
 * drawWorld serves both on-screen drawing and offscreen rendering to bitmaps at a given scale or
 * size. buildVideoPuzzleModel repeats the same fitting to describe the layout as PuzzleItems.
 * Iteration over the layered patches is synchronized on that list, so code that changes the list
 * while holding the same lock cannot interleave with a draw or export.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.image_process.VideoPuzzleModel.PuzzleItem;
import com.renvozo.library.uxkit.util.codingUtil.BitmapCanvas;

import java.util.ArrayList;
import java.util.List;

import ui.BitmapUtils;

public class PatchedWorldDrawable extends Drawable {
    protected PatchedWorld world;

    public PatchedWorldDrawable(@NonNull PatchedWorld world) {
        this.world = world;
    }

    /**
     * 绘制整个World
     */
    public void drawWorld(@NonNull Canvas canvas, boolean shouldDrawInVideo) {
        // 首先绘制背景
        if (!shouldDrawInVideo) {
            // When not rendering for video, the background hook runs first and patches represented
            // by views are skipped below. In this class the hook draws nothing.
            drawBackgroundLayer(canvas);
        }
        // 能直接定位的是比例和偏移量
        VisualPatch rootPatch = world.getRootPatch();

        Rect worldBound = new Rect();
        float worldToViewScale = 1f;
        // Modes 0 and 1 center the root patch in the canvas, and mode 3 fits it to the canvas
        // width. Any other mode leaves worldBound empty and the scale at 1.
        switch (world.getWorldExtendMode()) {
            // 居中适配到画布
            case 0:
            case 1: {
                worldToViewScale = rootPatch.centeredMatchInTargetWorld(canvas.getWidth(), canvas.getHeight(),
                        worldBound);
                break;
            }
            // 按宽度适配
            case 3: {
                worldToViewScale = PatchedWorld.calculateAndScaleRectToMatchWidthInRect(rootPatch.getIntrinsicWidth(),
                        canvas.getWidth(), world.getWorldBottomPatch(), worldBound);
                break;
            }
        }

        //world的基准层
        rootPatch.drawAsPatch(canvas, worldBound, worldToViewScale);
        int saveCount = canvas.save();
        //表示不会移出去
        if (!world.allowPatchMoveOutsideRootPatchBound()) {
            // The clip is applied after the root patch, so only the layered patches are confined
            // to the world bound. It is restored after the layered patches are drawn.
            canvas.clipRect(worldBound);
        }

        synchronized (world.getLayeredPatches()) {
            for (VisualPatch visualPatch : world.getLayeredPatches()) {
                if (null == visualPatch) {
                    continue;
                }

                if (!shouldDrawInVideo && visualPatch.representWithViewWhenVisualize()) {
                    continue;
                }

                // 绘制出Patch
                visualPatch.drawAsPatch(canvas, worldBound, worldToViewScale);
            }
        }
        canvas.restoreToCount(saveCount);
    }


    /**
     * 渲染指定的Scale缩放下的bitmap
     */
    public Bitmap renderScaled(float scale) {
        // The output size is the root patch's intrinsic size times scale, truncated. Example: 1080
        // x 1920 at 0.5 gives 540 x 960. A size that truncates to 0 makes createBitmap throw; the
        // exception is caught and null is returned.
        int bitmapWidth = (int) (world.getRootPatch().getIntrinsicWidth() * scale);
        int bitmapHeight = (int) (world.getRootPatch().getIntrinsicHeight() * scale);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (BitmapUtils.isValid(bitmap)) {
            Canvas canvas = new BitmapCanvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            // Passing true skips the background hook and includes patches that are represented by
            // views.
            drawWorld(canvas, true);
        }
        return bitmap;
    }

    /**
     * 渲染成指定宽高的bitmap
     */
    public Bitmap renderToBitmap(int targetWidth, int traggetHeight) {
        Bitmap bitmap = null;
        try {
            // Any target size is accepted, and the extend mode in drawWorld decides how the world
            // fits it. Allocation failure returns null.
            bitmap = Bitmap.createBitmap(targetWidth, traggetHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (BitmapUtils.isValid(bitmap)) {
            Canvas canvas = new BitmapCanvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            drawWorld(canvas, true);
        }
        return bitmap;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Drawable drawing uses the same full render as the bitmap exports.
        drawWorld(canvas, true);
    }

    /**
     * 根据该拼图创建放大倍数为scale的videoPuzzle
     */
    public VideoPuzzleModel buildVideoPuzzleModel(float scale) {
        // Sizes are computed as in renderScaled. The fit below mirrors drawWorld but uses these
        // dimensions instead of a canvas.
        int bitmapWidth = (int) (world.getRootPatch().getIntrinsicWidth() * scale);
        int bitmapHeight = (int) (world.getRootPatch().getIntrinsicHeight() * scale);
        VideoPuzzleModel model = new VideoPuzzleModel();
        model.setVideoWidth(bitmapWidth);
        model.setVideoHeight(bitmapHeight);
        model.setScale(scale);

        VisualPatch rootPatch = world.getRootPatch();
        Rect worldBound = new Rect();
        float worldToViewScale = 1f;
        switch (world.getWorldExtendMode()) {
            // 居中适配到目标大小
            case 0:
            case 1: {
                worldToViewScale = rootPatch.centeredMatchInTargetWorld(bitmapWidth, bitmapHeight, worldBound);
                break;
            }
            // 按宽度适配
            case 3: {
                worldToViewScale = PatchedWorld.calculateAndScaleRectToMatchWidthInRect(rootPatch.getIntrinsicWidth(),
                        bitmapWidth, world.getWorldBottomPatch(), worldBound);
                break;
            }
        }
        PuzzleItem bgItem = new PuzzleItem();
        // The root patch fills only the background item; the layered patches below get a null
        // background and fill content and foreground items.
        rootPatch.getPatchInfo(bgItem, null, null, worldBound, worldToViewScale);
        model.setBackgroundItem(bgItem);
        //配置元素
        synchronized (world.getLayeredPatches()) {
            PuzzleItem contextItem;
            PuzzleItem fgItem;
            List<VideoPuzzleModel.PuzzleItem> contentPuzzleItemList = new ArrayList<>();
            List<VideoPuzzleModel.PuzzleItem> foregroundPuzzleItemList = new ArrayList<>();
            for (VisualPatch visualPatch : world.getLayeredPatches()) {
                if (null == visualPatch) {
                    continue;
                }

                contextItem = new PuzzleItem();
                fgItem = new PuzzleItem();
                visualPatch.getPatchInfo(null, contextItem, fgItem, worldBound, worldToViewScale);
                // Items that received neither an image nor a path are dropped, so each patch adds
                // zero, one or two items.
                if (contextItem.image != null || contextItem.path != null) {
                    contentPuzzleItemList.add(contextItem);
                }
                if (fgItem.image != null || fgItem.path != null) {
                    foregroundPuzzleItemList.add(fgItem);
                }
            }
            model.setContentItems(contentPuzzleItemList);
            model.setForegroundItems(foregroundPuzzleItemList);
            return model;
        }
    }

    /**
     * 背景层绘制
     */
    public boolean drawBackgroundLayer(@NonNull Canvas canvas) {
        // Draws nothing and returns false here; drawWorld ignores the result.
        return false;
    }

    @Override
    public final int getIntrinsicHeight() {
        // Returns -1 when no world is set, which is Drawable's convention for having no intrinsic
        // size.
        return null != world ? world.getWorldHeight() : -1;
    }

    @Override
    public final int getIntrinsicWidth() {
        return null != world ? world.getWorldWidth() : -1;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filters are ignored and have no effect on world rendering.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }
}
