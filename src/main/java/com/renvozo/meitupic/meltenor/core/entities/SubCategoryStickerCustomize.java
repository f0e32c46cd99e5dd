/*
 * Customized-sticker sub-category that adds nothing to InsertPositionSubCategory.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import androidx.annotation.Keep;

@Keep
public class SubCategoryStickerCustomize extends InsertPositionSubCategory
{
}
