/*
 * Draws a music track strip on a timeline that scrolls so the current play time stays at the
 * horizontal centre of the screen, and reads a music file into a small bar-height waveform. The
 * attached PlayTimer converts between time and x, and its callbacks rebuild the gradient and
 * redraw. loadMusicFile opens the file, loadStream measures it and computeWaveData turns it into
 * bitPerData, which drawWave then samples for the visible bars. When no music is set, an add-music
 * hint is drawn instead. Touches go both to a GestureDetector and to the shared
 * TimelineTouchHandler, which also receives the timer through timeLineValue.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoMusic
import videoedit.core.TimelineTouchHandler
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.min

class SoundWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle), PlayTimer.TimeLineValueListener {
    interface OnWaveClickListener
    private var audioStream: InputStream? = null
    /**
     * Byte count the stream reported before parsing; computeWaveData skips parsing when it is zero
     * or less and sets it to 0 once the stream is consumed.
     */
    private var remainingBytes = 0
    private var startTimeMs = 0L
    private var endTimeMs = 0L
    var music: VideoMusic? = null
    private var musicDurationMs = 0L
    var gradient: LinearGradient? = null
    var bitPerData: IntArray? = null
    /**
     * Passing the timer on keeps the touch handler and the drawing code working from the same
     * timeline.
     */
    override var timeLineValue: PlayTimer? = null
        set(value) {
            field = value
            eventHandle.clipProvider = field
        }
    var onClickListener: OnWaveClickListener? = null
    private val waveRect = RectF()
    private val selectedRect = RectF()
    private val bubbleRadius = ContextUtils2.dpToPx(context, 8f)
    private val lineWidth = ContextUtils2.dpToPx(context, 1.5f)
    private val iconPadding = ContextUtils2.dpToPx(context, 4f)
    private val textPadding = ContextUtils2.dpToPx(context, 10f)
    private val gapWidth = ContextUtils2.dpToPx(context, 6f)
    private val maxBarHeight = ContextUtils2.dpToPx(context, 14f).toInt()
    private val minBarHeight = ContextUtils2.dpToPx(context, 1f).toInt()
    private val waveStrokeWidth = ContextUtils2.dpToPx(context, 1f)
    private val barSpacing = ContextUtils2.dpToPx(context, 2f)
    private val cornerRadius = ContextUtils2.dpToPx(context, 4f)
    private val iconLeft = ContextUtils2.dpToPx(context, 6f).toInt()
    private val addMusicLabel = context.getString(R.string.meitu_app__video_sound_add)
    private val addIcon: Drawable = context.resources.getDrawable(R.drawable.video_edit_menu_add_music)
    /**
     * The x at which the current play time is drawn, both in onDraw and in the touch hit test.
     */
    private val halfScreenWidth: Int = ContextUtils2.getScreenWidth(context) / 2
    private val selectedStrokeWidth: Float = ContextUtils2.dpToPx(context, 2f)
    private val selectedInset: Float = selectedStrokeWidth / 2f
    private val backgroundColor = ContextUtils2.getColor(context, R.color.white_10)
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ContextUtils2.dpToPx(context, 10f)
    }
    /**
     * Half of ascent plus descent, so adding it to a centre y centres the text vertically on that
     * line.
     */
    private val textBaseline = Math.abs(paint.ascent() + paint.descent()) / 2f
    private val blurColor = ContextCompat.getColor(context, R.color.colorSelectedBlur)
    private val blurLightColor = ContextCompat.getColor(context, R.color.colorSelectedBlurLight)
    private val pinkColor = ContextCompat.getColor(context, R.color.colorSelectedPink)
    private val gradientColors = intArrayOf(blurColor, blurLightColor, pinkColor)
    private val gradientStops = floatArrayOf(0f, 0.39f, 1f)
    /**
     * Horizontal distance between two wave bars, e.g. 0.5dp + 2dp = 2.5dp, which is 7.5px at
     * density 3.
     */
    private val waveStep = waveStrokeWidth / 2f + barSpacing
    val eventHandle = TimelineTouchHandler(context)
    private fun drawBackground(canvas: Canvas) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = backgroundColor
        canvas.drawRoundRect(waveRect, cornerRadius, cornerRadius, paint)
    }

    /**
     * Four floats per bar for one screen width plus two spare bars, e.g. (1080 / 7.5 + 2) * 4 =
     * 584 floats.
     */
    private val waveVertices = FloatArray(((ContextUtils2.getScreenWidth(context) / waveStep + 2f) * 4).toInt())
    private val iconSize = ContextUtils2.dpToPx(context, 16f).toInt()

    private val labelX = ContextUtils2.dpToPx(context, 26f)
    private fun drawAddMusicHint(canvas: Canvas) {
        val halfIcon = iconSize / 2
        // The clip is dropped by the restore below, which pops the save made in onDraw.
        canvas.clipRect(waveRect)
        val centerY = waveRect.centerY().toInt()
        addIcon.setBounds(iconLeft, centerY - halfIcon, iconLeft + iconSize, centerY + halfIcon)
        addIcon.draw(canvas)
        paint.color = Color.WHITE
        canvas.drawText(addMusicLabel, labelX, centerY + textBaseline, paint)
        canvas.restore()
    }

    private fun drawMusic(canvas: Canvas) {
        val music = music ?: return
        val timeLineValue = timeLineValue ?: return
        paint.shader = gradient
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        // A duration of zero or less means the music runs to the end of the timeline; otherwise
        // its end is capped at the timeline duration.
        val endTime = if (music.durationAtVideoMS <= 0) {
            timeLineValue.duration
        } else
            min(music.startAtVideoMs + music.durationAtVideoMS, timeLineValue.duration)
        val startX = timeLineValue.timeToX(music.startAtVideoMs)
        val endX = timeLineValue.timeToX(endTime)
        selectedRect.set(startX, waveRect.top, endX, waveRect.bottom)
        // Skips drawing when the music spans less than half a pixel, for example when it starts at
        // or after the end of the timeline.
        if (selectedRect.width() < 0.5f) return
        canvas.clipRect(selectedRect)
        canvas.drawRoundRect(selectedRect, cornerRadius, cornerRadius, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = selectedStrokeWidth
        paint.color = Color.WHITE
        // Moves the border in by half the stroke width so the whole stroke falls inside the clip,
        // and shrinks the corner radius to match.
        selectedRect.set(
            selectedRect.left + selectedInset, waveRect.top + selectedInset, selectedRect.right - selectedInset,
            waveRect.bottom - selectedInset
        )
        if (isSelected) {
            canvas.drawRoundRect(
                selectedRect, cornerRadius - selectedStrokeWidth,
                cornerRadius - selectedStrokeWidth, paint
            )
        }
        paint.style = Paint.Style.FILL
        val centerY = height / 2
        canvas.drawRect(
            startX + iconPadding, centerY - bubbleRadius / 2, startX + iconPadding + lineWidth,
            centerY + bubbleRadius / 2, paint
        )
        // The wave starts after the name text plus a gap, so the bars never overlap the label.
        val waveStartX = textPadding + gapWidth + startX + paint.measureText(music.name)
        canvas.drawText(music.name, startX + textPadding, centerY + textBaseline, paint)
        drawWave(waveStartX, endX, canvas)
        canvas.restore()
    }

    fun getWaveUnitDx() = waveStep

    private fun loadStream(stream: InputStream) {
        audioStream = stream
        try {
            remainingBytes = stream.available()
            computeWaveData()
        } catch (e: IOException) {
            PugLog.recordLevel1Format("Kai", "music load error: ", e)
        } finally {
            try {
                stream.close()
            } catch (ignored: IOException) {
            }
        }
        invalidate()
    }

    private fun loadFile(fileName: String) {
        val file = File(fileName)
        try {
            loadStream(
                FileInputStream(file)
            )
        } catch (e: Exception) {
            PugLog.recordThrowable("SoundWaveView", e)
        }
    }

    /**
     * Milliseconds covered by one wave bar, which is the time that waveStep pixels represent; it
     * is set in computeWaveData and used to turn a time into a bitPerData index.
     */
    var waveMinTime = 1L


    /**
     * start x, end x
     */
    private fun drawWave(startX: Float, endX: Float, canvas: Canvas) {
        val timeLineValue = timeLineValue ?: return
        val bits = bitPerData ?: return
        if (musicDurationMs <= 0) return
        val centerY = height / 2
        // Left edge of the screen in timeline x, found by moving half a screen back from the
        // current time.
        val screenStartX = timeLineValue.timeToX(timeLineValue.currentTime()) - halfScreenWidth
        val screenEndX = min(screenStartX + ContextUtils2.getScreenWidth(context), endX)
        var start = if (screenStartX > startX) screenStartX else startX
        // Snaps the first bar to a multiple of waveStep so bars stay fixed while scrolling, e.g.
        // 100px with a 7.5px step becomes 97.5px.
        start = (start / waveStep).toInt() * waveStep
        var pi = 0


        while (start < screenEndX) {
            // Taking the time modulo the music duration repeats the waveform when the strip is
            // longer than the music, e.g. 12000ms on 10000ms of music with 50ms bars gives bucket
            // 40.
            val index =
                (timeLineValue.lengthToTime(start) % musicDurationMs / waveMinTime).toInt()
            // An index outside the data falls back to the first bar.
            val bit = bits[if (index >= bits.size || index < 0) 0 else index]
            waveVertices[pi++] = start
            waveVertices[pi++] = centerY - bit / 2f
            waveVertices[pi++] = start
            waveVertices[pi++] = centerY + bit / 2f
            start += waveStep
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = waveStrokeWidth
        canvas.drawLines(waveVertices, 0, pi, paint)
    }

    private fun computeWaveData() {
        val timeLineValue = timeLineValue ?: return
        val stream = audioStream ?: return
        if (remainingBytes <= 0 || musicDurationMs <= 0) return
        // The bar interval is the time one waveStep spans, so one data value maps to one drawn
        // bar.
        waveMinTime = timeLineValue.lengthToTime(waveStep)
        // e.g. 10000ms of music with 50ms bars gives 200 values.
        val count = (musicDurationMs / waveMinTime).toInt()
        val data = IntArray(count)
        bitPerData = data
        try {
            // Splits the remaining bytes evenly across the values, e.g. 800000 bytes over 200
            // values gives 4000 bytes each; leftover bytes are never read.
            val maxRead = stream.available() / count
            val buffer = ByteArray(maxRead)
            for (i in 0 until count) {
                stream.read(buffer, 0, maxRead)
                var sum = 0
                for (j in 0 until maxRead) {
                    sum += buffer[j]
                }
                // The signed bytes of each chunk are summed, and the absolute value of that sum
                // becomes the raw height.
                data[i] = abs(sum)
            }
            stream.close()
            remainingBytes = 0
        } catch (e: IOException) {
            PugLog.recordThrowable("SoundWaveView", e)
        }
        var maxHeight = 0
        // The mean raw height is used as the clamp level for spikes and as the upper limit of the
        // smoothed values.
        val maxBitsMax = data.sum() / count
        var i = 0
        run {
            while (i < count) {
                if (data[i] >= 2 * maxBitsMax) data[i] =
                    maxBitsMax
                val j = i + 1
                if (j < count) {
                    if (data[j] >= 2 * maxBitsMax) data[j] =
                        maxBitsMax
                }
                // A value at or above the mean is replaced by half the sum of its neighbours, or
                // half of the one neighbour at either end.
                if (data[i] >= maxBitsMax) {
                    if (i == count - 1) {
                        data[i] = data[i - 1] / 2
                    } else if (i == 0) {
                        data[i] = data[j] / 2
                    } else {
                        data[i] = (data[j] + data[i - 1]) / 2
                    }
                }
                if (data[i] > maxBitsMax) data[i] =
                    maxBitsMax
                if (maxHeight < data[i]) {
                    maxHeight = data[i]
                }
                i = j
            }
            var index = 0
            while (index < count) {
                // Scales each value so the largest is maxBarHeight, e.g. 50 with a maximum of 100
                // and 42px bars gives 21px.
                data[index] *= maxBarHeight
                data[index] /= maxHeight
                index++
            }
        }
        i = 0
        while (i < count) {
            // A zero bar takes half of its one neighbour at an end, or the sum of both neighbours
            // in the middle, and is raised to minBarHeight if it is still zero.
            if (data[i] == 0) {
                if (i == 0) {
                    data[i] = data[i + 1] / 2
                } else if (i == count - 1) {
                    data[i] = data[i - 1] / 2
                } else {
                    data[i] = data[i - 1] + data[i + 1]
                }
            }
            if (data[i] == 0) {
                data[i] =
                    minBarHeight
            }
            if (data[i] > maxBarHeight) data[i] =
                maxBarHeight
            // Odd heights are bumped up by one so that bit / 2 above and below the centre line
            // stays whole, e.g. 21px becomes 22px.
            if (data[i] % 2 != 0) {
                data[i]++
            }
            i++
        }
    }

    private val gestureListener = WaveGestureListener()
    /**
     * Created on the first touch; long press is turned off here because onDown schedules its own
     * long press through the touch handler.
     */
    private val gestureDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) {
        GestureDetector(context, gestureListener).also {
            it.setIsLongpressEnabled(false)
        }
    }

    private fun updateGradient() {
        val timeLineValue = timeLineValue ?: return
        // The background and gradient span the whole timeline, from x 0 to the x of its full
        // duration.
        val width = timeLineValue.timeToX(timeLineValue.duration)
        waveRect.set(0f, 0f, width, height.toFloat())
        gradient = LinearGradient(
            0f, 0f, width, height.toFloat(), gradientColors, gradientStops,
            Shader.TileMode.CLAMP
        )
    }

    override fun onTimeLineChanged() {
        // Converts the handler's minimum scroll distance into time on the new scale, or uses 0
        // when no timer is set.
        eventHandle.startOffset = timeLineValue?.lengthToTime(eventHandle.minScrollDistance) ?: 0L
        updateGradient()
        invalidate()
    }

    override fun scrollToTimeLine() {
        invalidate()
    }

    fun reset() {
        audioStream = null
        remainingBytes = 0
        music = null
        endTimeMs = 0L
        startTimeMs = 0L
        bitPerData = null
        invalidate()
    }

    fun loadMusicFile() {
        music?.let {
            loadFile(it.musicFilePath)
        }
    }

    fun setMusicRange(startTime: Long, endTime: Long) {
        startTimeMs = startTime
        endTimeMs = endTime
        musicDurationMs = startTime - endTime
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        eventHandle.edgeTimer?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val timeLineValue = timeLineValue ?: return
        canvas.save()
        // Shifts the canvas so the current time lands at mid-screen, e.g. a half width of 540 and
        // a current x of 300 gives a shift of 240.
        val translateX = halfScreenWidth - timeLineValue.timeToX(timeLineValue.currentTime())
        canvas.translate(translateX, 0f)
        PugLog.recordLevel1Format(
            "Kai", "timeLineValue ----- ${waveRect.left + translateX}" +
                ",  ${waveRect.right + translateX}"
        )
        drawBackground(canvas)
        if (music == null) {
            drawAddMusicHint(canvas)
        } else {
            drawMusic(canvas)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updateGradient()
    }

    private inner class WaveGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent?): Boolean {
            eventHandle.cancelLongPress()
            val value = timeLineValue ?: return false
            if (e != null) {
                val music = music
                // Works out the touchable span in screen x: the whole background when there is no
                // music, otherwise the music strip measured from the music start.
                val validateStartX = if (music == null) {
                    val timeStamp = value.currentTime()
                    halfScreenWidth - value.timeToX(timeStamp).toFloat()
                } else {
                    value.getTimeLinePosition(music.startAtVideoMs, halfScreenWidth)
                }
                val validateEndX = validateStartX + (if (music == null) {
                    waveRect.width()
                } else {
                    selectedRect.width()
                })
                if (e.x in validateStartX..validateEndX) {
                    if (music != null) {
                        eventHandle.scheduleLongPress(e.downTime)
                    }
                    // Returning true for the down event keeps this view receiving the rest of the
                    // gesture.
                    return true
                }
            }
            return super.onDown(e)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            val listener = (parent as? ZoomFrameLayout)?.getGestureListener()
            return listener?.onFling(e1, e2, velocityX, velocityY) ?: false
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The scroll counts as handled when either the touch handler or the parent
            // ZoomFrameLayout's listener consumes it.
            return if (!eventHandle.onFling(e1, e2, distanceX, distanceY)
                && (parent as? ZoomFrameLayout)?.getGestureListener()?.onScroll(
                    e1,
                    e2,
                    distanceX,
                    distanceY
                ) != true
            ) {
                false
            } else true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            // Taps that end while the handler is scrolling at the edge do not fire a click.
            return if (eventHandle.edgeScrolling) false else performClick()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val isGestureHandled = gestureDetector.onTouchEvent(event)
        // The touch handler sees every event, whatever the gesture detector returned.
        eventHandle.onTouchEvent(event)
        return isGestureHandled
    }
}
