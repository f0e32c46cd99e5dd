/*
 * Custom frame layout holding an "add area" pill button with two short line views and a label,
 * which switches between a wide closed state and a narrow open state. toggleOpen flips isOpen,
 * tells the AnimListener, and starts a ValueAnimator. onAnimationUpdate turns that animator's
 * value, offsetValue, into the button's width and the lines' lengths. Opening shrinks the button
 * from 76dp to 28dp while view property animations tilt and shift the lines and fade the label;
 * closing reverses all of it. A copy limit reported by CutoutEffectHelper greys the button and
 * blocks toggling. setRootView hooks the parent layout's touch interception so that a release
 * outside the button while open closes it.
 */
package com.renvozo.meitupic.modularembellish.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvozo.meitupic.modularembellish.CutoutEffectHelper
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.view.BeautyVelnedorConstraintLayout

open class AddAreaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Assigned in init from the inflated layout, so these are set once construction finishes.
     */
    var changeView: View
    var lineH: View
    var lineV: View
    var tv: TextView

    private var isOpen = false
    var mCutoutEffectHelper: CutoutEffectHelper? = null
    var listener: AnimListener? = null

    /**
     * Animation progress: 1 at the full 76dp width (closed), 0 at 28dp (open).
     */
    var offsetValue = 1.0f
    var offsetRotateV = 60f
    var offsetRotateH = 30f

    /**
     * Closed and open button widths in pixels; their difference is the span that offsetValue
     * scales.
     */
    val changeWidth1 = ContextUtils2.dpToPx(context, 76f)
    val changeWidth2 = ContextUtils2.dpToPx(context, 28f)
    /**
     * Base line length in pixels; each line grows by up to 2dp on top of it as offsetValue rises
     * to 1.
     */
    val lineWidth: Float = ContextUtils2.dpToPx(context, 8f)

    init {
        // Inflated without attaching and then added explicitly, so the layout's root becomes this
        // view's single child.
        val view = LayoutInflater.from(getContext()).inflate(R.layout.layout_addareaview, this, false)
        changeView = view.findViewById(R.id.tv_create_new)
        lineH = view.findViewById(R.id.lineh)
        lineV = view.findViewById(R.id.linev)
        tv = view.findViewById(R.id.tv) as TextView
        addView(view)
        bindClickListener()
    }

    private fun bindClickListener() {
        changeView.setOnClickListener(this)
    }

    /**
     * Reused by isInChangeZone to avoid allocating a Rect per touch event.
     */
    private val drawingRect = Rect()

    /**
     * 触点是否在指定的view范围内（相对屏幕）
     */
    private fun isInChangeZone(view: View, x: Int, y: Int): Boolean {
        // getDrawingRect supplies the size. left/top are then replaced with the on-screen origin
        // before right/bottom are shifted by it, so the order of these assignments matters. For
        // example, a 76x28 view at screen (100, 200) becomes (100, 200, 176, 228), which can be
        // compared with raw event coordinates.
        view.getDrawingRect(drawingRect)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        drawingRect.apply {
            left = location[0]
            top = location[1]
            right += left
            bottom += top
        }
        PugLog.recordLevel1Format(TAG, "x:" + x + "  y:" + y + " mChangeImageBackgroundRect:" + drawingRect)
        return drawingRect.contains(x, y)
    }

    fun toggleOpen() {
        // 根据是否达到上限设置不同的按钮背景
        updateBackgrounds()
        //达到上限时 无响应
        if (mCutoutEffectHelper?.checkCopyLimit(true, true) == true) {
            // At the limit nothing else changes: isOpen, the listener and the animations are left
            // as they are, though the backgrounds were already updated above.
            return
        }
        // The flag flips before the animations start, so the listener and the outside-touch check
        // in setRootView see the new state at once.
        isOpen = !isOpen
        listener?.onOpenChanged(isOpen)
        if (isOpen) {
            // Opening runs offsetValue from 1 to 0; the lines tilt by offsetRotateV and
            // offsetRotateH degrees and shift left while the label fades out.
            ValueAnimator.ofFloat(1f, 0f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = ANIM_DURATION
                addUpdateListener(this@AddAreaView)
                start()
            }
            tv.apply { animate().alpha(0f).start() }
            lineV.apply { animate().translationX(ContextUtils2.dpToPx(this@AddAreaView.context, -8f)).rotation(offsetRotateV).setDuration(ANIM_DURATION).start() }
            lineH.apply { animate().translationX(ContextUtils2.dpToPx(this@AddAreaView.context, -2f)).rotation(offsetRotateH).setDuration(ANIM_DURATION).start() }
        } else {
            tv.apply { animate().alpha(1f).start() }
            lineV.apply { animate().translationX(0f).rotation(0f).setDuration(ANIM_DURATION).start() }
            lineH.apply { animate().translationX(0f).rotation(0f).setDuration(ANIM_DURATION).start() }
            // Closing runs the reverse range, 0 to 1, restoring width, line positions and label.
            ValueAnimator.ofFloat(0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = ANIM_DURATION
                addUpdateListener(this@AddAreaView)
                start()
            }
        }
    }

    fun updateBackgrounds() {
        // At the copy limit, the lines, label and button switch to their grey variants, with the
        // label in translucent white; otherwise the normal white set is used.
        if (mCutoutEffectHelper?.checkCopyLimit(false, true) == true) {
            lineH.setBackgroundResource(R.drawable.shape_add_area_bg_radius_half_1_hui)
            lineV.setBackgroundResource(R.drawable.shape_add_area_bg_radius_half_1_hui)
            tv.setTextColor(Color.parseColor("#55ffffff"))
            changeView.setBackgroundResource(R.drawable.shape_add_area_bg_radius_14_hui)
        } else {
            lineH.setBackgroundResource(R.drawable.shape_add_area_bg_radius_half_1)
            lineV.setBackgroundResource(R.drawable.shape_add_area_bg_radius_half_1)
            tv.setTextColor(Color.parseColor("#ffffff"))
            changeView.setBackgroundResource(R.drawable.shape_add_area_bg_radius_14)
        }
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Runs every frame in both directions; the casts require these children to sit in a
        // ConstraintLayout. At offsetValue 0.5, the button width is 28dp + 0.5 × 48dp = 52dp and
        // each line is 8dp + 0.5 × 2dp = 9dp.
        var layoutParams = changeView.layoutParams as ConstraintLayout.LayoutParams
        offsetValue = animation.animatedValue as Float
        val offWidth = offsetValue * (changeWidth1 - changeWidth2)
        // The label is gone for offsetValue ≤ 0.7, that is, once the button is narrower than 28dp
        // + 0.7 × 48dp ≈ 61.6dp.
        if (offsetValue <= 0.7f) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
        }
        layoutParams.apply {
            width = (changeWidth2 + offWidth).toInt()
        }
        // 设置新的布局参数
        changeView.layoutParams = layoutParams
        layoutParams = lineV.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.apply {
            height = (lineWidth + offsetValue * ContextUtils2.dpToPx(context, 2f)).toInt()
        }
        lineV.layoutParams = layoutParams
        layoutParams = lineH.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.apply {
            width = (lineWidth + offsetValue * ContextUtils2.dpToPx(context, 2f)).toInt()
        }
        lineH.layoutParams = layoutParams
    }

    override fun onClick(view: View) {
        // tv_create_new is the same view as changeView, the only view given this click listener.
        if (view == findCachedViewById(R.id.tv_create_new)) {
            toggleOpen()
        }
    }

    fun setCutoutEffectHelper(cutoutEffectHelper: CutoutEffectHelper) {
        mCutoutEffectHelper = cutoutEffectHelper
    }

    fun setOnAnimListener(listener: AnimListener) {
        this.listener = listener
    }

    /**
     * Sets the flag only, without animating, updating backgrounds or notifying the listener.
     */
    fun setOpen(open: Boolean) {
        isOpen = open
    }

    fun setRootView(rootView: BeautyVelnedorConstraintLayout) {
        // Masking with ACTION_MASK strips the pointer index bits so only the action type is
        // compared. Only a release while open is considered, and it closes the button only when
        // outside it; a release on the button is left to onClick.
        rootView.setInterceptTouchListener { event ->
            if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP && isOpen) {
                (findCachedViewById(R.id.tv_create_new) as TextView).let {//一定要去按钮判断是否要收起
                    val inChangeImageZone = isInChangeZone(it, event.rawX.toInt(), event.rawY.toInt())
                    PugLog.recordLevel1Format(TAG, "isOpen:" + isOpen + "  inChangeImageZone:" + inChangeImageZone)
                    if (!inChangeImageZone) {
                        toggleOpen()
                    }
                }
            }
        }
    }

    interface AnimListener {
        fun onOpenChanged(isOpen: Boolean)
    }

    /**
     * Memoizes findViewById by id; a null result is not stored, so a missing view is searched for
     * again on the next call.
     */
    open fun findCachedViewById(id: Int): View? {
        var view = cachedViews[id]
        if (view == null) {
            view = findViewById(id)
            view?.let { cachedViews[id] = it }
        }
        return view
    }

    val cachedViews = mutableMapOf<Int, View>()

    companion object {
        private const val TAG = "AddAreaView"
        // Duration in milliseconds shared by the width animator and the line animations; the label
        // fades use the default duration.
        val ANIM_DURATION = 150L
    }
}
