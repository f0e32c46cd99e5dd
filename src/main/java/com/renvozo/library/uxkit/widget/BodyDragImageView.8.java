package com.renvozo.library.uxkit.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import display.DensityUtils;
import com.renvozo.debug.Logger;

@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {
    private static final String TAG             = BodyDragImageView.class.getSimpleName();
    private Paint        mDragImagePaint;
    public boolean               lastSelectedMode;
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    private List<StickerCompose> mStickerCompose = new ArrayList<>();
    /**
     * Stays -1 until a current-type position is chosen.
     */
    public int mCurrentTypeLastPosition = -1;
    public boolean isFirstRun = true;
    public boolean isSelectedMode = true;
    /**
     * Fraction of the image rect where a lone sticker's center goes; 0.5 is the middle.
     */
    private float mInitialCenterOffsetX = 0.5f;
    private float mInitialCenterOffsetY = 0.5f;

    // Copy listener. Notifies caller when a sticker is copied.
    public interface CopyListener {
        void onCopied(DragImageEntity originEntity, DragImageEntity resultEntity);
    }

    CopyListener mCopyListener;

    /**
     * One per sticker, stored at the same index as its entity; enabled is carried over on copy.
     */
    public class StickerCompose {
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean isCopy;
        public boolean enabled = false;
        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy) {
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
        }
        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy,boolean enabled){
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
            this.enabled = enabled;
        }
    }


    private int absoluteCopyOffsetInPixels = DensityUtils.dpToPx(15.0F);
    /**
     * Default: ABSOLUTE
     */
    private boolean useRelativeCopyOffset = false;

    public static class ContentDimension { }

    private DragEntitiesChangedListener mDragEntitiesChangedListener;
    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(int entitiesCount, boolean selectedMode);
    }

    protected Bitmap displayBitmap;
    @Nullable
    public RectF srcImageRect;// 显示图片在控件中的rect
    public Matrix bitmapMatrix;
    private int   mPicPaddingBottom;
    //为所有的贴图创建一个Mask的bitmap
    private Bitmap mResultBitmap;
    private Canvas mResultCanvas;
    protected float mWidthScale                = 0.5f; //设定的全局缩放比例参数[0,1]
    protected float mHeightScale                = 0.4f; //设定的全局缩放比例参数[0,1]

    public void updateDragImageInitMatrix(DragImageEntity entity, boolean update, boolean createNew) {
        if (mDragImagePaint == null) {
            mDragImagePaint = new Paint();
            mDragImagePaint.setAntiAlias(true);
            mDragImagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mDragImagePaint.setFilterBitmap(true);
        }

        if (entity.mDragImageMatrix == null) {
            entity.mDragImageMatrix = new Matrix();
        }
        if (entity.mDragImageCenterPoint == null) {
            entity.mDragImageCenterPoint = new PointF();
        }

        if(update) {
            entity.setMatrixValuesFromBackup();
        }
        // Landscape and square stickers are sized against the control width; portrait ones against
        // the height with mHeightScale.
        if (entity.mDragImage.getWidth() >= entity.mDragImage.getHeight()){

            float controlWidth = getWidth() - getPaddingLeft()-getPaddingRight();

            // Scale is bounded to between 1% and 200% of the control width. A control of 1000 and
            // an image of 500 give min 0.02 and max 4.0.
            entity.mScaleMax = controlWidth * 2.0F / entity.mDragImage.getWidth();
            entity.mScaleMin = 0.01F * controlWidth / entity.mDragImage.getWidth();
            if (update || entity.mDragImageSrcPoint == null) {
                // The longer side takes mWidthScale of the control width. A control of 1000 and an
                // image of 400x200 give scale 1.25, shown as 500x250.
                entity.mDragImageScale = controlWidth * mWidthScale / entity.mDragImage.getWidth();
                if (entity.mDragImage.getHeight() * entity.mDragImageScale > controlWidth * mWidthScale) {
                    entity.mDragImageScale = controlWidth * mWidthScale / entity.mDragImage.getHeight();
                }
            } else {
                // Keeps the shown width when the bitmap changes, because index 4 still holds the
                // old width. Old width 200 at scale 0.5 with new width 400 gives 0.25, still 100
                // px, and the result is then clamped to the range.
                entity.mDragImageScale = entity.mDragImageScale * entity.mDragImageSrcPoint[4] / entity.mDragImage.getWidth();
                if (entity.mDragImageScale > entity.mScaleMax) {
                    entity.mDragImageScale = entity.mScaleMax;
                } else if (entity.mDragImageScale < entity.mScaleMin) {
                    entity.mDragImageScale = entity.mScaleMin;
                }
            }
        }else{
            float controlHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            entity.mScaleMax = controlHeight * 2.0F / entity.mDragImage.getHeight();
            entity.mScaleMin = 0.01F * controlHeight / entity.mDragImage.getHeight();
            if (update || entity.mDragImageSrcPoint == null) {
                entity.mDragImageScale = controlHeight * mHeightScale / entity.mDragImage.getHeight();
                if (entity.mDragImage.getWidth() * entity.mDragImageScale > controlHeight * mHeightScale) {
                    entity.mDragImageScale = controlHeight * mHeightScale / entity.mDragImage.getWidth();
                }
            } else {
                // Same as the landscape branch, with the old height taken from index 5.
                entity.mDragImageScale = entity.mDragImageScale * entity.mDragImageSrcPoint[5] / entity.mDragImage.getHeight();
                if (entity.mDragImageScale > entity.mScaleMax) {
                    entity.mDragImageScale = entity.mScaleMax;
                } else if (entity.mDragImageScale < entity.mScaleMin) {
                    entity.mDragImageScale = entity.mScaleMin;
                }
            }
        }
        if (update) {
            entity.setMatrixValuesFromBackup();
        }
        // Existing dst points mean the sticker was placed before, so its mapped center at 8 and 9
        // is kept.
        if (entity.mDragImageDstPoint != null) {
            entity.mDragImageCenterPoint.x = entity.mDragImageDstPoint[8];
            entity.mDragImageCenterPoint.y = entity.mDragImageDstPoint[9];
            dealOutOfBounds(entity);
        } else {
            float displayWidth = entity.mDragImage.getWidth() * entity.mDragImageScale;
            float displayHeight = entity.mDragImage.getHeight() * entity.mDragImageScale;
            if (!createNew) {
                entity.setMatrixValuesFromBackup();
            }
            // A single sticker goes to the configured fraction of the image rect, which must
            // already be set.
            if (dragImageEntities.size() == 1) {
                entity.mDragImageCenterPoint.x = srcImageRect.left + srcImageRect.width() * mInitialCenterOffsetX;
                entity.mDragImageCenterPoint.y = srcImageRect.top + srcImageRect.height() * mInitialCenterOffsetY;
                dealOutOfBounds(entity);
            } else if (createNew && dragImageEntities.size() > 1) {
                // a copy is shifted away from the original's center
                dragImageEntities.get(dragImageEntities.size() - 1).setMatrixValuesFromBackup();
                // The relative offset uses the shorter shown side. Shown 200x100 gives 100, so x
                // moves 50 and y moves 100. A zero side falls back to the fixed 15 dp offset.
                float absoluteOffset = Math.min(displayWidth, displayHeight);
                if (useRelativeCopyOffset && absoluteOffset > 0) {
                    if (displayHeight <= displayWidth) {
                        entity.mDragImageCenterPoint.x += absoluteOffset / 2;
                        entity.mDragImageCenterPoint.y += absoluteOffset;
                    } else {
                        entity.mDragImageCenterPoint.x += absoluteOffset;
                        entity.mDragImageCenterPoint.y += absoluteOffset / 2;
                    }
                } else {
                    entity.mDragImageCenterPoint.x += absoluteCopyOffsetInPixels;
                    entity.mDragImageCenterPoint.y += absoluteCopyOffsetInPixels;
                }
                dealOutOfBounds(entity);
            } else {
                // Reached when there is neither a lone sticker nor a fresh copy.
                setRandomCenterPoint(entity);
            }
        }
        if (update) {
            entity.setMatrixValuesFromBackup();
        }
        // Four corners clockwise from top-left, then the center at 8 and 9. Indices 4 and 5 hold
        // width and height, which the rescale branches read back on the next call.
        entity.mDragImageSrcPoint = new float[]{0, 0, entity.mDragImage.getWidth(), 0, entity.mDragImage.getWidth(), entity.mDragImage.getHeight(), 0, entity.mDragImage.getHeight(),
                entity.mDragImage.getWidth() / 2f, entity.mDragImage.getHeight() / 2f};
        entity.mDragImageDstPoint = entity.mDragImageSrcPoint.clone();
        entity.mBorderDstPoint = entity.mDragImageSrcPoint.clone();
        // Swaps corner 0 with corner 2 and corner 1 with corner 3, leaving the center alone. For a
        // 100x50 bitmap the border becomes (100,50),(0,50),(0,0),(100,0) with center (50,25).
        for (int i = 0; i < 4; i += 2) {
            float tempX = entity.mBorderDstPoint[i];
            float tempY = entity.mBorderDstPoint[i + 1];
            entity.mBorderDstPoint[i] = entity.mBorderDstPoint[i + 4];
            entity.mBorderDstPoint[i + 1] = entity.mBorderDstPoint[i + 5];
            entity.mBorderDstPoint[i + 4] = tempX;
            entity.mBorderDstPoint[i + 5] = tempY;
        }
        //刷新编辑framerect所在的src，dst点
        if (entity.editBorders != null) {
            // Cleared first so that repeated calls rebuild the lists rather than append to them.
            entity.mEditBorderSrcPoint.clear();
            entity.mEditBorderDstPoint.clear();
            for (RectF rectF : entity.editBorders) {
                //边框四个点
                float[] points = new float[10];
                points[0] = rectF.left;
                points[1] = rectF.top;
                points[2] = rectF.right;
                points[3] = rectF.top;
                points[4] = rectF.right;
                points[5] = rectF.bottom;
                points[6] = rectF.left;
                points[7] = rectF.bottom;
                points[8] = rectF.width() / 2;
                points[9] = rectF.height() / 2;
                entity.mEditBorderSrcPoint.add(points);
                entity.mEditBorderDstPoint.add(points.clone());
            }
        }

        // Runs after src and dst are rebuilt, since it maps from them.
        updateMatrix(entity);
    }

    public void updateDragInfo(@NonNull DragImageEntity entity, float relativeX, float relativeY, float scale, float degree) {
        // Also skipped until the image rect exists.
        if (entity == null || entity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }

        // Relative values are fractions of the whole view size, measured from the image rect's
        // top-left. 0.5 of 1080 with left 40 gives 580.
        float absoluteX = relativeX * getWidth() + srcImageRect.left;
        float absoluteY = relativeY * getHeight() + srcImageRect.top;
        translateByDelta(entity, absoluteX - entity.mDragImageCenterPoint.x, absoluteY - entity.mDragImageCenterPoint.y);
        // The degree is taken mod 360 and applied as a delta from the current degree.
        rotateByDelta(entity, (degree % 360) - entity.mDragImageDegree);
        scale(entity, scale / entity.mEntityToContainerWidthRatio);
        updateMatrix(entity);
        postInvalidate();
    }

    public void updateDrawImageRect() {
        if (displayBitmap == null) {
            return;
        }
        if (bitmapMatrix == null) {
            bitmapMatrix = new Matrix();
        }
        bitmapMatrix.reset();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The bottom space taken is mPicPaddingBottom, not the view's bottom padding.
        int availableHeight = getHeight() - getPaddingTop() - mPicPaddingBottom;
        int sourceImageWidth = displayBitmap != null ? displayBitmap.getWidth() : availableWidth;
        int sourceImageHeight = displayBitmap != null ? displayBitmap.getHeight() : availableHeight;

        // Returns before srcImageRect is created, so a zero-sized layout leaves it null and
        // addDragImage defers placement.
        if(availableHeight <= 0 || availableWidth <=0 || sourceImageWidth <= 0 || sourceImageHeight <=0) {
            return;
        }

        if (srcImageRect == null) {
            srcImageRect = new RectF();
        }


        float scale;

        // Compares aspect ratios by cross-multiplying, with no division. An image of 2000x1000 in
        // 1000x1000 gives 2e6 > 1e6, so it is width-bound: scale 0.5, shown height 500, top at 250
        // plus padding.
        if (sourceImageWidth * availableHeight > sourceImageHeight * availableWidth) {
            scale = availableWidth * 1.f / sourceImageWidth;
            float displayImageHeight = sourceImageHeight * scale;
            srcImageRect.set(getPaddingLeft(), (availableHeight - displayImageHeight) / 2 + getPaddingTop(),
                    availableWidth + getPaddingLeft(), (availableHeight + displayImageHeight) / 2 + getPaddingTop());
        } else {
            scale = availableHeight * 1.f / sourceImageHeight;
            float displayImageWidth = sourceImageWidth * scale;
            srcImageRect.set((availableWidth - displayImageWidth) / 2 + getPaddingLeft(), getPaddingTop(),
                    (availableWidth + displayImageWidth) / 2 + getPaddingLeft(), availableHeight + getPaddingTop());
        }
        bitmapMatrix.postScale(scale, scale);
        // Centers the scaled bitmap in srcImageRect.
        bitmapMatrix.postTranslate(srcImageRect.centerX() - sourceImageWidth * scale / 2, srcImageRect.centerY() - sourceImageHeight * scale / 2);

        // The image rect changed, so every sticker is re-fitted with no reset and no copy offset.
        for (DragImageEntity entity : dragImageEntities) {
            updateDragImageInitMatrix(entity, false, false);
        }
        invalidate();
    }


    /**
     * 更新选择框
     */
    public void updateImage(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The event must hit a sticker, because the result is used directly as a list index.
        int i = isInDragViewRect(lastSelectedMode, x, y);
        DragImageEntity tempDragImageEntity = dragImageEntities.remove(i);
        isFirstRun = false;
        if (mDragImageMaskMaps.size() > 0) {
            Bitmap mbitmap = mDragImageMaskMaps.remove(tempDragImageEntity);
            // mStickerCompose is index-aligned with dragImageEntities, so the touched entry moves
            // to the end together with its entity.
            StickerCompose stickerCompose = mStickerCompose.remove(i);
            mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
            mStickerCompose.add(stickerCompose);
        }
        updateBorder(tempDragImageEntity);
        dragImageEntities.add(tempDragImageEntity);
        if (mDragEntitiesChangedListener != null) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }

    public void updateMatrix(DragImageEntity entity) {
        if (entity.LastPoint == null) {
            entity.LastPoint = new float[10];
            System.arraycopy(entity.mDragImageSrcPoint, 0, entity.LastPoint, 0, 10);
        }
        // Seeded from the current matrix, so on the first call the delta is the whole translation
        // and the ratio is the whole scale.
        if (entity.LastTranslateMatrixValue == null) {
            entity.LastTranslateMatrixValue = new float[9];
            entity.LastScaleMatrixValue = new float[9];
            entity.mDragImageMatrix.getValues(entity.LastTranslateMatrixValue);
            entity.mDragImageMatrix.getValues(entity.LastScaleMatrixValue);
        }
        entity.mDragImageMatrix.reset();
        // Puts the bitmap center on the center point. Width/2 is integer division, so a 101 px
        // width offsets by 50.
        entity.mDragImageMatrix.postTranslate(entity.mDragImageCenterPoint.x - entity.mDragImage.getWidth() / 2, entity.mDragImageCenterPoint.y - entity.mDragImage.getHeight() / 2);
        float[] newTranslateMatrixValue = new float[9];
        entity.mDragImageMatrix.getValues(newTranslateMatrixValue);
        // Maps with translation only, so dst 8 and 9 give the pivot for the scale below.
        entity.mDragImageMatrix.mapPoints(entity.mDragImageDstPoint, entity.mDragImageSrcPoint);
        entity.mDragImageMatrix.postScale(entity.mDragImageScale, entity.mDragImageScale, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
        float[] newScaleMatrixValue = new float[9];
        entity.mDragImageMatrix.getValues(newScaleMatrixValue);
        Matrix tempMatrix = new Matrix();
        tempMatrix.postTranslate(newTranslateMatrixValue[2] - entity.LastTranslateMatrixValue[2], newTranslateMatrixValue[5] - entity.LastTranslateMatrixValue[5]);
        tempMatrix.postScale(newScaleMatrixValue[0] / entity.LastScaleMatrixValue[0],
                newScaleMatrixValue[4] / entity.LastScaleMatrixValue[4],
                entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
        // LastPoint is moved by the change since the previous call, not rebuilt. It gets the
        // translate delta plus the scale ratio about the new center, so rotation already held in
        // the corners survives.
        tempMatrix.mapPoints(entity.LastPoint);
        System.arraycopy(newTranslateMatrixValue, 0, entity.LastTranslateMatrixValue, 0, 9);
        System.arraycopy(newScaleMatrixValue, 0, entity.LastScaleMatrixValue, 0, 9);
        // Only the four corners drive the mapping. LastPoint already holds them rotated, so the
        // final matrix keeps any rotation that the translate and scale steps above never touch.
        entity.mDragImageMatrix.setPolyToPoly(entity.mDragImageSrcPoint, 0, entity.LastPoint, 0, 4);
        updateDragImageShowDegree(entity);
        updateBorder(entity);
    }


    public void addDragImage(TextEntity textEntity, boolean replace, Bitmap bmp, Bitmap applyImage, ContentDimension contentDimension, boolean resetInitialScreenPosition, boolean isAddSticker) {
        if (bmp == null || bmp.isRecycled()) {
            return;
        }

        DragImageEntity tempDragImageEntity;
        boolean addEntity = false;
        // Captured before mIsCopy is cleared below; it is passed on as createNew.
        boolean isCopy = mIsCopy;
        StickerCompose stickerCompose = null;
        if (replace || mIsCopy || dragImageEntities.size() < 1) {
            if (dragImageEntities.size() < 1) {
                tempDragImageEntity = new DragImageEntity();
                tempDragImageEntity.mTextEntity = textEntity;
                dragImageEntities.add(tempDragImageEntity);
                Bitmap mbitmap;
                try {
                    // The first try uses the sticker's own config. On OutOfMemoryError both
                    // bitmaps are retried as ARGB_4444, at two bytes per pixel.
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                    mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                } catch (OutOfMemoryError e) {
                    Logger.warn(TAG, "failed to create bitmap with config ARGB_8888, trying to recreate mask bitmap with config RGB_565...");
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
                    mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
                }
                // Each entity gets one mask and one StickerCompose, appended at the same index it
                // has in dragImageEntities.
                mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                mResultCanvas = new Canvas(mResultBitmap);
                mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isAddSticker));
            } else {
                tempDragImageEntity = new DragImageEntity();
                tempDragImageEntity.mTextEntity = textEntity;
                Bitmap mbitmap;
                boolean isCopyEnabled = false;
                if (this.mIsCopy) {
                    // After the first touch, the copy source is the last entity, since updateImage
                    // moves the touched sticker to the end.
                    if (isFirstRun) {
                        initCurrentTypeLastPosition();
                    } else
                        mCurrentTypeLastPosition = dragImageEntities.size() - 1;
                    // The listener runs before any state is copied, so resultEntity carries only
                    // mTextEntity at that point.
                    DragImageEntity tempCurrentEntity = dragImageEntities.get(mCurrentTypeLastPosition);
                    if (mCopyListener != null) {
                        mCopyListener.onCopied(tempCurrentEntity, tempDragImageEntity);
                    }
                    tempDragImageEntity.mDragImageDegree = tempCurrentEntity.mDragImageDegree;
                    tempDragImageEntity.mDragImageScale = tempCurrentEntity.mDragImageScale;
                    // These three arrays are assigned, not copied, so both entities hold the same
                    // arrays, and updateMatrix writes into them in place.
                    tempDragImageEntity.LastPoint = tempCurrentEntity.LastPoint;
                    tempDragImageEntity.LastScaleMatrixValue = tempCurrentEntity.LastScaleMatrixValue;
                    tempDragImageEntity.LastTranslateMatrixValue = tempCurrentEntity.LastTranslateMatrixValue;
                    tempDragImageEntity.mDragShapeCache = tempCurrentEntity.mDragShapeCache;
                    tempDragImageEntity.mHaveShapeChanged = tempCurrentEntity.mHaveShapeChanged;
                    if (tempCurrentEntity.mDragImageSrcPoint != null) {
                        tempDragImageEntity.mDragImageSrcPoint = tempCurrentEntity.mDragImageSrcPoint.clone();
                    }


                    tempCurrentEntity.setMatrixValuesFromBackup();
                    if (tempCurrentEntity.mDragImageCenterPoint != null) {
                        // A new PointF, so the copy offset applied in updateDragImageInitMatrix
                        // does not move the original.
                        tempDragImageEntity.mDragImageCenterPoint = new PointF(tempCurrentEntity.mDragImageCenterPoint.x, tempCurrentEntity.mDragImageCenterPoint.y);
                    }
                    tempDragImageEntity.mAlpha = tempCurrentEntity.mAlpha;
                    mbitmap = getBitmapByDraw(mDragImageMaskMaps.get(tempCurrentEntity), false);
                    isCopyEnabled = mStickerCompose.get(mCurrentTypeLastPosition).enabled;
                    mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                } else {
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                }
                // Cleared so that one copy request adds one sticker.
                this.mIsCopy = false;
                dragImageEntities.add(tempDragImageEntity);

                mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                if (mResultBitmap != null) {
                    mResultCanvas = new Canvas(mResultBitmap);
                    mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isAddSticker,isCopyEnabled));
                }

            }
            addEntity = true;
        } else {
            // Replace path: reuses the current-type entity instead of adding one.
            initCurrentTypeLastPosition();
            tempDragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            tempDragImageEntity.mTextEntity = textEntity;
            Bitmap mbitmap = mDragImageMaskMaps.get(tempDragImageEntity);
            // The old mask is recycled before its replacement is created.
            mbitmap.recycle();
            mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
            clearHistory();
            // Seeds the dst center so updateDragImageInitMatrix keeps the current position; this
            // needs an earlier layout pass.
            tempDragImageEntity.mDragImageDstPoint[8] = tempDragImageEntity.mDragImageCenterPoint.x;
            tempDragImageEntity.mDragImageDstPoint[9] = tempDragImageEntity.mDragImageCenterPoint.y;
            stickerCompose = mStickerCompose.get(mCurrentTypeLastPosition);
        }
        isSelectedMode = true;

        // on replace, keep the mask in step with the sticker type
        if (stickerCompose != null)
        {
            // check if it's same type, if not, regenerate mask bitmap
            if(isAddSticker && !stickerCompose.isCopy || !isAddSticker && stickerCompose.isCopy) {
                Bitmap mBitmap = getBitmapByDraw(mDragImageMaskMaps.get(tempDragImageEntity), true);
                mDragImageMaskMaps.put(tempDragImageEntity, mBitmap);
            }
            stickerCompose.isCopy = isAddSticker;
        }

        Bitmap originBitmap = tempDragImageEntity.mDragImage;
        // Only a height change triggers the point reset.
        if (originBitmap != null && tempDragImageEntity.mDragImageSrcPoint != null && originBitmap.getHeight() != bmp.getHeight()) {
            resetBitmapPoints(tempDragImageEntity, bmp);
        }
        tempDragImageEntity.mDragImage = bmp;
        if (applyImage != null) {
            tempDragImageEntity.mApplyImage = applyImage;
        }
        tempDragImageEntity.setMatrixValuesFromBackup();
        if (addEntity) {
            if (mDragEntitiesChangedListener != null) {
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
        }
        // Without an image rect, placement waits for updateDrawImageRect.
        if (srcImageRect != null) {
            updateDragImageInitMatrix(tempDragImageEntity, resetInitialScreenPosition, isCopy);
            postInvalidate();
        }
    }

    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    protected boolean mIsCopy = false;
}
