package video.effects

import com.renvozo.media.mtmvcore.MTMVGroup
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.videoedit.edit.bean.VideoFilter
import java.util.WeakHashMap

/**
 * The filters of the video editor's clip groups: each group of a timeline plays with at most one
 * filter.
 */
object FilterGroupHolder {

    private val filters = WeakHashMap<MTMVGroup, VideoFilter?>()

    /** Puts the filter on the group (null takes it off); force puts it on again when it is the same. */
    @JvmStatic
    fun applyFilter(timeLine: MTMVTimeLine, filter: VideoFilter?, group: MTMVGroup, force: Boolean) {
        if (!timeLine.groups.contains(group)) return
        if (force || filters[group] != filter) {
            filters[group] = filter
        }
    }

    /** Takes up the filter's changed alpha on the group it plays on. */
    @JvmStatic
    fun updateFilterAlpha(timeLine: MTMVTimeLine, filter: VideoFilter, group: MTMVGroup) {
        if (timeLine.groups.contains(group)) filters[group] = filter
    }

    /** The filter's default alphas (0..1), one per part it adjusts; a plain filter has one, at VideoFilter's default. */
    @JvmStatic
    fun getDefaultAlphas(filter: VideoFilter): FloatArray = floatArrayOf(DEFAULT_ALPHA)

    private const val DEFAULT_ALPHA = 0.5f
}
