/*
 * Insert-position subcategory with built-in location 3 that turns off the parent's type-based
 * reprocessing. When type 64 is requested and materials exist, it puts one cached MakeupEntity at
 * the front.
 */
package com.renvozo.meitupic.meltenor.core.entities;

/**
 * 美妆类别
 *
 */
public class MakeupSubCategory extends InsertPositionSubCategory {

    private MakeupEntity makeupEntity;

    @Override
    protected int getInsertBuildInLocation() {
        return 3;
    }

    @Override
    protected boolean shouldReprocessMaterialsAccordingToMaterialType() {
        return false;
    }

    @Override
    public void reprocessMaterialData(int requestMaterialType) {
        super.reprocessMaterialData(requestMaterialType);
        // Only a request for type 64 with a non-empty list adds the entry; any other type leaves
        // the parent's result as it is.
        boolean isNoNeedToInsertNoMakeup = requestMaterialType != 64;
        if (!isNoNeedToInsertNoMakeup && getMaterials().size() > 0) {
            // Built on the first qualifying call from this subcategory's preview URL with material
            // type 3, then reused on later calls.
            if (makeupEntity == null) {
                makeupEntity = new MakeupEntity();
                makeupEntity.setPreviewUrl(getPreviewUrl());
                makeupEntity.setMaterialType(3);
            }
            getMaterials().add(0, makeupEntity);
        }
    }
}
