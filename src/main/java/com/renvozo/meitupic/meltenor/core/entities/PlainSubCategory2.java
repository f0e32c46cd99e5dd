/*
 * SubCategoryEntity subclass that adds no members of its own.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

public class PlainSubCategory2 extends SubCategoryEntity {
}
