/*
 * Overrides getInsertBuildInLocation so this sub-category always reports a fixed insert location
 * of 100.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.bean;

import com.renvozo.meitupic.meltenor.core.entities.InsertPositionSubCategory;

/**
 * <p>
 * 需要插入到固定位置的分模块
 * </p>
 */

public class BuiltInLocationSubModuleEntity extends InsertPositionSubCategory {
    @Override
    protected int getInsertBuildInLocation(){
        return 100;
    }
}
