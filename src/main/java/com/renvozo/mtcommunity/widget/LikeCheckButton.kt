/*
 * A Lottie-driven like toggle whose checked state selects which segment of one animation is shown.
 * setCheckedAnimated stores the state, then either plays the matching segment or jumps straight to
 * its last frame. setChecked and toggle always animate. Clicks are forwarded to the
 * onClickListener field through the listener installed in init.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import com.airbnb.lottie.LottieAnimationView
import java.io.File

class LikeCheckButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LottieAnimationView(context, attrs, defStyleAttr), Checkable {
    companion object {
        //0、1 为取消选中动画的起止帧，2、3 为选中动画的起止帧
        private val FRAME_MARKERS = intArrayOf(0, 10, 11, 25)
        private val DEFAULT_JSON_PATH = "lottie" + File.separator + "community_like.json"
    }

    private var checked = false
    private var onClickListener: OnClickListener? = null

    init {
        setOnClickListener { v -> dispatchClick(v) }
    }

    private fun dispatchClick(v: View) {
        onClickListener?.onClick(v)
    }

    private fun playCheckAnimation(animated: Boolean) {
        if (animated) {
            // Becoming checked plays frames 11 to 25, and becoming unchecked plays frames 0 to 10.
            if (checked) {
                setMinAndMaxFrame(FRAME_MARKERS[2], FRAME_MARKERS[3])
            } else {
                setMinAndMaxFrame(FRAME_MARKERS[0], FRAME_MARKERS[1])
            }
            playAnimation()
        } else {
            //动画初始状态
            setMinAndMaxFrame(FRAME_MARKERS[0], FRAME_MARKERS[3])

            if (checked) {
                setFrame(FRAME_MARKERS[3])
            } else {
                setFrame(FRAME_MARKERS[1])
            }
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(checked: Boolean) {
        setCheckedAnimated(checked, true)
    }

    /**
     * 修改json文件的全路径
     */
    private var likeJsonPath: String? = null

    fun setLikeJsonFile(likeJsonFile: String) {
        likeJsonPath = "lottie" + File.separator + likeJsonFile
        // likeJsonFile is non-null, so only an empty name falls back to the bundled default
        // animation.
        this.setAnimation(if (likeJsonFile.isNullOrEmpty()) DEFAULT_JSON_PATH else likeJsonPath)
    }

    override fun toggle() {
        setChecked(!checked)
    }

    fun setCheckedAnimated(checked: Boolean, animate: Boolean) {
        // The state is stored first because playCheckAnimation reads this.checked to pick its
        // frames.
        this.checked = checked
        playCheckAnimation(animate)
    }

}
