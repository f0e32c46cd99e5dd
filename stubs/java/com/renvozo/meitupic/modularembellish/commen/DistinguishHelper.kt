// Stand-in for the cloud segmentation client (human mask, portrait inpainting and mosaic style run on the maker's
// servers, which can't be reached here): every request fails at once, so the callers fall back to
// their local detect and fill.
package com.renvozo.meitupic.modularembellish.commen

import android.graphics.Bitmap
import app.async.BackgroundExecutor

object DistinguishHelper {
    /** Trace id the segmentation service hands out; empty until a request has succeeded. */
    @JvmStatic
    var traceId: String = ""

    private const val MAX_SIDE = 1024
    private const val CODE_UNAVAILABLE = -1

    interface DistinguishCallback {
        fun onSuccess(bitmaps: ArrayList<Bitmap>)
        fun onFailure(requestTimeout: Boolean, code: Int)
    }

    /** Scales the bitmap down so that its longer side is at most 1024 pixels. */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap?): Bitmap {
        val source = bitmap ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val longer = maxOf(source.width, source.height)
        if (longer <= MAX_SIDE) {
            return source
        }
        val scale = MAX_SIDE.toFloat() / longer
        return Bitmap.createScaledBitmap(source, maxOf(1, (source.width * scale).toInt()),
                maxOf(1, (source.height * scale).toInt()), true)
    }

    @JvmStatic
    fun requestHumanMask(bitmap: Bitmap, timeoutMillis: Int, retryCount: Int, callback: DistinguishCallback) {
        BackgroundExecutor.runInBackground { callback.onFailure(false, CODE_UNAVAILABLE) }
    }

    /** The cloud mosaic (pixelize) style of a picture. */
    @JvmStatic
    fun applyMosaicStyle(bitmap: Bitmap, callback: DistinguishCallback) {
        BackgroundExecutor.runInBackground { callback.onFailure(false, CODE_UNAVAILABLE) }
    }

    @JvmStatic
    fun inpaintPortrait(bitmap: Bitmap, mask: Bitmap, callback: DistinguishCallback) {
        BackgroundExecutor.runInBackground { callback.onFailure(false, CODE_UNAVAILABLE) }
    }
}
