/*
 * Cuts a rectangle into sliceCount strips laid end to end along Y (vertical) or X. setEntireRect
 * sets the rectangle and clears earlier strips. Each addSlice call ends the next strip at a given
 * position. Once only one strip is left, the remainder up to the far edge is appended, so callers
 * pass sliceCount - 1 positions.
 */
package com.renvozo.meitupic.modularbeautify.stretch;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * 这个类内记录了一张大矩形，和其上面切出的若干矩形.
 * 切出的每一个矩形会接在上一个的后面
 *
 */

public class RectSliceHelper {

    /**
     * The rectangle being cut; addSlice throws while it is null.
     */
    private Rect entireRect;

    private boolean vertical = true;

    private int sliceCount;

    private ArrayList<Rect> slices;


    public class InvalidSliceParameterException extends Exception {

        public static final int ERR_ENTIRE_RECT_NOT_SET = 1;
        public static final int ERR_SLICE_REACH_LIMIT = 2;
        public static final int ERR_SLICE_POS_SMALLER_THAN_LAST = 3;


        private int mErrorType;

        public InvalidSliceParameterException(String detailMessage, int errorType) {
            super(detailMessage);
            mErrorType = errorType;
        }

        public int getErrorType() {
            return mErrorType;
        }
    }

    public RectSliceHelper(int sliceCount, boolean vertical) {
        this.sliceCount = sliceCount;
        this.slices = new ArrayList<>(sliceCount);
        this.vertical = vertical;
    }

    public void reset() {
        if(slices !=null){
            slices.clear();
        }
    }

    /**
     * Returns null for an index outside the strips added so far.
     */
    public Rect getSlice(int index) {
        if (index < slices.size() && index >= 0) {
            return slices.get(index);
        } else {
            return null;
        }
    }

    public boolean isFull() {
        return slices.size() >= sliceCount;
    }

    /**
     * 设置这个RectSliceHelper里将会被切割的整体矩形.
     */
    public void setEntireRect(Rect entireRect) {
        this.entireRect = entireRect;
        slices.clear();
    }


    /**
     * Ends a new strip at pos, starting where the previous strip ended or at the rect's near edge.
     * A pos equal to that start gives an empty strip; a smaller one throws. With sliceCount 3 on a
     * 0..500 height, addSlice(100) then addSlice(300) gives 0..100, 100..300 and the remainder
     * 300..500; any further call throws the limit error.
     */
    public void addSlice(int pos) throws InvalidSliceParameterException {
        if (entireRect == null) {
            // 未设置entireRect警告
            throw new InvalidSliceParameterException("Set entire rect before slice rect from it.", InvalidSliceParameterException.ERR_ENTIRE_RECT_NOT_SET);
        }

        int count = slices.size();

        if (count >= sliceCount) {
            //超出切割数量警告
            throw new InvalidSliceParameterException("Slice count has reached limit. Can not slice any more.", InvalidSliceParameterException.ERR_SLICE_REACH_LIMIT);
        }

        int lastPos = count == 0 ? (vertical ? entireRect.top : entireRect.left) : (vertical ? slices.get(count - 1).bottom : slices.get(count - 1).right);

        if (pos < lastPos) {
            throw new InvalidSliceParameterException("Slice position must not be smaller than last slice position.", InvalidSliceParameterException.ERR_SLICE_POS_SMALLER_THAN_LAST);
        }

        Rect rect = new Rect();
        if (vertical) {
            rect.set(entireRect.left, lastPos, entireRect.right, pos);
        } else {
            rect.set(lastPos, entireRect.top, pos, entireRect.bottom);
        }
        slices.add(rect);
        // When exactly one strip is left to fill, it is appended here, reaching to the entire
        // rect's far edge.
        if (slices.size() == sliceCount - 1) {
            Rect remainRect = new Rect();
            if (vertical) {
                remainRect.set(entireRect.left, pos, entireRect.right, entireRect.bottom);
            } else {
                remainRect.set(pos, entireRect.top, entireRect.right, entireRect.bottom);
            }
            slices.add(remainRect);
        }
    }
}
