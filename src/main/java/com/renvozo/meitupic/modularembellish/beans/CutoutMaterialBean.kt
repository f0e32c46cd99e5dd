/*
 * Wraps one cutout image material entity, fixed at construction, as a read-only value.
 */
package com.renvozo.meitupic.modularembellish.beans

import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity

class CutoutMaterialBean (material: CutoutImgMaterialEntity) {
    val cutoutMaterial : CutoutImgMaterialEntity
    init {
        cutoutMaterial = material
    }
}
