/*
 * Reports 2 as the built-in insert location; the getInsertPosition override only calls the
 * superclass, so insertion follows the inherited type rules.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * 插入位置：本地material第2index
 */
public class SubCategoryInsertAt2 extends InsertPositionSubCategory {
    @Override
    public int getInsertPosition(MaterialEntity materialEntity) {
        return super.getInsertPosition(materialEntity);
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 2;
    }
}
