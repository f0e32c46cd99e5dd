/*
 * Reports 3 as the built-in insert location; reprocessMaterialData just delegates to the
 * superclass unchanged.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地material第3index
 */
public class SubCategoryInsertAt3 extends InsertPositionSubCategory {
    @Override
    public void reprocessMaterialData(int laid) {
        super.reprocessMaterialData(laid);
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 3;
    }

}
