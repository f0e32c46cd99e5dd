/*
 * Splits the source bitmap into consecutive strips and stretches the strips that carry a nonzero
 * weight along one axis, first as a live preview and then baked into a new bitmap. onBitmapChanged
 * points the RectSliceHelper at the bitmap bounds, and setSliceBounds cuts the strips and hands
 * them to each StretchSlice. applyStretchOffset turns one shared offset into per-strip pixel
 * growth, caps it at the size limit and marks the effect pending. drawImage then draws the
 * stretched strips, and applyIfPending renders them into a bitmap that replaces the source. The
 * bitmap must be set before the bounds, and the bounds before an offset is applied.
 */
package com.renvozo.meitupic.modularbeautify.stretch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector;

import effect.PreviewEffect;
import effect.PreviewEffectData;
import ui.BitmapUtils;
import logging.Logger2;

import java.util.ArrayList;

/**
 * 线性形变特效.
 */

public class EffectLinearStretch extends PreviewEffect {



    /**
     * 形变变化监听器.
     */
    public interface StretchListener {
        /**
         * 形变值发生变化时调用.
         *
         * @param stretch Stretch实例
         */
        void onStretchChanged(EffectLinearStretch stretch);

        /**
         * 形变值过大产生越界时，进行调整以适应图片的回调.
         *
         * @param stretch           Stretch实例
         * @param adjustedPixelSize 调整后的形变偏移量
         */
        void onAutoFit(EffectLinearStretch stretch, float adjustedPixelSize);

        /**
         * 刷新期间每绘制一个切块时会调用此方法.
         * @param stretch Stretch实例
         * @param r 当前的绘制矩形
         * @param index 当前的位置
         */
        void onSliceDrawn(EffectLinearStretch stretch, Rect r, int index);
    }


    /**
     * Error thrown out of setSliceBounds, which raises only ERR_ENTIRE_RECT_NOT_SET and
     * ERR_SLICE_UNAVAILABLE.
     */
    public class InvalidStretchParameterException extends Exception {

        public static final int ERR_SLICE_COUNT_INVALID = 1;
        public static final int ERR_SLICE_UNAVAILABLE = 2;
        public static final int ERR_ENTIRE_RECT_NOT_SET = 3;
        public static final int ERR_STRETCH_RECT_NOT_SET = 4;
        public static final int ERR_STRETCH_RECT_OUT_BOUND = 5;


        private int mErrorType;

        public InvalidStretchParameterException(String detailMessage, int errorType) {
            super(detailMessage);
            mErrorType = errorType;
        }

        public int getErrorType() {
            return mErrorType;
        }
    }

    /**
     * Axis selector: 2 takes the vertical path in drawImage, applyIfPending and
     * applyStretchOffset, and in StretchSlice.computeRect; any other value takes the horizontal
     * path.
     */
    private int orientation =2;

    /**
     * 形变是否已设置、等待绘制或计算(applyStretchOffset后为true).
     */
    private boolean pending = false;

    /**
     * Set while the screen shows the original for comparison: the live slices are not drawn.
     */
    private boolean paused = false;

    /**
     * 是否已经执行过特效贴图的计算.
     */
    private boolean computed = false;

    /**
     * 是否处于特效刷新阶段(reapplyStretch后、下一次绘制前为true).
     */
    private boolean refreshing = false;

    /**
     * Results of the last bake that passed its check: where the stretched strip began and ended,
     * as fractions of the covered span, and its new-to-old length. reset zeroes them.
     */
    private float startRatio = 0f;
    private float endRatio = 0f;
    private float scale = 0f;

    /**
     * 实时形变的偏移量.
     */
    private float stretchOffset = 0f;

    /**
     * One StretchSlice per strip, in order; index i matches sliceHelper.getSlice(i).
     */
    private ArrayList<StretchSlice> slices;

    private int sliceCount;

    /**
     * 形变总体像素大小偏移量.
     */
    private int totalOffset = 0;

    /**
     * Caps the stretched length (bitmap height plus totalOffset) on the vertical axis; it starts
     * at the owner's height, and -1 disables the cap. Nothing in this class moves
     * maxHorizontalSize away from -1.
     */
    private int maxVerticalSize = -1;
    private int maxHorizontalSize = -1;
    /**
     * View-coordinate edges at which drawn strips are cut off; -1 means no cut.
     */
    private int verticalLimit = -1;
    private int horizontalLimit = -1;


    /**
     * Where the last drawVertical or drawHorizontal pass ended, in view coordinates; -1 until one
     * has run.
     */
    private int bottomEdge = -1;
    private int rightEdge = -1;
    /**
     * Set when the last applyStretchOffset reached the size cap and cut totalOffset to fit;
     * reapplyStretch reads it together with fitApplied.
     */
    private boolean overflowed = false;
    private boolean lastClamped = false;


    /**
     * Built with its vertical flag set, so it cuts the entire rect along its height.
     */
    private RectSliceHelper sliceHelper;

    private StretchListener listener;

    /**
     * 溢出后是否已经重新应用过形变,避免重复处理.
     */
    private boolean fitApplied = false;

    /**
     * 经过边界检查时，是否强制限制了某一块slice的幅度.
     */
    private boolean slotClamped = false;


    /**
     * Indices whose StretchSlice gets weight 1; the constructor puts exactly one index here.
     */
    private ArrayList<Integer> selectedIndices;

    /**
     * The strip objects exist before any bitmap is known; their rects stay null until
     * setSliceBounds runs, and reset leaves the effect idle.
     */
    public EffectLinearStretch(CompoundEffectPreview owner, int orientation, int sliceCount, int sliceSelected) {
        super(owner);
        this.sliceCount = sliceCount;
        this.selectedIndices = new ArrayList<>(1);
        selectedIndices.add(sliceSelected);

        this.orientation = orientation;
        maxVerticalSize = owner.getHeight();

        initSliceHelper();
        initSlices();

        reset();
    }


    private void initSliceHelper() {
        sliceHelper = new RectSliceHelper(sliceCount, true);
    }

    /**
     * Strip i gets weight 1 if selected and 0 otherwise, so only the selected strip grows when an
     * offset is applied.
     */
    private void initSlices() {
        slices = new ArrayList<>(sliceCount);

        for (int i = 0; i < sliceCount; i++) {
            slices.add(new StretchSlice(orientation, selectedIndices.contains(i) ? 1f : 0));
        }
    }

    /**
     * Horizontal counterpart of tryFitVertical: renders the strips side by side at their stretched
     * widths into a bitmap widened by totalOffset. It applies no length limit, and an endRatio of
     * exactly 1 fails its check.
     */
    private boolean tryFitHorizontal() {
        // Shrinks the layout's minimal padding by half the growth, the same half-growth shift
        // drawHorizontal uses; this happens before the check, so it stays changed even when false
        // is returned.
        detailLayout.setMinimalHorizontalPadding(detailLayout.getMinimalHorizontalPadding() - totalOffset / 2);

        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + totalOffset, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        int offset = 0;
        int sliceY = 0;

        int start = 0, end = 0, offsetStart = 0, offsetEnd = 0;

        int fromLeft = 0;
        for (int i = 0; i < sliceCount; i++) {
            StretchSlice s = slices.get(i);
            Rect r = s.getRect();
            Rect rect = s.computeRect(stretchOffset);

            Rect newRect = new Rect(offset, rect.top, offset + rect.width(), rect.top + rect.height());

            if (i == 0) {
                fromLeft = r.left;
            }
            // Records the last strip with a positive weight: its source span and its stretched
            // span.
            if (slices.get(i).getRatio() > 0) {
                start = r.left;
                end = r.right;
                offsetStart = rect.left;
                offsetEnd = rect.right;
            }
            c.drawBitmap(bitmap, r, newRect, paint);
            sliceY = r.right;
            offset = newRect.right;
        }

        float d = sliceY - fromLeft;
        float startRatio = (start / d);
        float endRatio = (end / d);
        float scale = (float) (offsetEnd - offsetStart) / (end - start);

        // The pending preview ends here whether or not the result is kept; a false return leaves
        // the source bitmap unchanged.
        computed = true;
        pending = false;

        if (endRatio < 1 && startRatio < 1 && startRatio < endRatio && scale >= 0) {
            this.startRatio = startRatio;
            this.endRatio = endRatio;
            this.scale = scale;
            // onBitmapChanged resets totalOffset to 0 and clears the helper's strips, so
            // setSliceBounds must run again before the next applyStretchOffset.
            onBitmapChanged(out);
            return true;
        }

        return false;
    }


    /**
     * Bakes the pending vertical stretch by stacking each source strip, at its stretched height,
     * from the top of a bitmap that is totalOffset taller. Example: height 1000, strips 0..300,
     * 300..600 and 600..1000, middle weight 1, stretchOffset 150. The middle strip becomes
     * 300..750, so startRatio is 0.3, endRatio 0.6 and scale 450/300 = 1.5, and the check passes.
     */
    private boolean tryFitVertical() {
        // Derived from verticalLimit by subtracting the view's Y offset and half of totalOffset;
        // strips are cut at it only when verticalLimit is not -1.
        int verticalLimitLocal = verticalLimit - (int) viewInfo.getOffsetY();

        verticalLimitLocal -= totalOffset / 2;

        detailLayout.setMinimalVerticalPadding(detailLayout.getMinimalVerticalPadding() - totalOffset / 2);

        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + totalOffset, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        int offset = 0;
        int sliceX = 0;

        int start = 0, end = 0, offsetStart = 0, offsetEnd = 0;

        int fromTop = 0;
        for (int i = 0; i < sliceCount; i++) {
            StretchSlice s = slices.get(i);
            Rect r = s.getRect();
            Rect rect = s.computeRect(stretchOffset);

            int bottom = offset + rect.height();

            // Each strip starts where the previous one ended in the output bitmap.
            Rect newRect = new Rect(rect.left, offset, rect.left + rect.width(), verticalLimit != -1 && bottom > verticalLimitLocal ? verticalLimitLocal : bottom);

            if (i == 0) {
                fromTop = r.top;
            }
            // If several strips carry weight, the last one wins; computeRect keeps the top edge,
            // so offsetStart equals start.
            if (slices.get(i).getRatio() > 0) {
                start = r.top;
                end = r.bottom;
                offsetStart = rect.top;
                offsetEnd = rect.bottom;
            }
            c.drawBitmap(bitmap, r, newRect, paint);
            sliceX = r.bottom;
            offset = newRect.bottom;
        }

        // The covered source span, from the first strip's top to the last strip's bottom; when the
        // strips cover the bitmap, it equals the bitmap height.
        float d = sliceX - fromTop;
        float startRatio = (start / d);
        float endRatio = (end / d);
        float scale = (float) (offsetEnd - offsetStart) / (end - start);

        computed = true;
        pending = false;
        Logger2.debug("EffectLinearStretch", "Save: " + " end ratio: " + endRatio + " start ratio: " + startRatio + " scale: " + scale);

        // Keeps the result only when both ratios are at most 1, start lies before end and the
        // scale is not negative; otherwise false is returned and out is discarded.
        if (endRatio <= 1 && startRatio <= 1 && startRatio < endRatio && scale >= 0) {
            this.startRatio = startRatio;
            this.endRatio = endRatio;
            this.scale = scale;
            Logger2.debug("EffectLinearStretch", "Fit bitmap");
            onBitmapChanged(out);
            return true;
        }
        Logger2.debug("EffectLinearStretch", "Not  Fit bitmap");

        return false;
    }

    /**
     * Live preview along X: strips are laid left to right at their stretched widths, starting half
     * the growth left of the image offset so the result stays centred; the final right edge goes
     * to rightEdge.
     */
    private void drawHorizontal(Canvas canvas) {
        //抽取一部分偏移出来，让形变居中.
        int offset = (int) viewInfo.getOffsetX() - totalOffset / 2;

        int top = (int) viewInfo.getOffsetY();

        for (int i = 0; i < sliceCount; i++) {
            StretchSlice s = slices.get(i);
            Rect r = s.getRect();
            int right;
            // The right edge is cut at horizontalLimit when one is set; each strip's source rect
            // is scaled into this destination.
            Rect newRect = new Rect(offset, top, (right = offset + s.computeRect(stretchOffset).width()) > horizontalLimit && horizontalLimit != -1 ? horizontalLimit : right,
                    top + s.computeRect(stretchOffset).height());

            if (refreshing && listener != null) {
                listener.onSliceDrawn(this, newRect, i);
            }

            // With a null canvas the strip is skipped, but the offsets still advance, so rightEdge
            // is still updated.
            if (canvas != null) {
                canvas.drawBitmap(bitmap, r, newRect, paint);
            } else {
                Logger2.error("EffectLinearStretch", "Canvas is null.");
            }
            offset = newRect.right;
        }
        rightEdge = offset;
    }

    /**
     * Vertical preview: strips are stacked downward from half the growth above the image offset.
     * For example, with totalOffset 200 the stack starts 100 px higher, so the image grows 100 px
     * at each end. The final bottom goes to bottomEdge.
     */
    private void drawVertical(Canvas canvas) {
        int offset = (int) viewInfo.getOffsetX();

        int top = (int) viewInfo.getOffsetY() - totalOffset / 2;

        for (int i = 0; i < sliceCount; i++) {
            StretchSlice s = slices.get(i);
            Rect r = s.getRect();
            int bottom;
            Rect newRect = new Rect(offset, top, offset + s.computeRect(stretchOffset).width(), (bottom = top + s.computeRect(stretchOffset).height()) > verticalLimit && verticalLimit != -1 ? verticalLimit : bottom);

            // Only the first draw after reapplyStretch reports strips to onSliceDrawn, since
            // drawImage clears refreshing after that draw.
            if (refreshing && listener != null) {
                listener.onSliceDrawn(this, newRect, i);
            }
            if (canvas != null) {
                canvas.drawBitmap(bitmap, r, newRect, paint);
            } else {
                Logger2.debug("EffectLinearStretch", "Canvas is null.");
            }
            top = newRect.bottom;
        }
        bottomEdge = top;
    }

    /**
     * The touch handlers return false, so this effect consumes no touch events; the stretch comes
     * only from applyStretchOffset.
     */
    @Override
    public boolean onTouchDown(MotionEvent event, TouchGestureDetector.TouchState touchState) {
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent event, TouchGestureDetector.TouchState touchState) {
        return false;
    }

    @Override
    public boolean onTouchUp(MotionEvent event, TouchGestureDetector.TouchState touchState) {
        return false;
    }

    public boolean onTouchCancel(MotionEvent event, TouchGestureDetector.TouchState touchState) {
        return false;
    }

    @Override
    public boolean onPointerDown(MotionEvent event, TouchGestureDetector.TouchState touchState) {
        return false;
    }

    /**
     * While a stretch is pending and no comparison is shown, the strips replace the normal image
     * draw; otherwise the base class draws.
     */
    @Override
    public boolean drawImage(Canvas canvas) {
        if (pending && !paused) {
            if (orientation == 2) {
                drawVertical(canvas);
            } else {
                drawHorizontal(canvas);
            }

            // refreshing lasts for exactly one draw.
            if (refreshing) {
                refreshing = false;
            }
            return true;
        }
        return super.drawImage(canvas);
    }

    /**
     * No overlay is drawn on top of the image.
     */
    @Override
    public boolean drawEffect(Canvas canvas) {
        return false;
    }

    /**
     * postInvalidate lets this be called from a thread other than the UI thread.
     */
    public void invalidatePreview() {
        detailLayout.postInvalidate();
    }


    public float getEndRatio() {
        return endRatio;
    }

    public float getScale() {
        return scale;
    }

    public float getStartRatio() {
        return startRatio;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getTotalOffset() {
        return totalOffset;
    }

    /**
     * Null or recycled bitmaps are ignored. Accepting a bitmap drops the pending growth and points
     * the helper at the new bounds, which clears its strips.
     */
    @Override
    public void onBitmapChanged(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            super.onBitmapChanged(b);
            totalOffset = 0;
            this.sliceHelper.setEntireRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
    }

    @Override
    protected PreviewEffectData onCreateEffectData(Bitmap b) {
        return createEffectData(b);
    }

    public boolean isComputed() {
        return computed;
    }

    public boolean isOverflowed() {
        return overflowed;
    }

    /**
     * Returns to idle without touching the bitmap, the strip rects or totalOffset; with pending
     * false, drawImage falls back to the base drawing.
     */
    public void reset() {
        this.pending = false;
        this.computed = false;
        this.refreshing = false;

        this.startRatio = 0f;
        this.endRatio = 0f;
        this.scale = 0f;
        this.stretchOffset = 0f;
        overflowed = false;


        fitApplied = false;
        lastClamped = false;
        slotClamped = false;
    }

    /**
     * Returns false when nothing is pending or when the bake's check fails.
     */
    public boolean applyIfPending() {
        if (pending) {
            if (orientation == 2) {
                return tryFitVertical();
            } else {
                return tryFitHorizontal();
            }
        }
        return false;
    }

    public void setPreviewing(boolean previewing) {
        paused = previewing;
    }

    /**
     * -1 removes the cap; the new value takes effect on the next applyStretchOffset.
     */
    public void setMaxVerticalSize(int maxVerticalSize) {
        this.maxVerticalSize = maxVerticalSize;
    }

    public void setListener(StretchListener listener) {
        this.listener = listener;
    }

    public void notifyChanged() {
        if(listener!=null){
            listener.onStretchChanged(this);
        }
    }

    /**
     * Re-runs applyStretchOffset with the current offset and flags the next draw as a refresh.
     * After an overflow only one such rerun happens: fitApplied then blocks further reruns until
     * an apply that stays under the cap, or reset, clears it.
     */
    public void reapplyStretch() {

        if (!overflowed || !fitApplied) {
            refreshing = true;
            applyStretchOffset(stretchOffset);
            if (overflowed) {
                fitApplied = true;
            }
        }
    }

    public int getBottomEdge() {
        return bottomEdge;
    }

    /**
     * Does nothing when the bitmap is unavailable. Each strip's size is read from sliceHelper, so
     * setSliceBounds must have filled it after the last bitmap change.
     */
    public void applyStretchOffset(float newVal) {


        if (!BitmapUtils.isAvailable(bitmap)) {
            return;
        }

        boolean isVertical = orientation == 2;

        stretchOffset = newVal;
        pending = true;
        totalOffset = 0;
        for (int i = 0; i < sliceCount; i++) {

            // Pixel growth is the offset times the strip's weight, truncated toward zero; weight 0
            // gives 0.
            int offset = slices.get(i).toPixels(stretchOffset);

            int bitmapDimension = isVertical ? sliceHelper.getSlice(i).height() : sliceHelper.getSlice(i).width();

            // A strip can shrink at most to zero length: for a 300 px strip, an offset of -450
            // becomes -300. Each pass overwrites both flags, so after the loop they describe only
            // the last strip.
            if (offset <= -1 * bitmapDimension && offset != 0) {
                //校正其实量，不让slice超过最小尺寸
                offset = -1 * bitmapDimension;
                lastClamped = true;
                slotClamped = true;
            }else{
                lastClamped = false;
                slotClamped = false;
            }

            totalOffset += offset;
        }


        // Stretched length along the active axis; for example, height 1000 plus 500 gives 1500.
        int totalImageDimension = isVertical ? bitmap.getHeight() + totalOffset : bitmap.getWidth() + totalOffset;

        boolean hasLimit = isVertical ? maxVerticalSize != -1 : maxHorizontalSize != -1;

        if (hasLimit) {
            int sizeLimit = isVertical ? maxVerticalSize : maxHorizontalSize;
            // Reaching the cap counts as overflow: totalOffset is cut to the room left under the
            // cap, and the shared offset is recomputed so that the weighted strips fill exactly
            // that room.
            if (totalImageDimension >= sizeLimit) {


                overflowed = true;
                totalOffset = sizeLimit - (isVertical ? bitmap.getHeight() : bitmap.getWidth());

                //溢出了，顶部或者底部形变到头了不应该再形变了。
                int lastValidSlice = 0;
                float ratioSum = 0;
                for (int i = 0; i < sliceCount; i++) {
                    float ratio = slices.get(i).getRatio();
                    ratioSum += ratio;
                    if (ratio != 0) {
                        lastValidSlice = i;
                    }
                }

                // The last weighted strip takes its weight's share of the room, and toRatio turns
                // that back into an offset. Example: height 1000, cap 1200, one strip of weight 1
                // at offset 500. Since 1500 ≥ 1200, totalOffset becomes 200, then slicesOffset and
                // stretchOffset are both 200, and onAutoFit reports 200.
                int slicesOffset = (int) (totalOffset * slices.get(lastValidSlice).getRatio() / ratioSum);

                stretchOffset = slices.get(lastValidSlice).toRatio(slicesOffset);
                //设置了上下形变比例不一样，上形变为1，下形变为0.5，那么调整最大值导致形变变化的时候，利用整体形变募比例把给原本比例大的形变多一点。
                if (listener != null) {
                    listener.onAutoFit(this, stretchOffset);
                }
            } else {
                // Staying under the cap clears both flags, so reapplyStretch can run again after a
                // later overflow.
                overflowed = false;
                fitApplied = false;
            }
        }
        detailLayout.invalidate();
    }

    /**
     * Cuts the bitmap at two positions and gives the strips to the StretchSlice objects. With
     * three strips on a height of 500, positions 100 and 300 yield 0..100, 100..300 and 300..500.
     * onBitmapChanged must have set the entire rect first.
     */
    public void setSliceBounds(int offsetFromPrevious, int offsetFromNext) throws InvalidStretchParameterException {
        sliceHelper.reset();
        try {
            sliceHelper.addSlice(offsetFromPrevious);
            sliceHelper.addSlice(offsetFromNext);
        } catch (RectSliceHelper.InvalidSliceParameterException e) {
            // Helper errors map to this class's codes; a slice-limit error falls to default and is
            // swallowed, leaving the helper as far as it got.
            switch (e.getErrorType()) {
                case RectSliceHelper.InvalidSliceParameterException.ERR_ENTIRE_RECT_NOT_SET:
                    throw new InvalidStretchParameterException("Entire rect has not been set for preview stretch rect.", InvalidStretchParameterException.ERR_ENTIRE_RECT_NOT_SET);
                case RectSliceHelper.InvalidSliceParameterException.ERR_SLICE_POS_SMALLER_THAN_LAST:
                    throw new InvalidStretchParameterException("Second slice position must not be smaller than first slice position.", InvalidStretchParameterException.ERR_SLICE_UNAVAILABLE);
                default:
                    break;
            }
        }

        // Strips are handed over only when the helper holds all of them; otherwise each
        // StretchSlice keeps its previous rect.
        if (sliceHelper.isFull()) {
            for (int i = 0; i < sliceCount; i++) {
                slices.get(i).setRect(sliceHelper.getSlice(i));
            }
        }
    }

}
