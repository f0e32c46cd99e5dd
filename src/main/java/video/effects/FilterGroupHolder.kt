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
}
