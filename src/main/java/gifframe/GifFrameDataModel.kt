/*
 * Names one frame of a GIF file by path and time in milliseconds; equals and hashCode both use
 * path and timeMs, so two models match only when both agree.
 */
package gifframe

class GifFrameDataModel(
        val path: String,
        val timeMs: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GifFrameDataModel) return false

        if (path != other.path) return false
        if (timeMs != other.timeMs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + timeMs.hashCode()
        return result
    }

    override fun toString(): String {
        return "GIFFrameDataModel(path=$path, timeMs=$timeMs)"
    }

}
