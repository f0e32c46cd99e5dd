/*
 * Draws the editing overlays of a PatchedWorld rather than the patch content: side indicators or
 * an outline for the selected patch, and the invaded-area border of any patch. It first places the
 * world on the canvas from the root patch and the world's extend mode, which yields a target rect
 * and a scale. It then maps every layered patch into that rect and draws its overlays in list
 * order, so later patches paint over earlier ones. The side-indicator renderer can be replaced per
 * patch or through the public field.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 绘制世界的解藕版本
 *
 */

public class PatchedWorldDrawable2 extends Drawable {

    private static final String TAG = PatchedWorldDrawable2.class.getSimpleName();

    protected PatchedWorld world; // 原型

    /**
     * 侧指示栏默认样式，可指向其他样式以替换
     */
    public PatchedWorldRenderer alterableSidesIndicator;

    public PatchedWorldDrawable2(@NonNull PatchedWorld world) {
        this.world = world;
        alterableSidesIndicator = new BorderIndicatorDrawable();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        VisualPatch patchReference = world.getRootPatch(); // pick PIC as reference
        // For extend modes other than 0, 1 and 3, the scale stays 1 and the target rect stays
        // empty at 0,0,0,0.
        float alignScale = 1f;

        Rect bound_patched_world = new Rect();
        // extend modes 0 and 1 center the reference patch, mode 3 matches its width
        switch (world.getWorldExtendMode()) {
            case 0:
            case 1:
                alignScale = patchReference.centeredMatchInTargetWorld(canvas.getWidth(), canvas.getHeight(),
                        bound_patched_world);
                break;
            case 3:
                alignScale = PatchedWorld.calculateAndScaleRectToMatchWidthInRect(
                        patchReference.getIntrinsicWidth(), canvas.getWidth(),
                        world.getWorldBottomPatch(), bound_patched_world);
                break;
            default:
                break;
        }

        Rect partBound;
        // Iterates under the list's own monitor, so code that locks the same list cannot change it
        // mid-draw.
        synchronized (world.getLayeredPatches()) {
            for (VisualPatch part : world.getLayeredPatches()) {
                if (part == null) {
                    continue;
                }
                partBound = part.resolveBoundInOtherWorld(bound_patched_world, alignScale);
                // 选中时绘制操作框
                if (part.isSelected() && !part.isDragging()) {
                    // Only a selected patch that is not being dragged gets an overlay. It gets
                    // side bars when its boundary is alterable, and otherwise an outline only if
                    // the patch asks for one.
                    if (part.isBoundaryAlterable()) {
                        PatchedWorldRenderer sidesIndicator = null;
                        // A patch's own renderer takes precedence over the shared one; if both are
                        // null, no indicator is drawn.
                        if (part.getAlterableSidesIndicatorDrawable() != null) {
                            sidesIndicator = part.getAlterableSidesIndicatorDrawable();
                        } else {
                            sidesIndicator = alterableSidesIndicator;
                        }
                        if (sidesIndicator != null) {
                            // neighborDistribution: left, top, right, bottom
                            sidesIndicator.draw2(canvas, partBound, part.neighborDistribution[0],
                                    part.neighborDistribution[1],
                                    part.neighborDistribution[2],
                                    part.neighborDistribution[3]);
                        }
                    } else {
                        BorderDrawable debugHelperDrawer = part.getPatchOutlineDrawable();
                        if (debugHelperDrawer != null && part.willDrawOutlineWhenSelected()) {
                            debugHelperDrawer.drawBorder(canvas, partBound);
                        }
                    }
                }

                // Drawn regardless of selection, whenever the patch has a visible invaded-area
                // drawable.
                BorderDrawable invadeWindow = part.getPatchInvadedDrawable();
                if (invadeWindow != null && invadeWindow.isVisible()) {
                    invadeWindow.drawBorder(canvas, partBound);
                }
            }
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
