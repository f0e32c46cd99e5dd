/*
 * Shows one sticker or text entity as a draggable image over a video frame, fitted into the padded
 * view area according to the source image size. applyEntity removes any existing entity, clones
 * the new one, renders a preview bitmap for it and hands that bitmap to the base class as its drag
 * image; refresh and flip calls re-render the same clone. Touches reach the registered
 * VideoStickerLayerListener first, through an OnTouchListener that works out where the finger went
 * down, and then the base class's own touch handling. A static weak reference to the newest
 * instance's bitmap cache lets the static preview helpers reuse rendered bitmaps.
 */
package com.renvozo.videoedit.edit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.library.uxkit.widget.DragImageLocationInfo;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerBaseView;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.pug.core.PugLog;
import com.renvozo.videoedit.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class VideoStickerLayerView extends StickerBaseView {
    /**
     * Points at the bitmapCache of the most recently constructed instance and is replaced in each
     * initView. It yields null before any instance exists or once that cache is collected, and the
     * helpers then render without caching.
     */
    private static WeakReference<Hashtable> previewBitmapCache;

    /**
     * Read by drawComposedSticker. CONTENT_AND_FRAME is the default, removeCurrentEntity switches
     * to NONE, and setDisplayMode changes it with a redraw.
     */
    public enum DISPLAY_MODE {
        NONE, CONTENT_AND_FRAME, FRAME_ONLY
        // no possible to show only content
    }

    /**
     * Where ACTION_DOWN landed, passed to the listener. When regions overlap, the content wins,
     * then top-left, top-right, rotate and copy.
     */
    public enum DOWN_ON {
        INSIDE_CONTENT, // on the content
        TOP_LEFT, // on the top-left point
        TOP_RIGHT, // on the top-right point
        COPY, // on the copy button
        ROTATE, // on the rotate & zoom button
        NONE // else
    }

    /**
     * Receives raw touch notifications from touchListener and a finished-drag report from
     * dragViewListener. With no listener set, none of them fire.
     */
    public interface VideoStickerLayerListener {
        void onTouchDown(DOWN_ON downOn, float finger_x, float finger_y);

        void onSecondaryTouchDown();

        void onTouchMove(MotionEvent event);

        void onTouchUp();

        /**
         * Called with true and the pointer id only when the entity focused at touch-down is still
         * the focused one when the base class reports its edit border touched.
         */
        void onDragFinished(boolean updateMode, int nPointerId);
    }

    private VideoStickerLayerListener listener = null;
    private DISPLAY_MODE displayMode = DISPLAY_MODE.CONTENT_AND_FRAME;
    /**
     * Clone of the applied entity. It is null when nothing is applied or its preview failed to
     * render, which makes refreshCurrentEntity return false.
     */
    private TextEntity currentEntity;
    /**
     * Focused drag entity captured on ACTION_DOWN, compared in onEditBorderTouched, and cleared
     * there or on ACTION_UP and ACTION_CANCEL.
     */
    private DragImageView.DragImageEntity firstDragEntity = null;

    /**
     * Source image size used by updateDrawImageRect to fit the content rect. It stays zero until
     * setImageSize is called, and while it is zero the fit is skipped.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Placeholder set as the default text of the first editable piece of template text entities;
     * loaded from resources in initView.
     */
    private String hintText = "";

    /**
     * Compares the first drag entity saved when the finger went down with the focused one when the
     * drag ends, and reports a finished drag only if they are the same.
     */
    private DragImageView.DragViewTouchListener dragViewListener = new DragImageView.DragViewTouchListener() {

        @Override
        public void onControlTouched() {
        }

        @Override
        public void onDragImageSelected(int position) {
        }

        @Override
        public void onTouchDown(float x, float y, float[] borderPoints) {
        }

        @Override
        public void onDragImageMoved(float[] floats) {
        }

        @Override
        public void onEraserPathFinished() {
        }

        @Override
        public void onTouchBegan() {
        }

        @Override
        public void onDragImageReleased(float[] floats) {
        }

        @Override
        public void onEditBorderTouched(int nPointerId) {
            if (listener != null) {
                DragImageView.DragImageEntity focusDragImageEntity = getFirstDragImageEntity();
                // Identity comparison: a drag that ends with a different entity focused than the
                // one focused at touch-down is not reported. Resetting afterwards means one
                // touch-down is reported at most once.
                if (firstDragEntity != null && firstDragEntity == focusDragImageEntity) {
                    listener.onDragFinished(true,nPointerId);
                }
                firstDragEntity = null;
            }
        }

        @Override
        public void onLongPress() {
        }

        @Override
        public void onLongPressEnd() {

        }
    };

    /**
     * Returns false for every event, so the view's onTouchEvent still runs after it. The listener
     * therefore sees each event before the base class handles it.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        // Values taken from the focused drag entity at ACTION_DOWN, or -1 each when no entity is
        // focused.
        private float scale;
        private float degree;
        private float[] dstPoint = new float[2];

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index, so a second finger arrives as
            // ACTION_POINTER_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                //正在拖动
                case MotionEvent.ACTION_MOVE:
                    if (listener != null) {
                        listener.onTouchMove(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (listener != null) {
                        listener.onSecondaryTouchDown();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        float x = event.getX();
                        float y = event.getY();
                        DOWN_ON downOn = DOWN_ON.NONE;
                        // isInDragViewRect returns an index that is non-negative on a hit. The
                        // checks run in order, so a point inside the content never counts as a
                        // control.
                        if (isInDragViewRect(false, x, y) >= 0) {
                            downOn = DOWN_ON.INSIDE_CONTENT;
                        } else if (isInTopLeftRect(x, y)) {
                            downOn = DOWN_ON.TOP_LEFT;
                        } else if (isInTopRightRect(x, y)) {
                            downOn = DOWN_ON.TOP_RIGHT;
                        } else if (isInRotateZoomRect(x, y)) {
                            downOn = DOWN_ON.ROTATE;
                        } else if (isInCopyRect(x, y)) {
                            downOn = DOWN_ON.COPY;
                        }
                        // Captured before the listener runs, so the entity compared later is the
                        // one focused when the finger landed, whatever the listener does.
                        firstDragEntity = getFirstDragImageEntity();
                        listener.onTouchDown(downOn, x, y);
                        // Read again after onTouchDown, so the values come from whatever entity is
                        // focused once the listener has run. Elements 8 and 9 of the destination
                        // point array are taken as stored.
                        DragImageView.DragImageEntity entity = getFirstDragImageEntity();
                        if (entity != null && entity.mDragImageDstPoint != null) {
                            dstPoint[0] = entity.mDragImageDstPoint[8];
                            dstPoint[1] = entity.mDragImageDstPoint[9];
                            scale = entity.mDragImageScale;
                            degree = entity.mDragImageShowDegree;
                        } else {
                            dstPoint[0] = -1;
                            dstPoint[1] = -1;
                            scale = -1;
                            degree = -1;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onTouchUp();
                    } else {
                        return false;
                    }
                    break;
            }
            return false;
        }
    };

    public VideoStickerLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoStickerLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    /**
     * Calls super for always-selected mode and for the drag listener because this class's
     * overrides of those setters throw, which keeps every other caller from changing them. The
     * static cache reference is repointed to this instance's bitmapCache.
     */
    private void initView() {
        super.setIsAlwaysInSelectedMode(true);
        super.setOnDragViewTouchListener(dragViewListener);
        setGuideLineEnable(true);

        setBisectionAndEdgeDetectionEnabled(true);
        setEdgeCrossingDetectionEnabled(true);
        Resources res = getContext().getResources();
        setBisectorEmphaseColor(res.getColor(R.color.color_bright_cyan));
        setTrisectorColor(res.getColor(R.color.white_40));

        setOnTouchListener(touchListener);

        previewBitmapCache = new WeakReference<Hashtable>(bitmapCache);
        hintText = getContext().getString(R.string.meitu_velnedor__img_click_input_text);
    }

    /**
     * Category id 6060 routes an entity to applySticker and to the plain preview renderer.
     */
    private static boolean isStickerEntity(TextEntity target) {
        return target.getCategoryId() == 6060;
    }

    /**
     * Category ids 6050 and 6051 route an entity to applyText and to the text preview renderer. An
     * entity matching neither category is rejected by applyEntity.
     */
    private static boolean isTextEntity(TextEntity target) {
        return target.getCategoryId() == 6050 ||
                target.getCategoryId() == 6051;
    }

    /**
     * Renders currentEntity with createPreviewBitmap, using the shared cache when it is reachable,
     * and installs the result with addDragImage. The new-entity flag is forced false while the
     * base class's mIsCopy is set, and the flip flag is passed along. Returns false, leaving the
     * drag image as it was, when there is no entity or no bitmap.
     */
    private boolean addPreviewDragImage(boolean isNewDrawImage, boolean newEntity, DragImageLocationInfo locationInfo) {
        if (currentEntity == null) {
            return false;
        }
        Bitmap previewImage = createPreviewBitmap(currentEntity, previewBitmapCache == null ? null : previewBitmapCache.get());
        if (previewImage == null) {
            PugLog.recordLevel1("VideoStickerLayerView", "getPreviewImage Bitmap null return false");
            return false;
        }
        addDragImage(isNewDrawImage, previewImage, locationInfo, newEntity && !mIsCopy, currentEntity.isUserOptHorizontalFlip);
        return true;
    }

    /**
     * Text counterpart of addPreviewDragImage: it renders with createTextPreviewBitmap and calls
     * setDragImage with piece rects.
     */
    private boolean setPreviewDragImage(boolean isNewDrawImage, boolean newEntity, DragImageLocationInfo locationInfo) {
        if (currentEntity == null) {
            return false;
        }
        Bitmap previewImage = createTextPreviewBitmap(currentEntity, previewBitmapCache == null ? null : previewBitmapCache.get());
        if (previewImage == null) {
            PugLog.recordLevel1("VideoStickerLayerView", "getPreviewImage Bitmap null return false");
            return false;
        }
        // Piece rects come from StickerTextUtils when the entity has a background bitmap or no
        // editable pieces. Otherwise one rect covers the whole preview; for example, a 300x80
        // preview gives the single rect 0,0,300,80.
        setDragImage(
                isNewDrawImage,
                previewImage,
                locationInfo,
                currentEntity != null ? (currentEntity.backgroundBitmap != null
                        || currentEntity.userOptEditableTextPieces == null || currentEntity.userOptEditableTextPieces.size() <= 0
                        ? StickerTextUtils.getInstance().getPieceRects(currentEntity, previewImage.getWidth(), previewImage.getHeight())
                        : new RectF[]{new RectF(0, 0, previewImage.getWidth(), previewImage.getHeight())}) : null,
                newEntity, true);
        return true;
    }

    /**
     * Changing the source size refits the content rect at once, but the refit does nothing until
     * the view has been measured.
     */
    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;

        updateDrawImageRect();
    }

    /**
     * Returning false tells the framework it may apply view alpha without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Shows the horizontal flip control for stickers. The clone is kept and redrawn only when its
     * preview renders; otherwise currentEntity goes back to null.
     */
    private void applySticker(TextEntity entity, boolean newEntity, DragImageLocationInfo locationInfo) {
        setNeedHorizontalFlipControlImage(true);
        currentEntity = (TextEntity) entity.clone();
        if (addPreviewDragImage(true, newEntity, locationInfo)) {
            textEntities.add(currentEntity);
            isFirstRun = false;
            invalidate();
        } else {
            currentEntity = null;
        }
    }

    private void applyText(TextEntity entity, boolean newEntity, DragImageLocationInfo locationInfo) {
        // Template text (no background image, with editable pieces) gets the hint as its first
        // piece's default text and hides the flip control. This writes into the caller's entity
        // before it is cloned.
        if (entity.backgroundImagePath == null
                && entity.editableTextPieces != null
                && entity.userOptEditableTextPieces != null
                && entity.userOptEditableTextPieces.size() > 0) {
            entity.userOptEditableTextPieces.get(0).defaultText = hintText;
            setNeedHorizontalFlipControlImage(false);
        } else {
            setNeedHorizontalFlipControlImage(true);
        }
        currentEntity = (TextEntity) entity.clone();
        // The clone is passed through StickerTextUtils.applyTextEntity before its preview is
        // rendered.
        StickerTextUtils.getInstance().applyTextEntity(currentEntity, "", false, true);
        if (setPreviewDragImage(true, newEntity, locationInfo)) {
            textEntities.add(currentEntity);
            isFirstRun = false;
            invalidate();
        } else {
            currentEntity = null;
        }
    }

    /**
     * deleteImage returns the removed drag image's position or a negative value, and the text
     * entity list is trimmed only when that index is in range. For example, position 0 with one
     * entity removes it, while position 2 with one entity removes nothing. The display mode drops
     * to NONE and stays there until setDisplayMode is called.
     */
    public void removeCurrentEntity() {
        if (getDragImageEntities().size() > 0) {
            int deletePosition = deleteImage();
            if (deletePosition > -1 && textEntities != null && textEntities.size() > deletePosition) {
                TextEntity deleteEntity = textEntities.remove(deletePosition);
            }
        }
        currentEntity = null;
        displayMode = DISPLAY_MODE.NONE;
        invalidate();
    }

    /**
     * Refresh content of the current entity.
     *
     * @param newEntity passed on to the drag image update
     * @return true             if the content is updated successfully; false if no content is
     * available
     */
    public boolean refreshCurrentEntity(boolean newEntity) {
        if (currentEntity == null) {
            return false;
        }
        // Text entities go through setPreviewDragImage and all others through addPreviewDragImage,
        // both with isNewDrawImage false and no location info.
        if (isTextEntity(currentEntity)) {
            return setPreviewDragImage(false, newEntity, null);
        } else {
            return addPreviewDragImage(false, newEntity, null);
        }
    }

    /**
     * Keeps at most one entity: the previous one is removed first even when the new entity is
     * neither a sticker nor text. In that case nothing is added and the category is logged at
     * level 3.
     */
    public void applyEntity(TextEntity entity, boolean newEntity, DragImageLocationInfo locationInfo) {
        removeCurrentEntity();
        if (isStickerEntity(entity)) {
            applySticker(entity, newEntity, locationInfo);
            PugLog.recordLevel1Format("VideoStickerLayerView", "applied a sticker: %d", entity.getMaterialId());
        } else if (isTextEntity(entity)) {
            applyText(entity, newEntity, locationInfo);
            PugLog.recordLevel1Format("VideoStickerLayerView", "applied a text: %d", entity.getMaterialId());
        } else {
            PugLog.recordLevel3Format("VideoStickerLayerView", "applied a weird entity: categoryId=%d materialId=%d",
                    entity.getCategoryId(), entity.getMaterialId());
        }
    }

    /**
     * Returns true for FRAME_ONLY and NONE and false for CONTENT_AND_FRAME. Because the method is
     * final, subclasses cannot change this mapping.
     */
    @Override
    protected final boolean drawComposedSticker(Canvas canvas, int index, Matrix identity, Paint paint) {
        return displayMode == DISPLAY_MODE.FRAME_ONLY || displayMode == DISPLAY_MODE.NONE;
    }

    /**
     * Always throws; getCurrentTextEntity returns the single entity this view holds.
     */
    @Override
    public ArrayList<TextEntity> getTextEntities() {
        throw new UnsupportedOperationException("VideoStickerLayerView dose not support multipal textEntities");
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setDisplayMode(DISPLAY_MODE newMode) {
        if (displayMode != newMode) {
            displayMode = newMode;
            invalidate();
        }
    }

    @Override
    public void updateDrawImageRect() {
        // Drawable area inside the padding; for example, a 1080-wide view with 20 px of padding on
        // each side gives 1040.
        int canvasWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int canvasHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int bitmapWidth = imageWidth;
        int bitmapHeight = imageHeight;

        // Any zero or negative size leaves srcImageRect untouched, so getContentRect and
        // getDragImageLocationInfo keep their previous or null state.
        if (canvasHeight > 0 && canvasWidth > 0 &&
                bitmapWidth > 0 && bitmapHeight > 0) {
            if (srcImageRect == null) {
                srcImageRect = new RectF();
            }
            // Cross-multiplying compares the aspect ratios without division: this holds exactly
            // when the image's width-to-height ratio exceeds the canvas's.
            if (bitmapWidth * canvasHeight > bitmapHeight * canvasWidth) {
                // Fits the full width and centers vertically. Example: a 1920x1080 image in a
                // 1080x1920 area gives scale = 0.5625 and height 607.5, and the top is
                // paddingTop + 656.25.
                float scale = 1.0f * canvasWidth / bitmapWidth;
                float width = canvasWidth;
                float height = scale * bitmapHeight;
                srcImageRect.set(getPaddingLeft(), getPaddingTop() + (canvasHeight - height) / 2, getPaddingLeft() + width, getPaddingTop() + (canvasHeight + height) / 2);
            } else {
                // Fits the full height and centers horizontally. Example: a 1080x1920 image in a
                // 1920x1080 area gives 1080*1080 < 1920*1920, so scale = 0.5625, width 607.5 and
                // left paddingLeft + 656.25. Equal aspect ratios land here and fill both
                // dimensions.
                float scale = 1.0f * canvasHeight / bitmapHeight;
                float width = scale * bitmapWidth;
                float height = canvasHeight;
                srcImageRect.set(getPaddingLeft() + (canvasWidth - width) / 2, getPaddingTop(), getPaddingLeft() + (canvasWidth + width) / 2, getPaddingTop() + height);
            }

            // The guidelines are placed over the fitted content rect, not over the whole view.
            if (isGuideLineEnabled) {
                updateBisectionGuidelines(srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
                updateTrisectionGuidelines(srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
            }
            invalidate();
        }
    }

    /**
     * Get current content rect.
     *
     * @param target the output, can be null
     * @return {@link #srcImageRect} copied
     */
    public RectF getContentRect(RectF target) {
        // A null target gets a fresh RectF. Before layout has produced srcImageRect, the target is
        // returned unchanged and the miss is logged.
        if (target == null) {
            target = new RectF();
        }
        if (srcImageRect != null) {
            target.set(srcImageRect);
        } else {
            PugLog.recordLevel4("VideoStickerLayerView", "getContentRect srcImageRect == null");
        }
        return target;
    }

    /**
     * Describes the focused image relative to the content rect. The base width is the rect width,
     * and the initial width is the bitmap width times its scale (200 px at scale 1.5 gives 300).
     * The center is offset by the rect's top-left corner (center 500,700 with the rect at 40,100
     * gives 460,600). Returns null before layout or when no image is focused.
     */
    public DragImageLocationInfo getDragImageLocationInfo() {
        if (srcImageRect == null) {
            return null;
        }
        DragImageView.DragImageEntity entity = getFirstDragImageEntity();
        DragImageLocationInfo result = null;
        if (entity == null || entity.mDragImage == null) {
            result = null;
        } else {
            result = new DragImageLocationInfo();
            float scale = entity.mDragImageScale;
            result.setMBaseWidth(srcImageRect.width());
            result.setMInitialDegree(entity.mDragImageDegree);
            result.setMInitialWidth(entity.mDragImage.getWidth() * scale);
            result.setMInitialCenterPoint(new PointF(entity.mDragImageCenterPoint.x - srcImageRect.left, entity.mDragImageCenterPoint.y - srcImageRect.top));
        }
        return result;
    }

    @Override
    public TextEntity getCurrentTextEntity() {
        return currentEntity;
    }

    /**
     * @return whether the current entity is flipped after toggling
     */
    public boolean toggleHorizontalFlip(boolean newEntity) {
        currentEntity.isUserOptHorizontalFlip = !currentEntity.isUserOptHorizontalFlip;
        if (isStickerEntity(currentEntity)) {
            addPreviewDragImage(false, newEntity, null);
        } else if (isTextEntity(currentEntity)) {
            setPreviewDragImage(false, newEntity, null);
        }
        return currentEntity.isUserOptHorizontalFlip;
    }

    /**
     * Static entry point usable without a view. Text entities are rendered afresh and uncached by
     * renderSpecialBitmap; other entities go through createPreviewBitmap with the shared cache
     * when it is still reachable.
     */
    public static Bitmap getPreviewBitmap(TextEntity entity) {
        if (isTextEntity(entity)) {
            return renderSpecialBitmap(entity);
        }
        Hashtable previewBitmapCache = null;
        WeakReference<Hashtable> bitmapCacheReference = VideoStickerLayerView.previewBitmapCache;
        if (bitmapCacheReference != null) {
            previewBitmapCache = bitmapCacheReference.get();
        }
        return createPreviewBitmap(entity, previewBitmapCache);
    }

    /**
     * Draws only the entity's background bitmap, scaled to fit and centered. Example: a 200x100
     * entity on a 400x400 canvas gives scale min(2, 4) = 2; translating by (100,150) and then
     * scaling about (200,200) maps the entity to 0..400 by 100..300. Callers here pass the
     * entity's own size, so the scale is 1.
     */
    private static void drawEntityToCanvas(TextEntity srcEntity,
                                           Canvas canvas,
                                           int canvasWidth,
                                           int canvasHeight) {
        if (srcEntity == null) {
            return;
        }
        // Restoring to the saved count leaves the caller's canvas transform as it was.
        int saveCount = canvas.save();

        float widthScale = 1.0f * canvasWidth / srcEntity.width;
        float scale = Math.min(widthScale, 1.0f * canvasHeight / srcEntity.height);
        canvas.scale(scale, scale, canvasWidth / 2f, canvasHeight / 2f);
        PugLog.recordLevel1("gwtest", "viewWidth:" + canvasWidth + ",viewHeight:" + canvasHeight);
        canvas.translate((canvasWidth - srcEntity.width) / 2f, (canvasHeight - srcEntity.height) / 2f);

        if (srcEntity.backgroundBitmap != null && !srcEntity.backgroundBitmap.isRecycled()) {
            // Mirroring: a scale of -1 on x flips the bitmap around x = 0, and the post-translate
            // by the bitmap width W shifts it back, so x = 0 maps to W and x = W maps to 0.
            if (srcEntity.isUserOptHorizontalFlip) {
                Matrix matrix = new Matrix();
                matrix.reset();
                matrix.setScale(-1.0f, 1.0f);
                matrix.postTranslate(srcEntity.backgroundBitmap.getWidth(), 0.0f);
                canvas.drawBitmap(srcEntity.backgroundBitmap, matrix, null);
            } else {
                canvas.drawBitmap(srcEntity.backgroundBitmap, 0f, 0f, null);
            }
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Runs the entity through StickerTextUtils.applyTextEntity, then draws it at its own width and
     * height truncated to int. The result is never cached.
     */
    private static Bitmap renderSpecialBitmap(TextEntity srcEntity) {

        StickerTextUtils.getInstance().applyTextEntity(srcEntity, null, true, false);
        Bitmap renderBitmap = Bitmap.createBitmap((int) srcEntity.width, (int) srcEntity.height, Bitmap.Config.ARGB_8888);
        // draw the background with the original width and height
        Canvas canvas = new Canvas(renderBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        StickerTextUtils.getInstance().drawEntity(srcEntity, true, canvas, (int) srcEntity.width, (int) srcEntity.height);
        return renderBitmap;
    }

    /**
     * @param editRect image content DrawImageRect
     * @return the location info centered at the given point, relative to editRect
     */
    public static DragImageLocationInfo createLocationInfo(RectF editRect, int previewHeight, float previewScale,
                                                           float previewMarginRate, float centerX, float centerY) {
        // previewHeight times previewScale is passed along with the rect width, the margin rate
        // and a CENTER position; for example, height 200 at scale 0.5 gives 100. The center point
        // is converted to editRect-relative coordinates, as in getDragImageLocationInfo.
        DragImageLocationInfo result = new DragImageLocationInfo(editRect.width(),
                previewMarginRate, previewHeight * previewScale, DragImageView.NinePatchPosition.CENTER);
        result.setMInitialCenterPoint(new PointF(centerX - editRect.left, centerY - editRect.top));
        return result;
    }

    /**
     * Returns null for a null or zero-sized entity, and for one with no background and no text
     * pieces. Cache entries are weak, so a hit needs a bitmap that is still referenced and not
     * recycled. A miss renders a new bitmap at the entity's truncated size and stores it under the
     * same key.
     */
    private static Bitmap createPreviewBitmap(TextEntity srcEntity, Hashtable<Integer, WeakReference<Bitmap>> bitmapCache) {
        if (srcEntity == null || srcEntity.width == 0 || srcEntity.height == 0) {
            return null;
        }
        if (srcEntity.backgroundBitmap == null &&
                (srcEntity.userOptEditableTextPieces == null || srcEntity.userOptEditableTextPieces.size() <= 0)
                &&
                (srcEntity.userOptUneditableTextPieces == null || srcEntity.userOptUneditableTextPieces.size() <= 0)) {
            return null;
        }
        // Stays -1 only when there is no cache, and is then never used.
        int cacheKey = -1;
        if (bitmapCache != null) {
            cacheKey = StickerBaseView.buildCacheKey(srcEntity);
            WeakReference<Bitmap> weakReference = bitmapCache.get(cacheKey);
            Bitmap bitmap = weakReference != null ? weakReference.get() : null;
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        // create an new bitmap
        Bitmap resultBitmap = Bitmap.createBitmap((int) srcEntity.width, (int) srcEntity.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(resultBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        drawEntityToCanvas(srcEntity, canvas, (int) srcEntity.width, (int) srcEntity.height);

        if (bitmapCache != null) {
            bitmapCache.put(cacheKey, new WeakReference<Bitmap>(resultBitmap));
        }
        return resultBitmap;
    }

    /**
     * Unlike createPreviewBitmap, it does not reject zero entity sizes up front. Without a
     * background bitmap the result is sized to the first text piece, preferring an editable one;
     * with a background, the whole entity is drawn through StickerTextUtils. The result is cached
     * the same way, keyed by buildCacheKey.
     */
    public static Bitmap createTextPreviewBitmap(TextEntity srcEntity, Hashtable<Integer, WeakReference<Bitmap>> bitmapCache) {
        if (srcEntity == null) {
            return null;
        }
        if (srcEntity.backgroundBitmap == null &&
                (srcEntity.userOptEditableTextPieces == null || srcEntity.userOptEditableTextPieces.size() <= 0)
                &&
                (srcEntity.userOptUneditableTextPieces == null || srcEntity.userOptUneditableTextPieces.size() <= 0)) {
            return null;
        }
        int cacheKey = -1;
        if (bitmapCache != null) {
            cacheKey = StickerBaseView.buildCacheKey(srcEntity);
            WeakReference<Bitmap> weakReference = bitmapCache.get(cacheKey);
            Bitmap bitmap = weakReference != null ? weakReference.get() : null;
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        Bitmap resultBitmap = null;
        // create an new bitmap
        if (srcEntity.backgroundBitmap == null) {
            //模版文字
            RectF pieceRectF;
            TextEntity.AreaTextEntity piece;
            if (srcEntity.userOptEditableTextPieces != null && srcEntity.userOptEditableTextPieces.size() > 0) {//可编辑和不可编辑的
                piece = srcEntity.userOptEditableTextPieces.get(0).copy();
            } else {//只能阅读不能编辑的
                piece = srcEntity.userOptUneditableTextPieces.get(0).copy();
            }
            if (piece == null) {
                return null;
            }
            pieceRectF = piece.contentFrame;
            if (pieceRectF == null) {
                return null;
            }
            // Moving the frame to the origin lines up the bitmap size with the drawing position;
            // for example, a frame at (50,30) of size 120x40 becomes 0,0,120,40 and yields a
            // 120x40 bitmap.
            pieceRectF.offsetTo(0, 0);
            resultBitmap = Bitmap.createBitmap((int) piece.contentFrame.width(), (int) piece.contentFrame.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            //判断是否需要显示拼音
            if (piece.mIsNeedShowPinyin) {
                // The boolean tells drawPinyinPiece whether the entity's scenario is
                // PICTURE_VELNEDOR.
                StickerTextUtils.getInstance().drawPinyinPiece(canvas, srcEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, piece);
            } else {
                StickerTextUtils.getInstance().drawTextPiece(canvas, srcEntity, piece);
            }
        } else {//主题文字
            resultBitmap = Bitmap.createBitmap((int) srcEntity.width, (int) srcEntity.height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            StickerTextUtils.getInstance().drawEntity(srcEntity, false, canvas, (int) srcEntity.width, (int) srcEntity.height);
        }
        if (bitmapCache != null) {
            bitmapCache.put(cacheKey, new WeakReference<Bitmap>(resultBitmap));
        }
        return resultBitmap;
    }

    /**
     * Always throws, so outside code cannot replace dragViewListener, which drives onDragFinished;
     * initView installs it through super.
     */
    @Override
    @Deprecated
    public void setOnDragViewTouchListener(DragImageView.DragViewTouchListener l) {
        throw new UnsupportedOperationException("VideoStickerLayerView dose not support register this listener");
    }

    /**
     * Always throws; initView sets always-selected mode through super instead.
     */
    @Override
    public void setIsAlwaysInSelectedMode(boolean isAlwaysSelected) {
        throw new UnsupportedOperationException("VideoStickerLayerView dose not support changing this mode");
    }

    /**
     * Always throws, so the selection mode cannot be changed from outside.
     */
    @Override
    public void setSelectedMode(boolean selectedMode) {
        throw new UnsupportedOperationException("VideoStickerLayerView dose not support changing this mode");
    }

    /**
     * Passing null stops all listener callbacks; ACTION_UP then returns false early, the same
     * value as for any other event.
     */
    public void setVideoStickerLayerListener(VideoStickerLayerListener listener) {
        this.listener = listener;
    }

    /**
     * super runs first, so any base-class callback fired while handling ACTION_UP or ACTION_CANCEL
     * still sees firstDragEntity. Clearing it afterwards keeps a stale entity from matching in the
     * next gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                firstDragEntity = null;
                break;
        }
        return ret;
    }
}
