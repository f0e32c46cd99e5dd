/*
 * Implements UploadClient by forwarding each call and its arguments unchanged to AlbumFacade,
 * keeping no state of its own.
 */
package com.renvozo.community.album.ui.publish

import album.share.AlbumFacade
import com.renvozo.community.album.base.upload.BitmapUploadCallback
import com.renvozo.community.album.base.upload.ProgressCallback
import com.renvozo.community.album.base.upload.UploadClient
import com.renvozo.community.album.base.upload.UploadStateCallback

class PublishUploadImpl : UploadClient {

    override fun startUpload(localPath: String, callback: UploadStateCallback) {
        AlbumFacade.uploadFile(localPath, callback)
    }

    /**
     * Forwards to AlbumFacade.compressImage with the source and target paths and returns its
     * Boolean result as is.
     */
    override fun uploadWithProgress(srcPath: String, targetPath: String, callback: ProgressCallback): Boolean {
        return AlbumFacade.compressImage(srcPath, targetPath, callback)
    }


    /**
     * Forwards to AlbumFacade.uploadFileWithProgress.
     */
    override fun uploadBitmap(localPath: String, callback: BitmapUploadCallback) {
        AlbumFacade.uploadFileWithProgress(localPath, callback)
    }
}
