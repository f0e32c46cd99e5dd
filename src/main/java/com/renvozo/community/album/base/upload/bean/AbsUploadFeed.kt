/*
 * Base type for a parcelable group of media bound for an album. Its equality decides whether two
 * feeds are the same upload, and the progress registry relies on that through contains, indexOf
 * and remove.
 */
package com.renvozo.community.album.base.upload.bean

import android.os.Parcelable

abstract class AbsUploadFeed: Parcelable {

    abstract val albumId: Long

    abstract val uploadMedias: MutableList<UploadBean>

    abstract val isVideo: Boolean

    abstract var isFail: Boolean

    /**
     * An albumId of zero marks a community feed.
     */
    val isCommunity: Boolean
        get() = albumId == 0L

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AbsUploadFeed) {
            return false
        }
        if (albumId != other.albumId) {
            return false
        }
        if (isVideo != other.isVideo) {
            return false
        }
        // When both lists are non-empty, video feeds compare only their first media, so later
        // items may differ. In every other case the full lists are compared.
        if (isVideo && uploadMedias.size > 0 && other.uploadMedias.size > 0) {
            if (uploadMedias[0] != other.uploadMedias[0]) {
                return false
            }
        } else {
            if (uploadMedias != other.uploadMedias) {
                return false
            }
        }
        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal feeds get equal hashes.
     */
    override fun hashCode(): Int {
        return if (isVideo && uploadMedias.size > 0) {
            (albumId.hashCode() * 31 + isVideo.hashCode()) * 31 + uploadMedias[0].hashCode()
        } else {
            (albumId.hashCode() * 31 + isVideo.hashCode()) * 31 + uploadMedias.hashCode()
        }

    }
}
