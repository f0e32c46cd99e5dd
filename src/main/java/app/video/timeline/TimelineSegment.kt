/*
 * A mutable item in a timeline row, holding its color, start and end times, display text and
 * offset. Layer and parent let one segment nest under another.
 */
package app.video.timeline

import androidx.annotation.ColorInt

class TimelineSegment(
    /**
     * 颜色
     */
    @ColorInt
    val color: Int,
    /**
     * 开始时间
     */
    var startTime: Long,
    /**
     * 结束时间
     */
    var endTime: Long,
    /**
     * index
     */
    val index: Int,
    /**
     * 当前时间线Item显示文本信息
     */
    var content: String,
    /**
     * 自定义Tag
     */
    var tag: Any? = null,
    /**
     * 当前Item偏移量
     */
    var offsetMs: Long = 0,
    /** 子时间线的层数 */
    var layer: Int = 0,
    /** 所属的父片段 */
    var parent: TimelineSegment? = null
)
