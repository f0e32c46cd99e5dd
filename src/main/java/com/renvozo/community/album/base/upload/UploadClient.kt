/*
 * Upload contract with three styles: a file upload reported through state callbacks, a blocking
 * upload with a progress callback that returns success as a Boolean, and a Bitmap upload.
 */
package com.renvozo.community.album.base.upload

import androidx.annotation.WorkerThread

interface UploadClient {

    fun startUpload(filePath: String, uploadStateCallback: UploadStateCallback)

    @WorkerThread
    fun uploadWithProgress(path: String, uploadToken: String, callback: ProgressCallback): Boolean

    fun uploadBitmap(
        filePath: String,
        uploadBitmapCallback: BitmapUploadCallback
    )
}
