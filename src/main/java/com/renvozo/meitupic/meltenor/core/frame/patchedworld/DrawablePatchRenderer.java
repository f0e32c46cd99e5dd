/*
 * Draws a drawable icon centred on one corner of an image patch's draw rect, keeping the icon at
 * its intrinsic pixel size on screen whatever the patch's zoom. draw uses the patch's intrinsic
 * matrix for a bitmap-backed BitmapCanvas and the on-screen matrix for any other canvas. It sets
 * that matrix on the canvas, and computeIconRect sizes the icon in that matrix's space around the
 * corner of the parent's computed draw rect.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.BitmapCanvas;
import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;

public class DrawablePatchRenderer extends ImagePatchRenderer {
    @SuppressWarnings("unused")
    private static final String TAG = DrawablePatchRenderer.class.getSimpleName();

    private Drawable icon;
    // 1: 左上, 2: 右上, 3: 左下, 4: 右下
    private int corner = 4;
    private Rect iconBounds = new Rect();

    public DrawablePatchRenderer(@NonNull ImagePatch p, @NonNull Drawable icon, @IntRange(from = 1, to = 4) int corner) {
        super(p);
        this.icon = icon;
        this.corner = corner;
    }

    @Override
    public void drawBitmapInRect(@NonNull Canvas canvas, Rect targets, float scaleFactor) {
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

    @Override
    public void draw(@NonNull Canvas canvas) {
        Matrix matrix;
        if (canvas instanceof BitmapCanvas) {
            boolean needIntrinsic = ((BitmapCanvas) canvas).isBitmapBacked();
            if (!needIntrinsic) {
                matrix = patch.getContentMatrixOnScreen();
            } else {
                matrix = patch.getIntrinsicContentMatrix();
            }
        } else {
            matrix = patch.getContentMatrixOnScreen();
        }
        // save/restore brackets setMatrix so the canvas's previous matrix comes back. With a null
        // matrix nothing is drawn, but the pair stays balanced.
        canvas.save();
        if (matrix != null) {
            canvas.setMatrix(matrix);
            icon.setBounds(computeIconRect(canvas.getWidth(), canvas.getHeight(), matrix));
            icon.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public Rect computeDrawRect(int canvasWidth, int canvasHeight) {
        // Uses the on-screen matrix whatever canvas is drawn to later, so on a bitmap-backed
        // canvas the result can differ from the bounds draw() sets.
        return computeIconRect(canvasWidth, canvasHeight, patch.getContentMatrixOnScreen());
    }

    /**
     * The icon keeps its intrinsic size on screen by undoing the scale of applied, the matrix the
     * canvas is drawn with.
     */
    private Rect computeIconRect(int canvasWidth, int canvasHeight, @Nullable Matrix applied) {
        // The parent returns an empty rect when the image is missing or recycled, or when the
        // scale type has no branch there; in that case every corner is (0,0).
        Rect rect = super.computeDrawRect(canvasWidth, canvasHeight);
        if (rect == null) {
            rect = new Rect(0, 0, canvasWidth, canvasHeight);
        }
        Point origin = new Point();
        switch (corner) {
            case 1:
                origin.set(rect.left, rect.top);
                break;
            case 2:
                origin.set(rect.right, rect.top);
                break;
            case 3:
                origin.set(rect.left, rect.bottom);
                break;
            default:
                origin.set(rect.right, rect.bottom);
                break;
        }
        //算出世界视图的比例大小
        final float scale = applied == null ? 1f : 1 / MatrixUtils.getScale(applied);
        // These are half extents in matrix space. A 48px icon under a matrix of scale 2 gives
        // scale 0.5 and w 12, so the icon spans 24 units, which the matrix draws as 48 pixels.
        int w = (int) ((icon.getIntrinsicWidth() * scale) / 2);
        int h = (int) ((icon.getIntrinsicHeight() * scale) / 2);
        // iconBounds is a single Rect that each call overwrites, so callers must copy it if they
        // need to keep it.
        iconBounds.set(origin.x - w, origin.y - h, origin.x + w, origin.y + h);
        return iconBounds;
    }
}
