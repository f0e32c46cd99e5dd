/*
 * A draggable boundary patch that moves along one axis, horizontal or vertical. It records the
 * addresses of the patches it governs and of the patch pairs on its negative side (left or top)
 * and positive side (right or bottom). The builder only collects raw int arrays. The builder-based
 * constructor copies those arrays into the patch's own lists and fills in placeholders when a pair
 * side is missing.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.os.Parcel;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BoundaryPatch}有两种平移方向：水平方向和垂直方向
 */
public class BoundaryPatch extends VisualPatch {

    private static final String TAG = BoundaryPatch.class.getSimpleName();

    public static final float MINIMAL_BOUNDARY_RATIO = 1 / 6.0f;

    /**
     * 平移方向：水平
     */
    public static final int TRANSLATE_HORIZONTAL = 1;

    /**
     * 平移方向：垂直
     */
    public static final int TRANSLATE_VERTICAL = 2;

    /**
     * Boundary管理的Patch地址：管理which patch’s boundary
     */
    private List<Integer> addressesOfPatchesGoverned = new ArrayList<Integer>();

    /**
     * Boundary一对管理的左边（或上面）的Patch地址
     */
    private List<Integer> addressesOfPatchesPairedNegative = new ArrayList<Integer>();

    /**
     * Boundary一对管理的右边（或下面）Patch地址
     */
    private List<Integer> addressesOfPatchesPairedPositive = new ArrayList<Integer>();

    /**
     * boundary的平移方向,取值：{@link BoundaryPatch#TRANSLATE_HORIZONTAL},
     * {@link BoundaryPatch#TRANSLATE_VERTICAL}
     */
    private int translateDirection = 1;

    /**
     * Reads nothing of this class's own fields, so a patch restored this way has empty address
     * lists and a translate direction of 1.
     */
    protected BoundaryPatch(Parcel in) {
        super(in);
    }

    public BoundaryPatch(@NonNull BoundaryPatchBuilder builder) {
        super(builder);
        // The value is copied unchecked; if the builder's setter was never called it is 0, and
        // isTranslateHorizontal then returns false.
        translateDirection = builder.translateDirection;

        // A null governed array leaves the list empty, with no placeholder, unlike the paired
        // lists below.
        if (builder.addressesOfPatchesGoverned != null) {
            for (int address : builder.addressesOfPatchesGoverned) {
                addressesOfPatchesGoverned.add(address);
            }
        }

        // Both paired arrays must be non-null for either to be used; if only one is supplied it is
        // dropped and each side gets -1 instead. Lengths are not compared, so the two lists may
        // differ in size.
        if (builder.addressesOfPatchesPairedNegative != null && builder.addressesOfPatchesPairedPositive != null) {
            for (int addressNegative : builder.addressesOfPatchesPairedNegative) {
                addressesOfPatchesPairedNegative.add(addressNegative);
            }

            for (int addressPositive : builder.addressesOfPatchesPairedPositive) {
                addressesOfPatchesPairedPositive.add(addressPositive);
            }
        } else {
            // 没有配对地址时两边各添加一个占位值-1
            addressesOfPatchesPairedNegative.add(-1);
            addressesOfPatchesPairedPositive.add(-1);
        }
    }

    /**
     * Returns the patch's own list rather than a copy, so callers that modify it change the patch.
     */
    public List<Integer> getAddressOfPatchesGoverned() {
        return addressesOfPatchesGoverned;
    }

    public List<Integer> getAddressesOfPatchesPairedNegative() {
        return addressesOfPatchesPairedNegative;
    }

    public List<Integer> getAddressesOfPatchesPairedPositive() {
        return addressesOfPatchesPairedPositive;
    }

    @IntRange(from = 1L, to = 2L)
    public int getTranslateDirection() {
        return translateDirection;
    }

    /**
     * _____________
     * |             |
     * |             |
     * |      |      |
     * |      |      |
     * |______|______|
     *
     * @return true if translateDirection is {@link BoundaryPatch#TRANSLATE_HORIZONTAL}
     */
    public boolean isTranslateHorizontal() {
        // Only the value 1 counts as horizontal; 2, or the 0 left by an unset builder, returns
        // false.
        return translateDirection == TRANSLATE_HORIZONTAL;
    }

    /**
     * Setters store the caller's array reference, so changes made to that array before build() are
     * seen by the patch.
     */
    public static class BoundaryPatchBuilder extends VisualPatchBuilder {

        private int[] addressesOfPatchesGoverned;

        /**
         * Boundary一对管理的左边（或上面）的Patch地址
         */
        private int[] addressesOfPatchesPairedNegative;

        /**
         * Boundary一对管理的右边（或下面）Patch地址
         */
        private int[] addressesOfPatchesPairedPositive;

        private int translateDirection;

        public BoundaryPatchBuilder(int resId, int intrinsicWidth) {
            super(resId, intrinsicWidth);
        }

        @Override
        public BoundaryPatch build() {
            // The constructor copies the arrays element by element into new lists, so edits to the
            // arrays after build() no longer reach the patch.
            return new BoundaryPatch(this);
        }

        /**
         * Boundary管理的Patch地址：管理which patch’s boundary
         */
        public BoundaryPatchBuilder setAddressesOfPatchesGoverned(int addressesOfPatchesGoverned[]) {
            this.addressesOfPatchesGoverned = addressesOfPatchesGoverned;
            return this;
        }

        /**
         * Boundary一对管理的左边（或上面）的Patch地址
         */
        public BoundaryPatchBuilder setAddressesOfPatchesPairedNegative(
                int addressesOfPatchesPaired[]) {
            this.addressesOfPatchesPairedNegative = addressesOfPatchesPaired;
            return this;
        }

        /**
         * Boundary一对管理的右边（或下面）Patch地址
         */
        public BoundaryPatchBuilder setAddressesOfPatchesPairedPositive(
                int addressesOfPatchesPaired[]) {
            this.addressesOfPatchesPairedPositive = addressesOfPatchesPaired;
            return this;
        }

        /**
         * 设置boundary的平移方向,取值：
         * {@link BoundaryPatch#TRANSLATE_HORIZONTAL}，
         * {@link BoundaryPatch#TRANSLATE_VERTICAL}
         */
        public BoundaryPatchBuilder setTranslateDirection(@IntRange(from = 1L, to = 2L) int translateDirection) {
            this.translateDirection = translateDirection;
            return this;
        }
    }
}
