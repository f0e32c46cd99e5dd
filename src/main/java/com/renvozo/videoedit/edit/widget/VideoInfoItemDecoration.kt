/*
 * Draws per-clip labels over a VideoFrameRecyclerView timeline after its items are drawn.
 * onDrawOver finds the range of adapter positions on screen and walks it, calling drawSpeedInfo
 * once for each run of consecutive frames that share one VideoClip instance. drawSpeedInfo places
 * the marks using the parent's timeLineValue and halfDurationSpace. It then draws a frame icon for
 * non-GIF, non-video clips and either a curve-speed icon or a rounded "speed x" badge. The single
 * Paint and RectF are shared across all draws, so the paint colour is switched and restored inside
 * each badge draw.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.video.timeline.VideoFrameData
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class VideoInfoItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    // 圆角弧度
    private val cornerRadius = ContextUtils2.dpToPx(context, 2f)

    // 文本颜色
    private val textColor = ContextUtils2.getColor(context, R.color.white70)

    // 背景颜色
    private val backgroundColor = ContextUtils2.getColor(context, R.color.black30)

    // 绘图工具
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = ContextUtils2.dpToPx(context, 10f).toFloat()
        style = Paint.Style.FILL
    }

    // 帧图标
    private val frameIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.meitu_video_edit_frame_pic_icon)

    // 曲线变速图标
    private val curveSpeedIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.video_edit_icon_curve_speed)

    // 图标最小绘制宽度
    private val minIconWidth = ContextUtils2.dpToPx(context, 20f)

    // 文本内边距
    private val textPadding = ContextUtils2.dpToPx(context, 4f)

    // 背景内边距
    private val backgroundInset = ContextUtils2.dpToPx(context, 1f)

    // 文本绘制基线位置
    private val textBaselineY = ContextUtils2.dpToPx(context, 39f) + abs(paint.ascent() + paint.descent()) / 2

    // 矩形顶部位置
    private val rectTop = ContextUtils2.dpToPx(context, 33f)

    // 矩形底部位置
    private val rectBottom = ContextUtils2.dpToPx(context, 44f)

    private val curveIconTop = ContextUtils2.dpToPx(context, 34f).toInt()

    /**
     * Reused by every badge draw, so drawing allocates no rectangle per clip.
     */
    private val rect = RectF()

    /**
     * Locale.ROOT keeps the decimal separator a dot, and grouping is off. At most one fraction
     * digit is kept, so 1.5f formats as "1.5" and 0.333f as "0.3".
     */
    private val format by lazy {
        NumberFormat.getInstance(Locale.ROOT).apply {
            isGroupingUsed = false
            maximumFractionDigits = 1
        }
    }

    /**
     * Returns the formatted speed with an 'x' appended, for example "1.5x".
     */
    private fun formatSpeed(speed: Float): String {
        var text = format.format(speed)
        val builder = StringBuilder()
        if (text.endsWith(".0")) {
            // 去除 '.0' 后缀
            text = text.substring(0, text.length - 2)
        }
        builder.append(text).append('x')
        return builder.toString()
    }

    private fun drawSpeedInfo(canvas: Canvas, frameData: VideoFrameData, timeLineValue: PlayTimer, view: VideoFrameRecyclerView, position: Int) {
        // A position with no bound view holder draws nothing.
        val child = view.findViewHolderForAdapterPosition(position)?.itemView
            ?: return
        val left = child.left
        val clip = frameData.videoClip
        val videoData = view.videoData ?: return
        // Matches by identity rather than equality, so an equal but distinct clip object is not
        // found and nothing is drawn.
        val clipIndex = videoData.indexOfFirst {
            it === clip
        }
        if (clipIndex < 0) {
            return
        }
        // The clip's full duration is converted to pixels. x moves left from the item's left edge
        // by the width of the frame's time, taken as the clip's start on screen.
        var width = timeLineValue.timeToWidth(clip.durationMs)
        var x = left - timeLineValue.timeToWidth(frameData.time)
        // The first clip loses halfDurationSpace from its width. Every later clip is shifted right
        // by it instead, and the last clip also loses it from its width. A single clip therefore
        // loses it twice.
        if (clipIndex == 0) {
            width -= view.halfDurationSpace
        } else {
            x += view.halfDurationSpace
        }
        if (clipIndex == videoData.size - 1) {
            width -= view.halfDurationSpace
        }
        // The frame icon is square: its height also uses intrinsicWidth, and it sits cornerRadius
        // in from the clip's left and top.
        if (!clip.isGif && !clip.isVideoFile && width >= minIconWidth) {
            // 绘制帧图标
            frameIcon?.run {
                setBounds(
                    (x + cornerRadius).toInt(),
                    cornerRadius.toInt(),
                    (x + cornerRadius + intrinsicWidth).toInt(),
                    (cornerRadius + intrinsicWidth).toInt()
                )
                draw(canvas)
            }
        }

        // Plain speed 1x or curve mode shows no text badge. In curve mode the icon appears only
        // for a non-null, non-default curve and a width of at least minIconWidth.
        if (clip.speedCurveMode || clip.speed == 1f) {
            if (curveSpeedIcon != null && clip.speedCurveMode && clip.curveSpeed != null && clip.curveSpeed != VideoClip.DEFAULT_CURVE_SPEED) {
                if (width >= minIconWidth) {
                    curveSpeedIcon.run {
                        setBounds(
                            (x + cornerRadius + cornerRadius).toInt(),
                            curveIconTop,
                            (x + cornerRadius + cornerRadius + intrinsicWidth).toInt(),
                            curveIconTop + intrinsicWidth
                        )
                        draw(canvas)
                    }
                }
            }
            return
        }
        val speedText = formatSpeed(clip.speed)
        val textWidth = paint.measureText(speedText)
        // The badge is drawn only if the text plus padding on both sides fits in the clip's
        // visible width. Otherwise it is skipped entirely rather than clipped.
        if (width >= textWidth + textPadding * 2) {
            rect.set(
                x + textPadding - backgroundInset,
                rectTop.toFloat(),
                x + textWidth + textPadding + backgroundInset,
                rectBottom
            )
            // 绘制背景
            paint.color = backgroundColor
            // The colour is set back to textColor before the text, so the shared paint leaves each
            // call in its initial colour.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
            // 绘制速度文本
            paint.color = textColor
            canvas.drawText(
                speedText,
                x + textPadding,
                textBaselineY.toFloat(),
                paint
            )
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        val view = parent as? VideoFrameRecyclerView ?: return
        val timeLineValue = view.timeLineValue ?: return

        val childCount = view.childCount
        var firstPosition = -1
        var lastPosition = -1
        // Collects the smallest and largest adapter positions among attached children, skipping
        // children with no adapter position (NO_POSITION is -1).
        for (i in 0 until childCount) {
            val position = view.getChildAdapterPosition(view.getChildAt(i))
            if (position == RecyclerView.NO_POSITION) {
                continue
            }
            firstPosition = if (firstPosition == RecyclerView.NO_POSITION) {
                position
            } else {
                min(firstPosition, position)
            }
            lastPosition = if (firstPosition == RecyclerView.NO_POSITION) {
                position
            } else {
                max(lastPosition, position)
            }
        }
        // Nothing is drawn when no child has a valid position.
        if (firstPosition == RecyclerView.NO_POSITION || lastPosition == RecyclerView.NO_POSITION || firstPosition > lastPosition) {
            return
        }
        var lastClip: VideoClip? = null
        for (position in firstPosition..lastPosition) {
            // A position with no frame data stops the whole pass, so later clips in the range are
            // not drawn in this frame.
            val frameData = view.listData.getOrNull(position) ?: return
            // Only the first visible frame of each clip triggers a draw, so labels are not
            // repeated per frame.
            if (frameData.videoClip !== lastClip) {
                lastClip = frameData.videoClip
                drawSpeedInfo(canvas, frameData, timeLineValue, view, position)
            }
        }
    }
}
