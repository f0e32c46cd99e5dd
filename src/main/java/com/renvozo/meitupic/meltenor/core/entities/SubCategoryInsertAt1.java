/*
 * Reports 1 as the built-in insert location; all else is inherited.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地material第1index
 */
public class SubCategoryInsertAt1 extends InsertPositionSubCategory {
    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }
}
