/*
 * Insert-position subcategory with built-in location 1. Its getInsertPosition override only calls
 * the parent, so positions come from InsertPositionSubCategory.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

public class CustomInsertSubCategory extends InsertPositionSubCategory {

    @Override
    public int getInsertPosition(MaterialEntity materialEntity) {
        return super.getInsertPosition(materialEntity);
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }
}
