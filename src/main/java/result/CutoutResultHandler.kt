package result

import android.app.Activity
import android.graphics.Bitmap
import constants.FileConstants
import ui.BitmapUtils
import java.io.File

/**
 * Keeps the cutout editor's result pictures: each one is saved as a PNG in the cutout folder.
 */
class CutoutResultHandler {

    /** Returns the paths of the pictures that were saved. */
    fun handleResult(activity: Activity, bitmaps: List<Bitmap>): List<String> {
        val folder = File(FileConstants.CUTOUT_PATH)
        folder.mkdirs()
        val stamp = System.currentTimeMillis()
        val paths = ArrayList<String>()
        bitmaps.forEachIndexed { index, bitmap ->
            val path = File(folder, "cutout_${stamp}_$index.png").absolutePath
            if (BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG)) {
                paths.add(path)
            }
        }
        return paths
    }
}
