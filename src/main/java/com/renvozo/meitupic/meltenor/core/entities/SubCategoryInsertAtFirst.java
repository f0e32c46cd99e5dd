/*
 * Reports 0 as the built-in insert location; nothing else is overridden.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地所有material的前面
 */
public class SubCategoryInsertAtFirst extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        return 0;
    }
}
