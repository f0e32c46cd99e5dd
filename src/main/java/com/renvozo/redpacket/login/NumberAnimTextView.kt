/*
 * Shows an integer counting from a start value to an end value, driven by its own redraws: while
 * running, each onDraw adds a fixed step to a progress value and invalidates again until progress
 * reaches the target. startAnimation sets the range and target but does not set the running flag,
 * which only restartAnimation sets. Detaching from the window jumps to the end value.
 */
package com.renvozo.redpacket.login

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

class NumberAnimTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    private var startValue = 0
    private var endValue = 688
    private var currentValue = 0f
    private var target = 2f
    private var step = 1 / 100f
    private var isRunning = false

    private fun setCurrentText(isAnim: Boolean) {
        // Progress maps linearly onto the range: with start 0, end 688 and target 2, a progress of
        // 1 gives 344. The next check clamps any overshoot to the end value.
        var temp = startValue + (endValue - startValue) * currentValue / target

        if (temp > endValue) {
            temp = 1f * endValue
        }

        text = (temp.toInt()).toString()

        if (isAnim) {
            invalidate()
        }
    }

    /**
     * 设置数值和需要多少秒加载到最大值
     */
    fun startAnimation(startV: Int, endV: Int, animTime: Float) {
        startValue = startV
        endValue = endV

        target = if (animTime > 0) {
            animTime
        } else {
            2f
        }
        step = 0.01666f

        currentValue = 0f
        setCurrentText(true)
    }

    fun measureEndTextWidth(): Int {
        return (paint.measureText(endValue.toString()) + 0.5f).toInt()
    }

    fun restartAnimation() {
        currentValue = 0f
        isRunning = true
        setCurrentText(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        currentValue = target
        isRunning = false
        setCurrentText(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!isRunning) {
            return
        }

        if (currentValue < target) {
            currentValue += step
            setCurrentText(true)
        } else if (currentValue > target) {
            currentValue = target
            setCurrentText(false)
        }
    }
}
