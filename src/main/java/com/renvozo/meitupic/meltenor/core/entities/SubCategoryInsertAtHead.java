/*
 * Gives 0 as the built-in insert location; everything else is inherited.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地material第0index
 */
public class SubCategoryInsertAtHead extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        return 0;
    }
}
