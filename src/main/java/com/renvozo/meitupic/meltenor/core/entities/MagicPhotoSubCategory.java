/*
 * Insert-position subcategory that reports category type 5 and a built-in insert location of 1.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 魔法照片子分类
 *
 */
public class MagicPhotoSubCategory extends InsertPositionSubCategory {

    private final String subCategoryName = "SubCategoryMagicPhoto";

    @Override
    public int getCategoryType() {
        return 5;
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }
}
