/*
 * A horizontal seek bar built as a FrameLayout: a gradient thumb (child 0) slides along a thin
 * track that the view paints itself, and an optional text view shows the value. Touches go first
 * to onInterceptTouchEvent, which can jump the thumb to the touch point, and then to a
 * ViewDragHelper whose callback clamps the thumb, applies magnet snapping and turns pixel
 * positions into progress. Programmatic changes take the reverse path: setProgress and
 * applyProgress turn progress into a left coordinate through progressToLeft and offset the thumb.
 * The field thumbLeft is shared by the drag, touch, layout and draw code. trackStart is only set
 * after the first layout with a nonzero width, so conversions and drawing depend on that layout
 * having happened.
 */
package com.renvozo.mtxx.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper

import com.renvozo.framework.R
import com.renvozo.library.application.BaseApplication
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import display.DensityUtils
import mathutil.MathUtils2
import app.system.android.ResourceUtils

/**
 * 自定义的SeekBar
 */
class ColorfulSeekBar constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
   
    /**
     * In left mode progress runs from minValue 0 to maxValue. In center mode minValue is
     * -maxValue, so progress is signed around the middle of the track.
     */
    private var maxValue = DEFAULT_MAX_VALUE
    private var minValue = 0
    private var progressValue = DEFAULT_PROGRESS
    /**
     * 滑杆起始位置，用于进度与坐标的换算。
     */
    private var trackStart = 0
    /**
     * 真实的滑杆位置，通过[setProgress]或拖动计算获得。
     */
    private var thumbLeft = 0
    /**
     * 滑杆所处位置
     */
    private var thumbPlace = THUMBPLACE_LEFT
    /**
     * Created in init only after the thumb container has been added, because the helper is bound
     * to this view and the callback below.
     */
    private lateinit var dragHelper: ViewDragHelper
    var listener: OnSeekBarListener? = null
    /**
     * Shows the value as plain text above the bar all the time; if it is set, it takes priority
     * over the bubble option in init.
     */
    private var progressTextEnabled = false
    /**
     * Shows the value in a bubble that is visible only between onViewCaptured and onViewReleased.
     */
    private var bubbleTextEnabled = false
    /*文字进度展示控件*/
    private var progressTextView: TextView? = null
    
    // 进度文字转换
    private var progressTextConverter: ProgressTextConverter? = null

    private val colorBlur = ContextCompat.getColor(BaseApplication.getApplication(), R.color.colorSelectedBlur)
    private val colorBlurLight = ContextCompat.getColor(BaseApplication.getApplication(), R.color.colorSelectedBlurLight)
    private val colorPink = ContextCompat.getColor(BaseApplication.getApplication(), R.color.colorSelectedPink)
    private val colorDisabled = Color.parseColor("#6b6b6b")
    
    /*默认一个点的位置*/
    private var defaultPointProgress = -1f
    /*默认一个点的坐标*/
    private var defaultPointLeft = -1
    
    //中心点半径
    private val centerPointRadius = DensityUtils.dp2px(2f)
    //白色滑杆的宽度
    private val thumbWidth = DensityUtils.dp2px(5f)
    //白色滑杆的高度
    private val thumbHeight = DensityUtils.dp2px(13f)
    //白色滑杆的整体容器宽度
    private val thumbContainerWidth = DensityUtils.dp2px(26f)
    //整体高度
    private val barHeight = DensityUtils.dp2px(24f)
    private val cornerRadius = DensityUtils.dp2px(1.5f).toFloat()

    //进度条与滑杆之间的间距
    private val trackPadding = thumbWidth.toFloat()
    /**
     * Both the plain text view and the bubble use this fixed square size; setProgressTextViewLeft
     * centers it over the thumb container using its measured width.
     */
    private val progressTextMargin = DensityUtils.dp2px(5f)
    private val progressTextSize = Point(DensityUtils.dp2px(38f),
            DensityUtils.dp2px(38f))
    private val bubbleMargin = DensityUtils.dp2px(0f)

    //滑杆左边的最小位置
    private val leftBound = MathUtils2.round(-((thumbContainerWidth - thumbWidth) * 0.5f))
    /**
     * The coloured bar inside thumbContainer; only its background changes, in setThumbViewEnable.
     */
    private var thumbView: ImageView
    // 绘制进度条使用的临时区域
    private val thumbRect = RectF()
    /**
     * Public copy of the filled part of the track, updated only in left mode while drawing.
     */
    val progressRectf = RectF()
    private val progressPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }
    private val backgroundPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorDisabled
        }
    }
    private val centerPointPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#45d9fc")
        }
    }

    /**
     * 磁铁操作
     */
    var magnetHandler: MagnetHandler? = null

    /**
     * Drives dragging of child 0. Each proposed left goes through clampViewPositionHorizontal;
     * onViewPositionChanged then turns the accepted left into progress.
     */
    private val dragCallback = object : ViewDragHelper.Callback() {
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            PugLog.recordLevel1Format("Robin", "----------: $left  $dx ")
            var newLeft = left
            // The thumb container may overhang the right edge by the same amount it overhangs the
            // left. For example, width 300, container 26 and leftBound -10 give 284.
            val rightBound = width - thumbContainerWidth - leftBound
            val handler = magnetHandler
            // While a magnet holds the thumb, the thumb stays put, so each dx is stored in offset
            // and added back. Once the held-back movement leaves the magnet range, the thumb jumps
            // to where the finger really is.
            if (handler?.current != null) {
                //如果大于0，向右移动，否则向左移动
                handler.offset = handler.offset + dx
                //磁吸中累计的偏移计入移动位置
                newLeft += handler.offset
            }
            if (newLeft < leftBound) {
                newLeft = leftBound
            }

            val clampedLeft = if (newLeft <= rightBound) {
                newLeft
            } else {
                rightBound
            }
            
            // No handler means plain clamping. Inside the current magnet's open range (left,
            // right) the thumb stays at thumbLeft; otherwise snapToMagnet may replace the position
            // with a magnet target.
            val magnetHandler = magnetHandler ?: return clampedLeft
            if (magnetHandler.isInMagnet(thumbLeft, clampedLeft)) {
                return thumbLeft
            } else {
                return magnetHandler.snapToMagnet(thumbLeft, clampedLeft)
            }
        }
        
        // Keeps the top fixed; because onMeasure sets the height to barHeight, this is 0.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return height - barHeight
        }
        
        // A disabled bar can't start a drag, though the callback still receives the events.
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return isEnabled
        }

        // Every lookup maps to child 0, the thumb container, so the text view can't be captured.
        override fun getOrderedChildIndex(index: Int): Int {
            return 0
        }

        // Places the text over the thumb before the first move, so the bubble does not appear at a
        // stale position.
        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            setProgressTextViewLeft(thumbLeft)
            if (bubbleTextEnabled) {
                progressTextView?.visibility = View.VISIBLE
            }

            listener?.onSeekStart(this@ColorfulSeekBar)
        }
        
        // Left mode example: trackStart -10, width minus thumbWidth 200 and left 90 give
        // (90+10)/200 = 0.5, which is 50 of max 100. In center mode the ratio is doubled, so the
        // same offset from the centered trackStart covers -max to max.
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            thumbLeft = left
            setProgressTextViewLeft(thumbLeft)
            val progressPercent = if (thumbPlace == THUMBPLACE_LEFT) {
                //左对齐计算进度
                (left - trackStart) * 1.0f / (width - thumbWidth)
            } else {
                //中间对齐计算进度
                (left - trackStart) * 1.0f / (width - thumbWidth) * 2
            }
            invalidate()
            // manual is true because the drag helper has already moved the thumb; applyProgress
            // then only clamps, stores and notifies, without moving the thumb again.
            applyProgress(MathUtils2.round(progressPercent * maxValue), true)
        }
        
        // A positive value lets ViewDragHelper treat the child as horizontally draggable when
        // checking touch slop.
        override fun getViewHorizontalDragRange(child: View): Int {
            return 1
        }

        // Hides the bubble again. The plain progress text stays visible.
        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            if (bubbleTextEnabled) {
                progressTextView?.visibility = View.INVISIBLE
            }

            invalidate()
            listener?.onSeekStop(this@ColorfulSeekBar)
        }
        
    }
    
    init {
        var array: TypedArray? = null
        if (attrs != null) {
            array = context.obtainStyledAttributes(attrs, R.styleable.ColorfulSeekBar)
            // Without attrs, the defaults stay: left mode, no text, max 100, min 0.
            thumbPlace = array.getInt(R.styleable.ColorfulSeekBar_thumbPlace, THUMBPLACE_LEFT)
            progressTextEnabled = array.getBoolean(R.styleable.ColorfulSeekBar_progressTextEnable, false)
            bubbleTextEnabled = array.getBoolean(R.styleable.ColorfulSeekBar_progressBubbleTextEnable, false)
            maxValue = array.getInteger(R.styleable.ColorfulSeekBar_maxValue, DEFAULT_MAX_VALUE)
            // Center mode makes the range symmetric; otherwise min is DEFAULT_PROGRESS, which is
            // 0.
            minValue = if (thumbPlace == THUMBPLACE_CENTER) -maxValue else DEFAULT_PROGRESS
            array.recycle()
        }
        
        // 创建滑杆视图
        thumbView = ImageView(context)
        // Added first so it is child 0. getChildAt(0) in applyProgress, onInterceptTouchEvent and
        // onLayout relies on this order.
        val thumbContainer = FrameLayout(context)

        setThumbViewEnable(true)
        thumbContainer.addView(thumbView, LayoutParams(thumbWidth, thumbHeight).apply {gravity = Gravity.CENTER})
        addView(thumbContainer, LayoutParams(thumbContainerWidth, barHeight).apply {gravity = Gravity.BOTTOM})
        dragHelper = ViewDragHelper.create(this, dragCallback)
        
        // The plain text sits at the bottom and is lifted above the bar by barHeight plus the
        // margin.
        if (progressTextEnabled) {
            progressTextView = TextView(context)
            addView(progressTextView!!, LayoutParams(progressTextSize.x, progressTextSize.y).apply {
                gravity = Gravity.BOTTOM
            })
            progressTextView?.translationY = (-(barHeight + progressTextMargin)).toFloat()
            progressTextView?.gravity = Gravity.BOTTOM
            progressTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            progressTextView?.setTextColor(Color.WHITE)
        } else if (bubbleTextEnabled) {
            progressTextView = TextView(context)
            progressTextView?.setBackgroundResource(R.drawable.video_edit_seekbar_text_bg)
            addView(progressTextView!!, LayoutParams(progressTextSize.x, progressTextSize.y).apply {
                gravity = Gravity.TOP
            })
            // The bubble is raised by its own height plus bubbleMargin. It relies on clipChildren
            // being off, set in onAttachedToWindow, to show outside the view.
            progressTextView?.translationY = -((progressTextSize.y + bubbleMargin).toFloat())
            progressTextView?.gravity = Gravity.CENTER
            progressTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            progressTextView?.setTextColor(ResourceUtils.getColor(com.renvozo.framework.R.color.color444648))
            progressTextView?.visibility = View.INVISIBLE
        }
        // The thumb can't be placed until the width is known, so the first positioning waits for a
        // layout pass.
        observeLayout()
    }
    
    private fun observeLayout() {
        // 宽度确定后移除监听并初始化滑杆位置
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            // Passes with width 0 are ignored and the listener stays registered until a real width
            // arrives, then removes itself.
            override fun onGlobalLayout() {
                PugLog.recordLevel1Format("ColorfulSeekBar", "init onGlobalLayout progress=" + progressValue + " width=" + width)
                if (width == 0)
                    return
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Center example: width 300 and container 26 give (300-26)*0.5 = 137, the
                // container left at progress 0.
                trackStart = if (thumbPlace == THUMBPLACE_LEFT) {
                    leftBound
                } else {
                    MathUtils2.round((width - thumbContainerWidth) * 0.5f)
                }

                setProgress(progressValue)
            }
        })
    }

    /**
     * Centers the text view on the thumb container. Text width 38, container 26 and thumb left 100
     * give a target left of 94; the view is offset by the difference from its current left.
     */
    private fun setProgressTextViewLeft(left: Int) {
        val textView = progressTextView
        if (textView != null) {
            ViewCompat.offsetLeftAndRight(textView, MathUtils2.round(left - (textView.width - thumbContainerWidth) * 0.5f - textView.left))
        }
    }

    /**
     * The vertical gradient with all corners rounded marks the enabled state; two gray stops mark
     * the disabled state.
     */
    private fun setThumbViewEnable(enabled: Boolean) {
        val gradientColors = if (enabled)
            intArrayOf(colorBlur, colorBlurLight, colorPink)
        else
            intArrayOf(colorDisabled, colorDisabled)

        val thumbViewDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors).apply {
            cornerRadii = floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        }
        thumbView.background = thumbViewDrawable
    }
    
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isEnabled && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Inside ColorfulSeekBarWrapper the x is shifted by the wrapper's TEN_DP_PX, then
            // clamped to the same [leftBound, rightBound] range a drag uses.
            val x = if (parent is ColorfulSeekBarWrapper) {
                // 减去包装控件的偏移，并限制在滑动范围内
                var touchX = ev.x - ColorfulSeekBarWrapper.TEN_DP_PX
                val touchRightBound = (width - thumbContainerWidth - leftBound).toFloat()
                if (touchX < leftBound) {
                    touchX = leftBound.toFloat()
                }
                if (touchX > touchRightBound) {
                    touchX = touchRightBound
                }
                touchX
            } else {
                ev.x
            }
            // Only a press from the thumb's left to 14 px past the container's right moves the
            // thumb here. Any other press still goes to the drag helper below.
            if (x in thumbLeft.toFloat()..(thumbLeft + thumbContainerWidth + 14).toFloat()) {
                // The container's left is set to the touch x, not centered on it, and progress is
                // derived as in onViewPositionChanged.
                val newProgressToLeft = x.toInt()
                val child = getChildAt(0)
                offsetChildLeft(child, newProgressToLeft)
                thumbLeft = newProgressToLeft
                //判断滑杆所处位置，计算进度
                val progressPercent = if (thumbPlace == THUMBPLACE_LEFT) {
                    //计算滑杆进度
                    (newProgressToLeft - trackStart) * 1.0f / (width - thumbWidth)
                } else {
                    //中间对齐计算进度
                    (newProgressToLeft - trackStart) * 1.0f / (width - thumbWidth) * 2
                }

                // Clears a magnet left over from an earlier drag; the setter also resets offset,
                // so old accumulated dx does not carry into this gesture.
                magnetHandler?.current = null //上一次残留
                applyProgress(MathUtils2.round(progressPercent * maxValue), true)

                invalidate()
            }
        }
        // The decision to intercept stays with the drag helper, including for presses handled
        // above.
        return dragHelper.shouldInterceptTouchEvent(ev)
    }
    
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        //继续把事件交给dragHelper处理
        dragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture flowing to the drag helper.
        return true
    }

    /**
     * 将进度转换为左侧的位置
     */
    fun progressToLeft(progress: Float): Int {
        // Inverse of the drag formula. Center example: progress 50 of 100, width 300 and
        // thumbWidth 5 give 0.5*295*0.5 = 73.75 plus trackStart 137, about 211. In left mode,
        // progress 0 maps to trackStart.
        val progressPercent = progress * 1f / maxValue
        if (thumbPlace == THUMBPLACE_LEFT) {
            //计算滑杆坐标
            return MathUtils2.round(progressPercent * (width - thumbWidth) + trackStart)
        } else {
            //中间对齐计算坐标
            return MathUtils2.round(progressPercent * (width - thumbWidth) * 0.5f + trackStart)
        }
    }

    /**
     * Children are drawn first, then the track rectangles and center point are painted on top,
     * then the text is refreshed.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)

        // trackStart keeps 0 until onGlobalLayout sets it, so nothing is drawn before the first
        // real layout.
        if (width == 0 || height == 0 || trackStart == 0) {
            return //布局没有初始化完成或者非法值，都进行过滤
        }
           
        // 全局的范围
        val finalWidth = width.toFloat()
        val finalHeight = height.toFloat()
        // Puts a track line of height centerPointRadius at the vertical middle of the bar, since
        // the height is barHeight.
        val delta = (barHeight * 0.5f + centerPointRadius * 0.5f)
        val left = 0f
        val top = finalHeight - delta

        // 将滑块的位置考虑进来
        if (thumbPlace == THUMBPLACE_LEFT) {
            // In left mode trackStart is leftBound, so thumbLeft - trackStart is roughly the bar's
            // own left edge. The fill stops trackPadding before it, and its gradient is rebuilt on
            // every draw to span the current length.
            thumbRect.set(left, top, thumbLeft - trackStart - trackPadding, top + centerPointRadius)
            if (isEnabled) {
                progressPaint.color = Color.WHITE
                progressPaint.shader = LinearGradient(thumbRect.left, thumbRect.top, thumbRect.right, thumbRect.bottom,
                        intArrayOf(colorBlur, colorBlurLight, colorPink), null, Shader.TileMode.CLAMP)
            } else {
                progressPaint.color = colorDisabled
                progressPaint.shader = null
            }
            // Saved before thumbRect is reused for the gray part to the right of the thumb.
            progressRectf.set(thumbRect)

            // The gray remainder starts trackPadding after the bar's right edge. Empty rectangles
            // are skipped, for example at the ends of the track.
            thumbRect.set(thumbLeft - trackStart + thumbWidth + trackPadding, top, finalWidth, top + centerPointRadius)
            if (thumbRect.width() > 0f) {
                canvas?.drawRect(thumbRect, backgroundPaint)
            }
            if (progressRectf.width() > 0f) {
                canvas?.drawRect(progressRectf, progressPaint)
            }
        } else {
            // The split point is the middle, or width*defaultPointProgress when a default point
            // above 0 is set.
            var centerPosition = width * 0.5f
            if (defaultPointProgress > 0) {
                centerPosition = width * defaultPointProgress
            }

            // Gray left part, cut at the split point so it never overlaps the fill on the right
            // side.
            thumbRect.set(left, top, thumbLeft - leftBound - trackPadding, top + centerPointRadius)
            thumbRect.right = if (thumbRect.right > centerPosition) centerPosition else thumbRect.right
            if (thumbRect.width() > 0f) {
                canvas?.drawRect(thumbRect, backgroundPaint)
            }

            // Gray right part, starting no earlier than the split point.
            thumbRect.set(thumbLeft + thumbContainerWidth + leftBound + trackPadding, top, finalWidth, top + centerPointRadius)
            thumbRect.left = if (thumbRect.left < centerPosition) {
                centerPosition
            } else {
                thumbRect.left
            }
            if (thumbRect.width() > 0f) {
                canvas?.drawRect(thumbRect, backgroundPaint)
            }

            // Right of the split point, the fill runs from the split point to the thumb. Left of
            // it, the fill runs from the thumb to the split point with the gradient reversed, so
            // the first gradient color stays at the split point in both cases.
            if (thumbLeft > centerPosition - trackPadding) { // 拖动到进度条中点右方，进度条向左对齐
                thumbRect.set(centerPosition, top, thumbLeft - leftBound - trackPadding, top + centerPointRadius)
                if (thumbRect.width() > 0f) {
                    if (isEnabled) {
                        progressPaint.color = Color.WHITE
                        progressPaint.shader = LinearGradient(thumbRect.left, thumbRect.top, thumbRect.right, thumbRect.bottom,
                                intArrayOf(colorBlur, colorBlurLight, colorPink), null, Shader.TileMode.CLAMP)
                    } else {
                        progressPaint.color = colorDisabled
                        progressPaint.shader = null
                    }
                    canvas?.drawRect(thumbRect, progressPaint)
                }
            } else { // 拖动到进度条中点左方，进度条靠右
                thumbRect.set(thumbLeft + thumbContainerWidth + leftBound + trackPadding, top, centerPosition, top + centerPointRadius)
                if (thumbRect.width() > 0f) {
                    if (isEnabled) {
                        progressPaint.color = Color.WHITE
                        progressPaint.shader = LinearGradient(thumbRect.left, thumbRect.top, thumbRect.right, thumbRect.bottom,
                                intArrayOf(colorPink, colorBlurLight, colorBlur), null, Shader.TileMode.CLAMP)
                    } else {
                        progressPaint.color = colorDisabled
                        progressPaint.shader = null
                    }
                    canvas?.drawRect(thumbRect, progressPaint)
                }
            }
        }

        // 绘制中心点
        if (canvas != null) {
            drawCenterPoint(finalWidth, top, canvas)
        }

        // The text is set during drawing, so it shows the progressValue of the latest draw; a
        // converter returning null falls back to the plain number.
        if (progressTextEnabled || bubbleTextEnabled) {
            val progressTextResult = progressTextConverter?.convert(progressValue) ?: "$progressValue"
            progressTextView?.text = progressTextResult
        }
    }

    /**
     * Draws the marker only after setDefaultPointProgress has set a value of 0 or more; the
     * default is -1.
     */
    private fun drawCenterPoint(finalWidth: Float, top: Float, canvas: Canvas) {
        if (defaultPointProgress < 0) {
            return
        }
        canvas.drawCircle(defaultPointLeft.toFloat(), top + centerPointRadius / 2, centerPointRadius.toFloat(), centerPointPaint)
    }

    fun setProgressTextConverter(converter: ProgressTextConverter) {
        progressTextConverter = converter
    }

    fun setOnSeekBarListener(listener: OnSeekBarListener) {
        this.listener = listener
    }

    fun getMax(): Int {
        return maxValue
    }

    fun getProgress(): Int {
        return progressValue
    }

    /**
     * 设置进度值，范围为[minValue, maxValue]
     * @param progress
     */
    fun setProgress(progress: Int) {
        applyProgress(progress, false)
    }

    fun setDefaultPointProgress(defaultPointProgress: Float) {
        this.defaultPointProgress = defaultPointProgress
        // Uses the width at the time of the call and is not recomputed on layout, so calling it
        // before layout positions the dot from width 0.
        val progressPercent = defaultPointProgress * 100 * 1f / maxValue
        //判断滑杆所处位置，计算坐标
        if (thumbPlace == THUMBPLACE_LEFT) {
            //计算滑杆坐标
            defaultPointLeft = MathUtils2.round(progressPercent * (width - thumbWidth) + leftBound + thumbContainerWidth / 2)
        } else {
            //中间对齐计算坐标
            defaultPointLeft = MathUtils2.round(progressPercent * (width - thumbWidth) * 0.5f + leftBound + thumbContainerWidth / 2)
        }
        if (defaultPointLeft == 0) {
            defaultPointLeft = thumbWidth * MathUtils2.round(0.5f)
        }
        invalidate()
    }

    /**
     * The thumb color is updated before the enabled flag; the track picks up the new state on the
     * next draw through isEnabled.
     */
    override fun setEnabled(enabled: Boolean) {
        setThumbViewEnable(enabled)
        super.setEnabled(enabled)
    }

    /**
     * Clipping is turned off here and up the whole parent chain so the overhanging thumb and the
     * raised text or bubble can draw outside these bounds.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        clipChildren = false
        if (parent is ViewGroup) {
            setViewClipChildren(parent as ViewGroup)
        }
    }

    /**
     * Walks up until a parent is not a ViewGroup, such as the view root.
     */
    private fun setViewClipChildren(viewGroup: ViewGroup) {
        viewGroup.clipChildren = false
        if (viewGroup.parent == null || viewGroup.parent !is ViewGroup) {
            return
        }
        setViewClipChildren((viewGroup.parent as ViewGroup))
    }

    /**
     * Width comes from the spec size whatever the mode; height is fixed to barHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        //自适应宽度
        val widths = MeasureSpec.getSize(widthMeasureSpec)
        val heights = barHeight
        setMeasuredDimension(widths, heights)
    }

    /**
     * FrameLayout layout puts children back at their gravity positions, dropping
     * offsetLeftAndRight shifts. Progress is therefore re-applied, which also calls
     * onProgressChanged with fromUser false on every layout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (childCount > 0 && getChildAt(0) != null) {
            //设置进度
            setProgress(progressValue)
        }
    }
    
    /**
     * 设置进度值，范围为[minValue, maxValue]
     * @param progress
     */
    private fun applyProgress(progress: Int, manual: Boolean) {
        // Clamps into [minValue, maxValue]. In center mode with max 100, -150 becomes -100 and 130
        // becomes 100.
        var newProgress = progress
        if (newProgress < minValue) {
            newProgress = minValue
        } else if (newProgress > maxValue) {
            newProgress = maxValue
        }
        progressValue = newProgress //保存当前的进度
        // Programmatic changes move the thumb from progress; for drags and taps the caller has
        // already placed it.
        if (!manual) { //手动设置此属性，不需要重置thumb的位置
            thumbLeft = progressToLeft(progressValue.toFloat())//更新滑杆位置
            PugLog.recordLevel4Format("ColorfulSeekBar", "thumbLeft -> $thumbLeft")
            val child = getChildAt(0)
            offsetChildLeft(child, thumbLeft)
            invalidate()
        }

        // Called on every apply, even when the value is unchanged.
        listener?.onProgressChanged(this@ColorfulSeekBar, progressValue, manual)
    }

    // 移动滑杆到指定位置，并同步文字位置
    private fun offsetChildLeft(child: View, progress: Int) {
        // Shifts the child by the difference so its left becomes the target. The text follows the
        // thumbLeft field, not the position argument.
        ViewCompat.offsetLeftAndRight(child, progress - child.left)
        setProgressTextViewLeft(thumbLeft)
    }

    /**
     * Listener used to dispatch progress change events.
     */
    interface OnSeekBarListener {
        /**
         * Called when the progress level has changed. This change may have been
         * initiated by a user or by the program itself.
         *
         * @param seekBar The seek bar whose progress changed
         * @param progress The current progress level
         */
        fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean)
        /**
         * Called when the user has started a progress change.
         */
        fun onSeekStart(seekBar: ColorfulSeekBar)
        /**
         * Called when the user has completed the progress change.
         */
        fun onSeekStop(seekBar: ColorfulSeekBar)
    }

    interface ProgressTextConverter {
        fun convert(value: Int): String?
    }

    /**
     * Lets a drag snap to fixed positions. The callback asks isInMagnet whether to hold the thumb,
     * and snapToMagnet whether to jump to a target; current records which magnet holds it.
     */
    abstract class MagnetHandler(private val context: Context) {
        /**
         * Any change of magnet, including clearing it, restarts the accumulated drag offset at 0.
         */
        var current: MagnetData? = null
            set(value) {
                field = value
                offset = 0
            }
        /**
         * Sum of the dx values received while a magnet held the thumb; the drag callback adds it
         * to each proposed left.
         */
        var offset: Int = 0

        /**
         * snapToMagnet stops early in both directions, so it finds the right magnet only if this
         * list is sorted by targetValue ascending.
         */
        abstract fun getMagnets(): List<MagnetData>

        /**
         * 是否在磁吸中
         */
        fun isInMagnet(start: Int, target: Int): Boolean {
            // Open range: a target exactly on left or right counts as outside. start is not used.
            val currentMagnetData = current ?: return false
            return target > currentMagnetData.left && target < currentMagnetData.right
        }

        /**
         * 吸附功能
         * @param current 当前值
         * @param desiredValue 待处理的值
         * @return 返回实际移动到的位置，可能是desiredValue，也可能是磁铁的目标值
         */
        fun snapToMagnet(current: Int, desiredValue: Int): Int {
            // Example, moving right: magnet target 100, range 90 to 110, current 80, desired 95.
            // Since 100 > 95 and 95 >= 90, it returns 100 and makes that magnet current. Moving
            // left from 120 to 105, the same magnet matches because 100 <= 105 and 105 < 110.
            if (current == desiredValue) {
                return desiredValue
            }
            var canFind: Int = -1

            // Moving left, it takes the last magnet at or below the desired value whose right end
            // is past it. Moving right, it takes magnets above the desired value whose left end is
            // reached, stopping at the first whose left end is not reached.
            val minus = desiredValue < current

            for (magnet in getMagnets()) {
                if (minus) {
                    if (magnet.targetValue > desiredValue) {
                        break
                    }

                    // 磁铁范围内
                    if (desiredValue < magnet.right) {
                        this.current = magnet
                        canFind = magnet.targetValue
                    }
                } else {
                    if (magnet.targetValue <= desiredValue) {
                        continue
                    }

                    if (desiredValue >= magnet.left) {
                        this.current = magnet
                        canFind = magnet.targetValue
                    } else {
                        break
                    }
                }
            }

            // Only non-negative targets snap. If nothing matches, or the target equals the desired
            // value, the magnet is cleared and the position passes through unchanged.
            return if (canFind >= 0 && canFind != desiredValue) {
                release()
                canFind
            } else {
                this.current = null
                desiredValue
            }
        }

        private fun release() {
            ContextUtils2.cancelVibrate(context)
        }

        /**
         * Equality and hashCode cover all three values, so two magnets at the same spot are equal.
         */
        class MagnetData(val targetValue: Int, val left: Int, val right: Int) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is MagnetData) return false

                if (targetValue != other.targetValue) return false
                if (left != other.left) return false
                if (right != other.right) return false

                return true
            }

            override fun hashCode(): Int {
                var result = targetValue
                result = 31 * result + left
                result = 31 * result + right
                return result
            }

            override fun toString(): String {
                return "MagnetData(targetValue=$targetValue, left=$left, right=$right)"
            }
        }
    }

    /**
     * Changes the mode and range at runtime and registers a new layout listener. On the next
     * layout with a nonzero width it recomputes trackStart and re-applies the current progress,
     * clamped to the new range.
     */
    fun configure(
            thumbPlace: Int,
            maxValue: Int
    ) {
        this.thumbPlace = thumbPlace
        this.maxValue = maxValue
        this.minValue = if (thumbPlace == THUMBPLACE_CENTER) -maxValue else DEFAULT_PROGRESS
        observeLayout()
        invalidate()
    }
    
    companion object {
        /**
         * 值范围在[0,maxValue]
         */
        const val THUMBPLACE_LEFT = 0

        /**
         * 值范围在[-maxValue,maxValue]
         */
        const val THUMBPLACE_CENTER = 1

        /**
         * DEFAULT_PROGRESS also serves as minValue in left mode.
         */
        const val DEFAULT_MAX_VALUE = 100

        const val DEFAULT_PROGRESS = 0
    }
}
