/*
 * Listener for an upload's start and its progress updates, with progress given as a Double.
 */
package com.renvozo.community.album.base.upload

interface UploadStateCallback {
    fun onStart()
    fun onUpdate(progress: Double)
}
