/*
 * Renders an ImagePatch: places its bitmap inside the canvas according to the patch's scale type,
 * draws it through the patch's content matrix over an optional white substrate, then masks it with
 * the patch's mask bitmap. getDrawMatrix picks the matrix and refreshes clipBounds, substrateRect
 * and mappedBounds. draw, fillPuzzleItems and getBoundsF all read that state, so getDrawMatrix
 * must run before them. fillPuzzleItems exports the same geometry, with video or image details,
 * into a PuzzleItem, and drawBitmapInRect lays out fixed-content patches inside a rect of another
 * world.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import static com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch.ScaleType.CENTER_CROP;
import static com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch.ScaleType.CENTER_INSIDE;
import static com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch.ScaleType.FIT_XY;
import static com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch.ScaleType.MATCH_WIDTH;
import static com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch.ScaleType.SCALE_SQUARE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.image_process.VideoPuzzleModel.PuzzleItem;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.library.uxkit.util.codingUtil.BitmapCanvas;
import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;

import display.DensityUtils;

/**
 * {@link ImagePatch}绘制器
 */
public class ImagePatchRenderer extends BasePatchDrawable<ImagePatch> {

    /**
     * Distance (2dp converted to pixels) within which a patch edge lying just inside the canvas
     * edge is snapped onto it by absorbMatrix.
     */
    public static final int absorbThreshold = DensityUtils.dp2px(2f);

    /**
     * Both substrate fields stay null unless the patch reports a substrate at construction, and
     * every use checks substrateRect first.
     */
    @Nullable private Rect substrateRect = null;
    @Nullable private Paint substratePaint = null;

    /**
     * Screen-space bounds of the patch; null until getDrawMatrix first runs.
     */
    @Nullable private RectF mappedBounds;

    /**
     * Patch rect in canvas coordinates. getDrawMatrix may replace it with the Rect returned by
     * computeDrawRect, which then becomes the same object, not a copy.
     */
    Rect clipBounds = new Rect();

    public ImagePatchRenderer(@NonNull ImagePatch p) {
        super(p);
        if (p.hasSubstrate()) {
            substrateRect = new Rect();
            substratePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            substratePaint.setColor(Color.WHITE);
        }
    }

    /**
     * 以指定模式将{@link Bitmap}绘制于指定的{@link Rect}中。
     *
     * @param canvas  Canvas
     * @param targets Rect
     */
    @Override
    public void drawBitmapInRect(@NonNull Canvas canvas, Rect targets, float scaleFactor) {
        // Only fixed-content patches whose scale type is not CENTER_CROP are laid out here; every
        // other case goes to the base implementation.
        if (!patch.isContentTransformable() && patch.getScaleType() != CENTER_CROP) {
            patch.mapBoundInOtherWorld(targets, scaleFactor, targetRect);
            ImagePatch.ScaleType scaleType = patch.getScaleType();
            if (scaleType == FIT_XY) {
                Bitmap bitmap = patch.getImage();
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, null, targetRect, bitmapPaint);
                }
            } else if (scaleType == CENTER_INSIDE || scaleType == MATCH_WIDTH) {
                Bitmap bitmap = patch.getImage();
                if (bitmap != null && !bitmap.isRecycled()) {
                    AspectRatioUtil.fitInside(bitmap.getWidth(), bitmap.getHeight(), targetRect.width(), targetRect.height(), sourceRect);
                    // sourceRect is relative to the target's size, so adding targetRect's left and
                    // top moves it into canvas coordinates. For example, (0,50,200,150) in a
                    // 200x200 target at (100,50) becomes (100,100,300,200).
                    boundsRect.set(targetRect.left + sourceRect.left, targetRect.top + sourceRect.top, targetRect.left + sourceRect.right, targetRect.top + sourceRect.bottom);
                    canvas.drawBitmap(bitmap, null, boundsRect, bitmapPaint);
                }
            } else if (scaleType == SCALE_SQUARE) {
                Bitmap bitmap = patch.getImage();
                if (bitmap != null && !bitmap.isRecycled()) {
                    AspectRatioUtil.fitWithMargin(bitmap.getWidth(), bitmap.getHeight(), targetRect.width(), targetRect.height(), sourceRect);
                    boundsRect.set(targetRect.left + sourceRect.left, targetRect.top + sourceRect.top, targetRect.left + sourceRect.right, targetRect.top + sourceRect.bottom);
                    canvas.drawBitmap(bitmap, null, boundsRect, bitmapPaint);
                }
            }
            Bitmap maskBitmap = patch.getMaskBitmap();
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                // DST_IN keeps what is already drawn only where the mask has alpha, scaled by that
                // alpha. The xfermode is cleared afterwards so later draws with bitmapPaint blend
                // normally.
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawBitmap(maskBitmap, null, targetRect, bitmapPaint);
                bitmapPaint.setXfermode(null);
            }
        } else {
            super.drawBitmapInRect(canvas, targets, scaleFactor);
        }
    }

    @Override
    public void onAfterDraw(Canvas canvas) {
        // Uses targetRect as left by the latest computeDrawRect or drawBitmapInRect call, and
        // draws in the canvas's current matrix.
        Bitmap maskBitmap = patch.getMaskBitmap();
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, null, targetRect, bitmapPaint);
            bitmapPaint.setXfermode(null);
        }
    }

    /**
     * 以{@link #getDrawMatrix}绘制底板与图片，随后叠加蒙版。
     *
     * @param canvas Canvas
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        final Bitmap patchImage = patch.getImage();
        // With no usable image the save/restore block is skipped, but onAfterDraw still runs, so
        // the mask is drawn anyway.
        if (patchImage != null && !patchImage.isRecycled()) {
            canvas.save();
            // Filled before getDrawMatrix. For FIT_XY it is kept, so that scale type stretches the
            // bitmap over the canvas clip bounds; other scale types replace it with the computed
            // draw rect.
            canvas.getClipBounds(clipBounds);
            canvas.setMatrix(getDrawMatrix(canvas));
            if (substrateRect != null) {
                // Drawn before the bitmap so the substrate sits behind it and extends past it by
                // the substrate outset.
                canvas.drawRect(substrateRect, substratePaint);
            }
            canvas.drawBitmap(patchImage, null, clipBounds, bitmapPaint);
            canvas.restore();
        }
        // Runs after restore, so the mask is drawn in the canvas's outer coordinates rather than
        // through the patch matrix.
        onAfterDraw(canvas);
    }

    @Override
    public void fillPuzzleItems(@NonNull Canvas canvas,
                                PuzzleItem contentItem, PuzzleItem substrateItem, PuzzleItem rearItem) {
        // Calling getDrawMatrix refreshes clipBounds and mappedBounds, which the rest of this
        // method reads.
        Matrix drawMatrix = getDrawMatrix(canvas);
        float scale = MatrixUtils.getScale(drawMatrix);
        float rotate = MatrixUtils.getRotation(drawMatrix);

        if (substrateItem != null) {

            final Matrix processor;
            // Video details are taken only from a PosterPhotoPatch that has video info; any other
            // patch is exported as its still image.
            if (patch instanceof PosterPhotoPatch && patch.getVideoInfo() != null) {
                int substrateOutset = patch.getSubstrateOutset();
                substrateItem.substrateOutset = substrateOutset;
                // 3: 带底板的视频, 0: 视频
                substrateItem.type = (substrateOutset > 0 ? 3 : 0);
                // The local cast shadows the field for the rest of this block.
                PosterPhotoPatch patch = (PosterPhotoPatch) this.patch;
                substrateItem.path = patch.getVideoPath();
                substrateItem.start = patch.getVideoInfo().getStartTime();
                substrateItem.duration = patch.getVideoInfo().getDuration();
                substrateItem.rotate = patch.getVideoInfo().getRotation();
                substrateItem.volume = patch.getVideoInfo().isVolumeOn() ? 1 : 0;
                substrateItem.loop = patch.getVideoInfo().isLoopPlay();
                substrateItem.isHorizontalFlipped = patch.getVideoInfo().isHorizontalFlipped();
                substrateItem.isVerticalFlipped = patch.getVideoInfo().isVerticalFlipped();

                processor = new Matrix();
                if (clipBounds != null) {
                    // Rotates the rect back by the video's rotation about its centre. mapRect then
                    // yields the bounding box, so a 200x100 rect under a rotation of 90 becomes
                    // 100x200 with the same centre.
                    processor.postRotate(-substrateItem.rotate, clipBounds.centerX(), clipBounds.centerY());
                }
            } else {
                int substrateOutset = patch.getSubstrateOutset();
                substrateItem.substrateOutset = substrateOutset;
                // 5: 带底板的图片, 2: 图片
                substrateItem.type = substrateOutset > 0 ? 5 : 2;
                substrateItem.image = patch.getImage();
                substrateItem.isHorizontalFlipped = patch.isImageHorizontallyFlipped();
                substrateItem.isVerticalFlipped = patch.isImageVerticallyFlipped();

                processor = null;
            }

            RectF tempRectF = new RectF(clipBounds);
            if (processor != null) {
                processor.mapRect(tempRectF);
            }
            substrateItem.resRect = new Rect((int) tempRectF.left, (int) tempRectF.top, (int) tempRectF.right, (int) tempRectF.bottom);

            if (this.mappedBounds != null && this.clipBounds != null) {
                // Offset of the screen-space centre from the centre of the unmapped rect.
                substrateItem.translateX = this.mappedBounds.centerX()-this.clipBounds.centerX();
                substrateItem.translateY = this.mappedBounds.centerY() - this.clipBounds.centerY();
            }
            substrateItem.scale = scale;
            // Adds the matrix rotation to the value already held: the video rotation set above, or
            // whatever the item already carried in the image branch.
            substrateItem.rotate += rotate;
            substrateItem.maskPath = patch.getMaskPath();
        }
    }

    @Override
    public RectF getBoundsF() {
        // Null until getDrawMatrix has run; after that, the bounds from its latest call.
        return mappedBounds;
    }

    @Override
    public Matrix getDrawMatrix(Canvas canvas) {
        Matrix matrix;
        // A bitmap-backed BitmapCanvas gets the patch's intrinsic content matrix; every other
        // canvas, including a plain Canvas, gets the on-screen matrix.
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
        ImagePatch.ScaleType scaleType = patch.getScaleType();
        // FIT_XY leaves clipBounds and substrateRect unchanged, so it keeps whatever rect was last
        // stored there.
        if (scaleType == FIT_XY) {
        } else if (scaleType == CENTER_CROP ||
                scaleType == CENTER_INSIDE || scaleType == MATCH_WIDTH || scaleType == SCALE_SQUARE) {
            Rect computedDrawRect = computeDrawRect(canvas.getWidth(), canvas.getHeight());

            if (substrateRect != null) {
                substrateRect.set(computedDrawRect);
                // A negative inset grows the rect: an outset of 10 widens each side by 10, turning
                // a 200x100 rect into 220x120.
                substrateRect.inset(-patch.getSubstrateOutset(), -patch.getSubstrateOutset());
            }

            clipBounds = computedDrawRect;
        }

        // mappedBounds is clipBounds carried through the matrix into screen space; with a null
        // matrix it stays unmapped.
        mappedBounds = new RectF(clipBounds);
        if (patch.isAbsorbEnable()) {
            if (matrix != null) {
                // Snapping changes only mappedBounds; the method still returns the unsnapped
                // matrix.
                Matrix absorbMatrix = absorbMatrix(matrix, canvas.getClipBounds(), clipBounds);
                absorbMatrix.mapRect(mappedBounds);
            }
        } else {
            if (matrix != null) {
                matrix.mapRect(mappedBounds);
            }
        }

        return matrix;
    }

    @Override
    public Rect computeDrawRect(int canvasWidth, int canvasHeight) {
        Rect computedDrawRects;
        final Bitmap patchImage = patch.getImage();
        if (patchImage == null || patchImage.isRecycled()) {
            computedDrawRects = new Rect();
        } else {
            ImagePatch.ScaleType scaleType = patch.getScaleType();
            // MATCH_WIDTH crops like CENTER_CROP when the height is fixed, and fits inside when
            // the height is resolved dynamically.
            if (scaleType == CENTER_CROP || (scaleType == MATCH_WIDTH && !patch.isHeightResolvedDynamic())) {
                targetRect.set(0, 0, canvasWidth, canvasHeight);
                float scale = AspectRatioUtil
                        .fitCenterCrop(patchImage.getWidth(), patchImage.getHeight(), targetRect.width(), targetRect.height(), sourceRect,
                                outputRect);
                // scaledRect is sourceRect divided by the returned scale; with scale 2,
                // (0,100,400,500) becomes (0,50,200,250).
                scaledRect.set((int) (sourceRect.left / scale), (int) (sourceRect.top / scale), (int) (sourceRect.right / scale),
                        (int) (sourceRect.bottom / scale));
                // The result is a shared field (outputRect or boundsRect) that the next call
                // overwrites; only the empty fallbacks are new Rects.
                computedDrawRects = outputRect;
            } else if (scaleType == CENTER_INSIDE || (scaleType == MATCH_WIDTH && patch.isHeightResolvedDynamic())) {
                targetRect.set(0, 0, canvasWidth, canvasHeight);
                AspectRatioUtil.fitInside(patchImage.getWidth(), patchImage.getHeight(), targetRect.width(), targetRect.height(), sourceRect);
                boundsRect.set(targetRect.left + sourceRect.left, targetRect.top + sourceRect.top, targetRect.left + sourceRect.right, targetRect.top + sourceRect.bottom);
                computedDrawRects = boundsRect;
            } else if (scaleType == SCALE_SQUARE) {
                targetRect.set(0, 0, canvasWidth, canvasHeight);
                AspectRatioUtil.fitWithMargin(patchImage.getWidth(), patchImage.getHeight(), targetRect.width(), targetRect.height(), sourceRect);
                boundsRect.set(targetRect.left + sourceRect.left, targetRect.top + sourceRect.top, targetRect.left + sourceRect.right, targetRect.top + sourceRect.bottom);
                computedDrawRects = boundsRect;
            } else {
                computedDrawRects = new Rect();
            }
        }
        return computedDrawRects;
    }

    public Matrix absorbMatrix(Matrix matrix, Rect canvasClipBounds, Rect patchClipBounds) {
        // Works on a copy so the caller's matrix stays untouched.
        Matrix rectAbsorber = new Matrix(matrix);
        RectF mappedBound = new RectF();
        matrix.mapRect(mappedBound, new RectF(patchClipBounds));
        //left
        float absorbLeftDelta = mappedBound.left - canvasClipBounds.left;
        if (absorbLeftDelta > 0 && absorbLeftDelta <= ImagePatchRenderer.absorbThreshold) {
            rectAbsorber.postTranslate(-absorbLeftDelta, 0);
        }
        //top
        float absorbTopDelta = mappedBound.top - canvasClipBounds.top;
        if (absorbTopDelta > 0 && absorbTopDelta <= ImagePatchRenderer.absorbThreshold) {
            rectAbsorber.postTranslate(0, -absorbTopDelta);
        }
        //right
        float absorbRightDelta = canvasClipBounds.right - mappedBound.right;
        if (absorbRightDelta > 0 && absorbRightDelta <= ImagePatchRenderer.absorbThreshold) {
            rectAbsorber.postTranslate(absorbRightDelta, 0);
        }
        //bottom
        float absorbBottomDelta = canvasClipBounds.bottom - mappedBound.bottom;
        if (absorbBottomDelta > 0 && absorbBottomDelta <= ImagePatchRenderer.absorbThreshold) {
            rectAbsorber.postTranslate(0, absorbBottomDelta);
        }
        return rectAbsorber;
    }

    public void drawSubstrate(Canvas canvas, Matrix matrix) {
        if (substrateRect != null) {
            // Overwrites clipBounds, and any Rect it currently shares with computeDrawRect, with
            // the canvas's clip bounds.
            canvas.getClipBounds(clipBounds);
            // There is no save/restore here, so the caller must restore the canvas matrix if it
            // needs the old one back.
            canvas.setMatrix(matrix);
            canvas.drawRect(substrateRect, substratePaint);
        }
    }

}
