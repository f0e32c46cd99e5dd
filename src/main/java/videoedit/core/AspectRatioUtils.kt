package videoedit.core

import android.graphics.PointF
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.video.RatioEnum
import mathutil.MathUtils2

object AspectRatioUtils {
    /**
     * generate a size(pointf) according to {@param ratio}
     *
     * @param pixelWidth width in pixel
     * @param ratio aspect ratio of the size
     * @return size
     */
    fun sizeForRatio(pixelWidth: Int, ratio: RatioEnum): PointF {
        val size = PointF()
        size.x = pixelWidth.toFloat()
        // E.g. pixelWidth 1080 and ratioHW 1.5 give 1080×1620.
        size.y = size.x * ratio.ratioHW()

        return size
    }

    /**
     * calculate the width for the current clips and aspect ratio
     *
     * @param videoClipList all clips in current timeline
     * @param ratioHW current aspect ratio (height / width)
     * @return width
     */
    fun fitClipWidth(videoClipList: ArrayList<VideoClip>, ratioHW: Float): Int {
        // Width is the smaller of the screen short side and the widest clip. An empty list gives
        // 0.
        var width = ScreenInfo.getInstance().shortSide
        val longside = ScreenInfo.getInstance().longSide
        var maxWidth = 0
        var maxHeight = 0
        for (videoClip in videoClipList) {
            maxWidth = Math.max(videoClip.originalWidth, maxWidth)
            maxHeight = Math.max(videoClip.originalHeight, maxHeight)
        }
        if (width >= maxWidth) {
            width = maxWidth
        }
        //取 长视频上等比放大到min(视频的最大宽，屏幕短边) 并且保证长宽最长不超过 屏幕的宽高
        if (MathUtils2.roundToInt(width * ratioHW) > longside) {
            // Shrinks so the height fits the long side. E.g. width 1080 with ratioHW 2 gives 2160
            // > 1920, so width 960.
            width = MathUtils2.roundToInt(longside / ratioHW)
        }
        return width
    }

    /**
     * fit the size to the destination size.
     * option 1: largest which is just in limits exactly, otherwise: fill the limits.
     *
     * @param option           optimize option
     * @param srcWidth         size to be fit
     * @param srcHeight        size to be fit
     * @param destWidthOrigin  size want to fit to
     * @param destHeightOrigin size want to fit to
     * @return fit size
     */
    fun fitSize(
        option: Int,
        srcWidth: Float,
        srcHeight: Float,
        destWidthOrigin: Float,
        destHeightOrigin: Float
    ): PointF {
        val ratioOrigin =
            srcHeight *
                    1.0f / srcWidth
        val ratioDest =
            1.0f * destHeightOrigin / destWidthOrigin

        val point = PointF()
        // Option 1 fits the whole source inside the destination. Any other value covers it, with
        // one side spilling over.
        if (option == 1) {
            if (ratioOrigin >= ratioDest) {
                // src is higher
                point.y = destHeightOrigin
                // E.g. src 100×200 into 400×400 gives 200×400 here. Option 0 gives 400×800.
                point.x = destHeightOrigin / srcHeight * srcWidth
            } else {
                // dest is higher
                point.x = destWidthOrigin
                point.y = destWidthOrigin / srcWidth * srcHeight
            }
        } else {
            // option： 0
            if (ratioOrigin >= ratioDest) {
                point.x = destWidthOrigin
                point.y = destWidthOrigin / srcWidth * srcHeight
            } else {
                point.y = destHeightOrigin
                point.x = destHeightOrigin / srcHeight * srcWidth
            }
        }
        return point
    }

    /**
     * fit the size to the destination size.
     *
     * @param option optimize option
     * @param srcWidth size to be fit
     * @param srcHeight size to be fit
     * @param destWidthOrigin size want to fit to
     * @param destHeightOrigin size want to fit to
     * @return fit size
     */
    fun fitSizeByInt(
        option: Int,
        srcWidth: Int,
        srcHeight: Int,
        destWidthOrigin: Int,
        destHeightOrigin: Int
    ): PointF {
        // Converts to Float before dividing so the ratios are not cut by integer division.
        return fitSize(
            option,
            srcWidth.toFloat(),
            srcHeight.toFloat(),
            destWidthOrigin.toFloat(),
            destHeightOrigin.toFloat()
        )
    }
}
