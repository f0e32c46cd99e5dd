package app.callback4

import android.graphics.Bitmap
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity

/**
 * findMaterialById answers null for an id in none of the material lists, getBitmap before the
 * picture is loaded.
 */
interface CutoutController {
    fun reset()
    fun findMaterialById(id: Long): CutoutImgMaterialEntity?
    fun clearSelection()
    fun show()
    fun hide()
    fun setMode(mode: Int)
    fun release()
    fun save()
    fun getBitmap(): Bitmap?
}
