/*
 * Moves the edges of a selected timeline area from touch input and keeps moving them while the
 * finger stays near a screen edge. onFling turns a horizontal pixel delta into time through
 * clipProvider and passes it to selectArea for the left edge, the right edge or both, as
 * leftEdgeActive, rightEdgeActive and edgeScrolling select. An accepted move in either outer
 * quarter of the screen starts an EdgeScrollTimer that repeats it. A long press turns on
 * edgeScrolling if longPressPending is set.
 */
package videoedit.core

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.renvozo.util.ContextUtils2
import com.renvozo.videoedit.edit.widget.PlayTimer
import com.renvozo.videoedit.edit.widget.SelectAreaView

open class TimelineTouchHandler(context: Context) {
    private val longPressTimeout: Int = ViewConfiguration.getLongPressTimeout()
    private val longPressWhat = 0x1
    private val screenWidth: Int = ContextUtils2.getScreenWidth(context)
    val minScrollDistance: Float = ContextUtils2.dpToPx(context, 4f)
    /**
     * Handler(Callback) uses the constructing thread's looper, so this class must be built on a
     * looper thread; the only message sent is the long-press timeout.
     */
    private val handler = Handler(Handler.Callback { msg -> onLongPressTimeout(this, context, msg) })
    private val baseScrollSpeed: Float = ContextUtils2.dpToPx(context, 2f)

    var selectArea: SelectAreaView.SelectAreaCallback? = null
    private var scrollSpeed = baseScrollSpeed
    var edgeScrolling = false
        set(value) {
            field = value
            // Every assignment notifies the callback, even of an unchanged value; only true also
            // switches selectArea to mode 3 and ends its current move.
            callback?.onEdgeScrollingChanged()
            if (value) {
                selectArea?.setMode(3)
                selectArea?.onSelectAreaEnd()
            }
        }
    var startOffset = 0L
    var callback: EdgeScrollListener? = null
    var clipProvider: PlayTimer? = null
        set(value) {
            field = value
            // startOffset is the time matching minScrollDistance on the new provider, or 0 without
            // one.
            startOffset = value?.lengthToTime(minScrollDistance) ?: 0L
        }
    private var edgeZoneWidth = ContextUtils2.getScreenWidth(context) / 4
    var leftEdgeActive = false
    var rightEdgeActive = false
    var longPressPending = false

    /**
     * Ticks every 40 ms with no practical end; each tick moves the edges the owner's flags select,
     * with edgeScrolling checked first, and cancels itself once selectArea is absent or rejects
     * the move.
     */
    class EdgeScrollTimer(private val forward: Boolean, private val owner: TimelineTouchHandler) : CountDownTimer(Long.MAX_VALUE, 40L) {
        override fun onFinish() {}
        override fun onTick(millisUntilFinished: Long) {
            val scrollSpeed = if (forward) {
                -owner.scrollSpeed
            } else {
                owner.scrollSpeed
            }
            val dt = owner.clipProvider?.lengthToTime(scrollSpeed)?:0L
            val handle = when {
                owner.edgeScrolling -> {
                    owner.selectArea?.onSelectAreaMove(dt, dt, false)
                }
                owner.leftEdgeActive -> {
                    owner.selectArea?.onSelectAreaMove(dt, 0, false)
                }
                owner.rightEdgeActive -> {
                    owner.selectArea?.onSelectAreaMove(0, dt, false)
                }
                else -> false
            }
            if (handle != true) {
                cancel()
            }
        }
    }

    var edgeTimer: CountDownTimer? = null
        private set
    private var scrollForward = false

    fun cancelLongPress() {
        handler.removeMessages(longPressWhat)
    }

    fun scheduleLongPress(downTime: Long) {
        // MotionEvent down times and sendEmptyMessageAtTime share the uptime clock, so the timeout
        // fires longPressTimeout after the finger went down.
        handler.sendEmptyMessageAtTime(longPressWhat, downTime + longPressTimeout)
    }

    fun isAnyEdgeActive(): Boolean {
        return leftEdgeActive || rightEdgeActive || edgeScrolling
    }

    fun onTouchEvent(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL ->{
                handler.removeMessages(longPressWhat)

                if (edgeScrolling || leftEdgeActive || rightEdgeActive) {
                    selectArea?.reset()
                    edgeTimer?.cancel()
                    edgeScrolling = false
                }
            }
        }
    }

    fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return when {
            // velocityX is passed on as a pixel distance; with edgeScrolling off, the left edge is
            // tried first and the right only if that returns false.
            edgeScrolling -> handleEdgeDrag(velocityX, e2)
            else -> leftEdgeActive && handleLeftEdge(velocityX, e2) || rightEdgeActive && handleRightEdge(velocityX, e2)
        }
    }

    private fun handleRightEdge(pixelDelta: Float, event: MotionEvent): Boolean {
        // The delta is negated after conversion, and without a clipProvider the call returns false
        // before anything moves.
        val dt = -(clipProvider?.lengthToTime(pixelDelta)?:return false)
        val handle = selectArea?.onSelectAreaMove(0, dt, true)?:false
        // Any running timer is cancelled before checkEdgeScroll may start a new one, since
        // startEdgeTimer does not cancel it and edgeTimer keeps only the newest.
        edgeTimer?.cancel()
        if (handle) {
            checkEdgeScroll(dt, event.x)
        }
        return handle
    }

    private fun handleLeftEdge(pixelDelta: Float, event: MotionEvent): Boolean {
        val dt = -(clipProvider?.lengthToTime(pixelDelta)?:return false)
        val handle = selectArea?.onSelectAreaMove(dt, 0L, true)?:false
        edgeTimer?.cancel()
        if (handle) {
            checkEdgeScroll(dt, event.x)
        }
        return handle
    }

    private fun handleEdgeDrag(pixelDelta: Float, event: MotionEvent): Boolean {
        val dt = -(clipProvider?.lengthToTime(pixelDelta)?:return false)
        val handle = selectArea?.onSelectAreaMove(dt, dt, true)?:false
        edgeTimer?.cancel()
        if (handle) {
            checkEdgeScroll(dt,event.x)
        }
        return handle
    }

    private fun checkEdgeScroll(dt: Long, x: Float) {
        when {
            dt <= 0 && x <= edgeZoneWidth -> {
                // Speed grows from baseScrollSpeed at the zone's inner border to twice that at the
                // screen edge: with a 1080 px screen, zone 270 and base 6, x 135 gives 6 + 135 * 6
                // / 270 = 9.
                scrollSpeed = baseScrollSpeed + (edgeZoneWidth - x) * baseScrollSpeed / edgeZoneWidth
                startEdgeTimer(true)
            }

            dt >= 0 && x >= screenWidth - edgeZoneWidth -> {
                scrollSpeed = baseScrollSpeed + (x + edgeZoneWidth - screenWidth) * baseScrollSpeed / edgeZoneWidth
                startEdgeTimer(false)
            }
        }
    }

    private fun startEdgeTimer(forward: Boolean) {
        scrollForward = forward
        edgeTimer = EdgeScrollTimer(forward, this).apply { start() }
    }

    companion object {
        private fun onLongPressTimeout(state: TimelineTouchHandler, context: Context, msg: Message): Boolean {
            // Nothing changes unless longPressPending is set; the message counts as handled either
            // way.
            if (state.longPressPending) {
                state.edgeScrolling = true
                ContextUtils2.cancelVibrate(context)
            }
            return true
        }
    }

    interface EdgeScrollListener {
        fun onEdgeScrollingChanged()
    }

    // embellish-tools: the tag views' touch switch (the scene menu turns it on).

    private var touchEnabled = false

    fun setTouchEnable(enable: Boolean) {
        touchEnabled = enable
    }

    fun isTouchEnabled(): Boolean = touchEnabled
}
