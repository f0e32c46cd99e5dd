/*
 * Insert-position subcategory that reports a built-in insert location of 1.
 */
package com.renvozo.meitupic.meltenor.core.entities;

public class QuickInsertSubCategory extends InsertPositionSubCategory {

    @Override
    protected int getInsertBuildInLocation() {
        return 1;
    }

}
