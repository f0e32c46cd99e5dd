/*
 * Gives 1 as the built-in insert location, returns false from
 * shouldReprocessMaterialsAccordingToMaterialType, and passes reprocessMaterialData straight to
 * the superclass.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 插入位置：本地material第1index，不按素材类型重新处理素材
 */
public class SubCategoryInsertAt1Strict extends InsertPositionSubCategory {
    @Override
    public void reprocessMaterialData(int laid) {
        super.reprocessMaterialData(laid);
    }

    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }

    @Override
    protected boolean shouldReprocessMaterialsAccordingToMaterialType() {
        return false;
    }
}
