/*
 * Returns 0 as the built-in insert location; no other member is overridden.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地所有material的开头
 */
public class SubCategoryInsertAtStart extends InsertPositionSubCategory {
    @Override
    protected int getInsertBuildInLocation() {
        return 0;
    }
}
