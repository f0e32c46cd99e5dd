/*
 * Callback for a picked cutout material, with its name, entity, list position and alpha flag.
 */
package app.callback4

import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity

interface CutoutMaterialListener {
    fun onMaterialSelected(name: String?, entity: CutoutImgMaterialEntity, position: Int, forceUseAlpha: Boolean)
}
