/*
 * Turns the end transitions of a clip list into parallel path and speed arrays, one slot per gap
 * between neighbouring clips. It then builds a native transition factory from them, applies it to
 * the timeline and releases it.
 */
package video.effects

import com.renvozo.core.MvVideoBeauty.MvVideoBeautyTransitionFactory
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.videoedit.edit.bean.VideoClip

import java.util.ArrayList

class TransitionApplier {
    companion object {
        fun applyTransitions(videoClipList: ArrayList<VideoClip>, timeLine: MTMVTimeLine) {
            // With fewer than two clips there is no gap, so nothing is built.
            if (videoClipList.size < 2) {
                return;
            }
            val transitionList = arrayOfNulls<String>(videoClipList.size - 1)
            val speedList = FloatArray(videoClipList.size - 1)
            var index = 0;
            videoClipList.forEach {
                // The last clip's endTransition is skipped. For three clips, where clip 0 has path
                // A at speed 2 and clip 1 has none, the arrays become [A, ""] and [2.0, 1.0].
                if (index != videoClipList.size - 1) {
                    val videoTransition = it.endTransition
                    if (videoTransition == null) {
                        transitionList[index] = ""
                        speedList[index] = 1.0f
                    } else {
                        transitionList[index] = videoTransition.effectPath
                        speedList[index] = videoTransition.speed
                    }
                }
                index += 1
            }
//        转场对象创建
            val transitionFactory = MvVideoBeautyTransitionFactory(
                "", transitionList, speedList, ""
            )
//        向timeline应用转场数据
            transitionFactory.applyToTimeline(timeLine)
            transitionFactory.release()
        }
    }
}
