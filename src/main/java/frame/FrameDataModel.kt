/*
 * Identifies one video frame by file path and millisecond time; equality and hash use exactly
 * these two fields, so equal models share a Glide cache key.
 */
package frame

/**
 * 视频模型数据
 *
 *
 */
data class FrameDataModel(val path: String, val timeMs: Long) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameDataModel) return false

        if (path != other.path) return false
        if (timeMs != other.timeMs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + timeMs.hashCode()
        return result
    }
}
