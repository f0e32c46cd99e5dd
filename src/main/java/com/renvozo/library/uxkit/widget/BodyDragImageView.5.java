package com.renvozo.library.uxkit.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 可拖拽和缩放的 ImageView
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {
    private PaintFlagsDrawFilter drawFilter;



    @Nullable
    public RectF srcImageRect;

    public Matrix bitmapMatrix;
    protected Bitmap displayBitmap;

    protected float mHeightScale = 0.4F;
    private RectF mShapeLeftBottomControlRect = new RectF();
    private RectF mShapeRightBottomControlRect = new RectF();

    public class StickerCompose {
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean isCopy;
        public boolean enabled;

        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy) {
            this.enabled = false;
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
        }

        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy, boolean enabled) {
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
            this.enabled = enabled;
        }
    }

    /**
     * Precondition: position must be a valid index into mStickerCompose, or get() throws. The
     * composite path runs only when both the compose list and the mask map are non-empty.
     * getDragImage may return null, and HashMap accepts null as a key.
     */
    protected Bitmap getComposeSticker(int position, Bitmap bitmap, boolean apply, int alpah) {
        Bitmap b;
        if (mStickerCompose.size() != 0 && mDragImageMaskMaps.size() != 0) {
            StickerCompose s = mStickerCompose.get(position);
            b = mDragImageMaskMaps.get(getDragImage(position));
            // With apply set on a copying compose, the mask is replaced by a drawn copy and stored
            // back under the same entity before compositing.
            if (apply && s.isCopy) {
                b = getBitmapByDraw(b, true);
                mDragImageMaskMaps.put(getDragImage(position), b);
            }

            Canvas canvas = s.canvas;
            // Wipes the previous composite so earlier frames don't show through the new one.
            canvas.drawPaint(mClearPaint);
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            canvas.setDrawFilter(drawFilter);
            mDragImagePaint.setAlpha(alpah);
            canvas.drawBitmap(bitmap, 0, 0, mDragImagePaint);

            if (b != null) {
                canvas.drawBitmap(b, 0, 0, mPaint);
            }
            // The shared paint goes back to opaque so later draws with it are unaffected.
            mDragImagePaint.setAlpha(255);

            return s.bitmap;
        }
        // On this path the paint keeps the requested alpha, so the caller's next draw with it uses
        // that alpha.
        mDragImagePaint.setAlpha(alpah);
        return bitmap;
    }

    /**
     * 获取[最近]的TypeEntity/Metarial
     */
    public DragImageEntity getCurrentDragImage() {
        if (isFirstRun && mCurrentTypeLastPosition >= 0) {
            return getDragImage(mCurrentTypeLastPosition);
        } else if (dragImageEntities.size() > 0) {
            if (isCurrentTypeEntity(dragImageEntities.get(dragImageEntities.size() - 1))) {
                return getDragImage(dragImageEntities.size() - 1);
            }
        }

        return null;
    }

    /**
     * 获取degree
     *
     * @param dragImageEntity Drag Entity
     */
    public float getDegree(@NonNull DragImageEntity dragImageEntity) {
        return dragImageEntity.mDragImageShowDegree;
    }

    public Bitmap getDisplayBitmap() {
        return this.displayBitmap;
    }

    /**
     * dragImage最大缩放比
     */
    protected float getDragEntityScaleMax(DragImageEntity typeEntity) {
        return typeEntity.mScaleMax;
    }

    /**
     * DragImage最小缩放比
     */
    protected float getDragEntityScaleMin(DragImageEntity typeEntity) {
        return typeEntity.mScaleMin;
    }

    public DragImageEntity getDragImage(int index) {
        if (index < 0 || dragImageEntities.size() <= index) {
            return null;
        }
        return dragImageEntities.get(index);
    }

    public ArrayList<DragImageEntity> getDragImageEntities() {
        return dragImageEntities;
    }

    public Bitmap getDragImageMask(DragImageEntity material) {
        return mDragImageMaskMaps.get(material);
    }

    public Paint getDragImagePaint() {
        return mDragImagePaint;
    }

    /**
     * The first mapping applies only the translation, to find the center at points[8] and
     * points[9]. Scale and rotation are then added around that center and the points are mapped
     * again. The half sizes use integer division, so a width of 101 shifts by 50, not 50.5.
     */
    public float[] getDragImagePointsWithoutBorder(DragImageEntity dragImageEntity) {
        Matrix matrix = new Matrix();
        float[] points = new float[10];
        matrix.postTranslate(dragImageEntity.mDragImageCenterPoint.x - dragImageEntity.mDragImage.getWidth() / 2,
                dragImageEntity.mDragImageCenterPoint.y - dragImageEntity.mDragImage.getHeight() / 2);
        matrix.mapPoints(points, dragImageEntity.mDragImageSrcPoint);
        float scale = dragImageEntity.mDragImageScale;
        // points[8], points[9] 为中心点
        matrix.postScale(scale, scale, points[8], points[9]);
        matrix.postRotate(dragImageEntity.mDragImageShowDegree, points[8], points[9]);
        matrix.mapPoints(points, dragImageEntity.mDragImageSrcPoint);
        return points;
    }

    /**
     * 获取最近的typeEntity的透明度
     */
    public int getDragImageTransparency() {
        // Returns 0 when there are no entities.
        if (dragImageEntities.size() < 1) {
            return 0;
        }

        return dragImageEntities.get(dragImageEntities.size() - 1).mAlpha;
    }

    /**
     * Lazily creates the history. A null entity gets a fresh item that is never stored. Because
     * the map is access-ordered, this lookup moves an existing entry to the end of its iteration
     * order.
     */
    public HistoryItem getEraseHistoryItem(DragImageEntity typeEntity) {
        HistoryItem historyItem = mHistoryItemMaps.get(typeEntity);
        if (historyItem == null) {
            historyItem = new HistoryItem();
            if (typeEntity != null) {
                mHistoryItemMaps.put(typeEntity, historyItem);
            }
        }
        return historyItem;
    }

    @Nullable
    public DragImageEntity getFirstDragImageEntity() {
        if (dragImageEntities == null || dragImageEntities.size() <= 0) {
            return null;
        }
        return dragImageEntities.get(0);
    }

    public float getHeightScale() {
        return this.mHeightScale;
    }

    /**
     * 以 srcImageRect 的宽度换算 drag img 的缩放比例
     *
     * @param dragImageEntity drag img
     * @return 缩放百分比, srcImageRect 为空时为 1
     */
    public float getScale(@NonNull DragImageEntity dragImageEntity, int flag) {
        // Returns 1 without srcImageRect. For example, scale 540, width 1080 and flag 1 give 0.5.
        return srcImageRect == null ? 1f
                : dragImageEntity.mDragImageScale / srcImageRect.width() * flag;
    }

    public List<StickerCompose> getStickerComposes() {
        return this.mStickerCompose;
    }

    public float getWidthScale() {
        return this.mWidthScale;
    }

    /**
     * Scans backward for the last entity whose type is neither 2 nor 3, caches it, and returns -1
     * when none qualifies.
     */
    public int initCurrentTypeLastPosition() {

        int index = -1;
        if (dragImageEntities.size() > 0) {
            for (int i = dragImageEntities.size() - 1; i >= 0; i--) {
                if (isCurrentTypeEntity(dragImageEntities.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        mCurrentTypeLastPosition = index;
        return index;
    }

    /**
     * 判断是否是当前[正确]的TypeEntity类型
     */
    public boolean isCurrentTypeEntity(DragImageEntity dragImageEntity) {
        return dragImageEntity.materialType != 2
                && dragImageEntity.materialType != 3;
    }

    /**
     * Coordinates are truncated to int before the hit test, so x = 10.9 is checked as 10. An empty
     * rect never matches.
     */
    public boolean isInChangeOkRect(float x, float y) {
        if (this.mShapeRightBottomControlRect == null || this.mShapeRightBottomControlRect.isEmpty()) {
            return false;
        }
        return this.mShapeRightBottomControlRect.contains((int) x, (int) y);
    }

    public boolean isInChangeRestRect(float x, float y) {
        if (this.mShapeLeftBottomControlRect == null || this.mShapeLeftBottomControlRect.isEmpty()) {
            return false;
        }
        return this.mShapeLeftBottomControlRect.contains((int) x, (int) y);
    }

    /**
     * Destination points are mapped through userScaleMatrix into view coordinates. The array needs
     * eight values with the corners in order around the quad, so that edges 0-1/2-3 and 4-5/6-7
     * face each other.
     */
    protected boolean isInDragViewRect(DragImageEntity dragImageEntity, float x, float y) {
        if (dragImageEntity == null || dragImageEntity.mDragImageDstPoint == null) {
            return false;
        }
        boolean inside = false;
        float[] points = new float[dragImageEntity.mDragImageDstPoint.length];
        userScaleMatrix.mapPoints(points, dragImageEntity.mDragImageDstPoint);
        // 点位于两组对边之间时即在四边形内
        if (isPointUpLine(points[0], points[1], points[2], points[3], x, y) ^
                isPointUpLine(points[4], points[5], points[6], points[7], x, y)) {
            if (isPointUpLine(points[2], points[3], points[4], points[5], x, y) ^
                    isPointUpLine(points[6], points[7], points[0], points[1], x, y)) {
                inside = true;
            }
        }
        return inside;
    }

    /**
     * Hit-tests only the last entity's borders. When several borders contain the point, the
     * highest index wins. Returns -1 when there are no entities or no hit.
     */
    public int isInEditBorderRect(float x, float y) {
        int index = -1;
        DragImageEntity currentDragImage = dragImageEntities.size() > 0 ? dragImageEntities.get(dragImageEntities.size() - 1)
                : null;
        if (currentDragImage == null) {
            return -1;
        }
        for (int borderIndex = 0; borderIndex < currentDragImage.mEditBorderDstPoint.size(); borderIndex++) {
            float[] points = (float[]) currentDragImage.mEditBorderDstPoint.get(borderIndex);
            if (isPointUpLine(points[0], points[1], points[2], points[3], x, y) ^
                    isPointUpLine(points[4], points[5], points[6], points[7], x, y)) {
                if (isPointUpLine(points[2], points[3], points[4], points[5], x, y)
                        ^ isPointUpLine(
                        points[6], points[7], points[0], points[1], x, y)) {
                    index = borderIndex;
                }
            }
        }
        return index;
    }

    public boolean isInTopLeftRect(float x, float y) {
        if (this.mTopLeftControlRect == null || this.mTopLeftControlRect.isEmpty()) {
            return false;
        }
        return this.mTopLeftControlRect.contains((int) x, (int) y);
    }

    public boolean isInTopRightRect(float x, float y) {
        if (this.mTopRightControlRect == null || this.mTopRightControlRect.isEmpty()) {
            return false;
        }
        return this.mTopRightControlRect.contains((int) x, (int) y);
    }

    /**
     * Redo is available when any entity has strokes beyond its position, i.e. strokes that were
     * undone.
     */
    public boolean isRedoEnabled() {
        for (Map.Entry<DragImageEntity, HistoryItem> next : mHistoryItemMaps.entrySet()) {
            HistoryItem value = next.getValue();
            if (value.strokes.size() > value.position) {
                return true;
            }
        }

        return false;
    }

    public boolean isSelectedMode() {
        return this.isSelectedMode;
    }

    /**
     * Undo needs at least one applied stroke, with position within the list and fewer than 10
     * undone strokes beyond it. For example, 12 strokes at position 3 leave 9 undone (true), while
     * position 2 leaves 10 (false).
     */
    public boolean isUndoEnabled() {
        List<Map.Entry<DragImageEntity, HistoryItem>> list = new ArrayList<>(mHistoryItemMaps.entrySet());
        ListIterator<Map.Entry<DragImageEntity, HistoryItem>> listIterator = list.listIterator(mHistoryItemMaps.size());
        for (Map.Entry<DragImageEntity, HistoryItem> next : mHistoryItemMaps.entrySet()) {
            HistoryItem value = next.getValue();
            if (value.position > 0
                    && value.strokes.size() >= value.position
                    && value.strokes.size() - value.position < 10) {
                return true;
            }
        }

        return false;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.drawFilter == null) {
            this.drawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        // Without srcImageRect nothing beyond the base ImageView drawing is produced.
        if (srcImageRect == null) {
            return;
        }
        canvas.save();
        canvas.setDrawFilter(this.drawFilter);
        canvas.clipRect(this.srcImageRect.left, this.srcImageRect.top,
                this.srcImageRect.right, this.srcImageRect.bottom);

        if (mDragImagePaint == null) {
            mDragImagePaint = new Paint();
            mDragImagePaint.setAntiAlias(true);
            mDragImagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mDragImagePaint.setFilterBitmap(true);
        }

        // The base image is always drawn opaque. The caller's alpha is restored afterwards because
        // getComposeSticker may have left it set.
        int alpha = mDragImagePaint.getAlpha();
        mDragImagePaint.setAlpha(255);
        canvas.drawBitmap(displayBitmap, bitmapMatrix, mDragImagePaint);
        mDragImagePaint.setAlpha(alpha);

        canvas.restore();
        // Drawn after restore, so the guide lines are not clipped to the image rect.
        if (isGuideLineEnabled) {
            if (showGuideLine) {
                drawGuildLine(canvas, this.srcImageRect.width(),
                        this.srcImageRect.height(), this.srcImageRect.left, this.srcImageRect.top);
            }
        }

        if (mSkinMaskBitmap != null) {
            Matrix matrix = new Matrix();
            if (mWhiteBitmap == null) {
                // Created once at the view's size with the display bitmap's config and reused on
                // later frames.
                mWhiteBitmap = Bitmap.createBitmap(this.getWidth(), getHeight(), displayBitmap.getConfig());
                mWhiteCanvas = new Canvas(mWhiteBitmap);
            }
            // Clears the previous frame's pixels from the reused offscreen bitmap.
            mWhiteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mWhiteCanvas.drawBitmap(displayBitmap,
                    bitmapMatrix, mDragImagePaint);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            drawEntitry(mWhiteCanvas, false);
            // 只保留皮肤蒙版覆盖的部分
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mWhiteCanvas.drawBitmap(mSkinMaskBitmap,
                    bitmapMatrix, paint);
            // Identity, because the offscreen bitmap is already in view coordinates.
            matrix.reset();
            // Ensures the composite is drawn with plain source-over blending.
            mDragImagePaint.setXfermode(null);
            canvas.drawBitmap(mWhiteBitmap,
                    matrix, mDragImagePaint);
            // Entities are drawn again on the view with the flag set, after the masked composite.
            drawEntitry(canvas, true);
        } else {
            drawEntitry(canvas, false);
        }
        drawEntityBorder(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawImageRect();
    }

    // 按访问顺序排列的擦除历史
    public LinkedHashMap<DragImageEntity, HistoryItem> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75F, true);

    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    private List<StickerCompose> mStickerCompose = new ArrayList<>();

    protected float mWidthScale = 0.5F;

    /**
     * position counts the applied strokes. Strokes at index position and beyond are the ones redo
     * can restore.
     */
    class HistoryItem {
        LinkedList<PathStroke> strokes;
        private int position;

        HistoryItem() {
            this.strokes = new LinkedList<>();
            this.position = 0;
        }
    }

    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();


    public int mCurrentTypeLastPosition = -1;

    public boolean isFirstRun = true;

    public boolean isSelectedMode = true;

    protected boolean isGuideLineEnabled = false;
    // 是否展示辅助线
    protected boolean showGuideLine = false;

    private Paint mPaint;
    private Paint mClearPaint;
    private Canvas mWhiteCanvas;
    public Bitmap mSkinMaskBitmap;
    private Bitmap mWhiteBitmap;
    private Paint mDragImagePaint;
    private Matrix userScaleMatrix;
    private Rect mTopLeftControlRect;
    private Rect mTopRightControlRect;

}
