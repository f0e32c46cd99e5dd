/*
 * Single-method listener that receives upload progress as a Float.
 */
package com.renvozo.community.album.base.upload

interface ProgressCallback {
    fun onProgress(progress: Float)
}
