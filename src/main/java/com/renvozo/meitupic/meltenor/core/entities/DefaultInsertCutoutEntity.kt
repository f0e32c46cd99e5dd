/*
 * An insert-position subcategory whose built-in location is fixed at 4, with type-based material
 * reprocessing turned off.
 */
package com.renvozo.meitupic.meltenor.core.entities

class DefaultInsertCutoutEntity : InsertPositionSubCategory() {

    override fun getInsertBuildInLocation(): Int {
        return 4
    }

    override fun shouldReprocessMaterialsAccordingToMaterialType(): Boolean {
        return false
    }

}
