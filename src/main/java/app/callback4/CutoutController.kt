package app.callback4

import android.graphics.Bitmap
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity

/**
 * findMaterialById and getBitmap are declared to return non-null values.
 */
interface CutoutController {
    fun reset()
    fun findMaterialById(id: Long): CutoutImgMaterialEntity
    fun clearSelection()
    fun show()
    fun hide()
    fun setMode(mode: Int)
    fun release()
    fun save()
    fun getBitmap(): Bitmap
}
