/*
 * Listener with one success hook that carries a Bitmap and one failure hook with no details.
 */
package com.renvozo.community.album.base.upload

import android.graphics.Bitmap

interface BitmapUploadCallback {
    fun onSuccess(bitmap: Bitmap)

    fun onFail()
}
