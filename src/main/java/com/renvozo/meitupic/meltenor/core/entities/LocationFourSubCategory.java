/*
 * Insert-position subcategory whose built-in insert location is 4.
 */
package com.renvozo.meitupic.meltenor.core.entities;

public class LocationFourSubCategory extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        return 4;
    }
}
