/*
 * Drives a tip bubble in the editor. It fills in the text and icon, collapses to its icon 3 s
 * after creation or on tap, and dims to half alpha while a material entity's on-screen outline
 * overlaps it. Callers feed each entity's transformed corner points to updateEntityOverlap.
 * Entities found overlapping are kept in a list, and full alpha returns once the list is empty.
 * With keepVisible set, the list is bypassed: any non-overlapping update or removal restores full
 * alpha at once. The companion holds a process-wide suppressed flag behind static accessors.
 */
package editor.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.PointF
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.view.LayoutParamWrapper
import geometry.Line
import display.DensityUtils

class FeedTipView(private val tipLayout: View, @StringRes textRes: Int, text: String?,
                  @DrawableRes iconRes: Int,
                  onTipClickListener: View.OnClickListener) {

    /**
     * When true, the first non-overlapping update or removal of any entity restores alpha 1, even
     * if others still overlap.
     */
    private var keepVisible: Boolean = false //是否保持常驻
    private val tipText: TextView = tipLayout.findViewById(R.id.meituEditFeedTipIconTv)
    private val tipIcon: ImageView = tipLayout.findViewById(R.id.meituEditFeedTipIconIv)
    /**
     * Replaced with a new set on each hideTip call.
     */
    private var animatorSet: AnimatorSet = AnimatorSet()
    private val hideRunnable = Runnable { hideTip() }
    /**
     * A Handler built without a looper binds to the constructing thread's looper, so the delayed
     * collapse runs on that thread.
     */
    private val handler: Handler = Handler()

    /**
     * Entities currently overlapping the tip. updateEntityOverlap removes by identity, while
     * indexOf and removeEntity compare with equals.
     */
    private val entities: ArrayList<MaterialEntity> = ArrayList()

    init {
        // A non-empty string wins over textRes. A resource id of 0 leaves the text from the
        // layout.
        if (text != null && text.isNotEmpty()) {
            tipText.text = text
        } else if (textRes != 0) {
            tipText.setText(textRes)
        }
        if (iconRes != 0) {
            tipIcon.setImageResource(iconRes)
        }
        // The tap collapses the tip before forwarding to the caller's listener.
        tipLayout.setOnClickListener { view ->
            hideTip()
            onTipClickListener.onClick(view)
        }
        // Auto-collapse 3000 ms after construction.
        handler.postDelayed(hideRunnable, 3000)
    }

    fun updateEntityOverlap(pointArray: FloatArray?, entity: MaterialEntity?) {
        if (entity == null) {
            return
        }
        // The overlap test reads up to five x/y pairs, that is 10 floats. Shorter or null arrays
        // are treated as not overlapping.
        if (pointArray == null || pointArray.size < 10) {
            if (!keepVisible) {
                val size = entities.size
                for (i in 0 until size) {
                    if (entities[i] === entity) {
                        entities.removeAt(i)
                        break
                    }
                }
                if (entities.isEmpty()) {
                    this.tipLayout.alpha = 1f
                }
            } else {
                tipLayout.alpha = 1f
            }
            return
        }

        // Overlap dims the tip and records the entity once. Alpha stays 0.5 until the list
        // empties.
        val isOverlaped = overlapsTip(pointArray)
        if (isOverlaped) {
            tipLayout.alpha = 0.5f

            val index = entities.indexOf(entity)
            if (index < 0) {
                entities.add(entity)
            }
        } else {
            if (keepVisible) {
                tipLayout.alpha = 1f
            } else {
                val size = entities.size
                for (i in 0 until size) {
                    if (entities[i] === entity) {
                        entities.removeAt(i)
                        break
                    }
                }
                if (entities.isEmpty()) {
                    tipLayout.alpha = 1f
                }
            }
        }
    }

    fun removeEntity(entity: MaterialEntity?) {
        if (entity == null) {
            return
        }
        if (keepVisible) {
            tipLayout.alpha = 1f
        } else {
            entities.remove(entity)
            if (entities.isEmpty()) {
                tipLayout.alpha = 1f
            }
        }
    }

    /**
     * Treats the tip as the region left of its right edge and above its bottom edge, in its
     * parent's coordinates, so the points must be in that space. It starts with the pair at index
     * 4 as the highest and the pair at index 2 as the leftmost.
     */
    private fun overlapsTip(rectSrc: FloatArray): Boolean {
        //分别获取rectSrc中y最小的点（即高的那个点），和除它之外x最小的点（即最左侧的点）
        val pointHigh = floatArrayOf(rectSrc[4], rectSrc[5]) //高的点
        val pointLeft = floatArrayOf(rectSrc[2], rectSrc[3]) //最左侧的点
        var indexHigh: Int = 4 //高的那个点的横坐标索引
        // The bound is min(size - 1, 10) with step 2. For 10 floats that gives i = 0, 2, 4, 6, 8.
        // Only a strictly smaller y replaces the current pick.
        for (i in 0 until Math.min(rectSrc.size - 1, 10) step 2) {
            if (rectSrc[i + 1] < pointHigh[1]) {
                pointHigh[0] = rectSrc[i]
                pointHigh[1] = rectSrc[i + 1]
                indexHigh = i
            }
        }
        for (i in 0 until Math.min(rectSrc.size - 1, 10) step 2) {
            // The leftmost search skips the highest point's own pair, so the two points differ
            // whenever the highest point is updated. If it stays at its seed (index 4), indexHigh
            // and the skip are unchanged.
            if (i != indexHigh && rectSrc[i] < pointLeft[0]) {
                pointLeft[0] = rectSrc[i]
                pointLeft[1] = rectSrc[i + 1]
            }
        }

        return when {
            // Either chosen point inside the tip region is an overlap.
            pointHigh[0] < tipLayout.right && pointHigh[1] < tipLayout.bottom -> {
                true
            }//矩形高的点被提示层遮挡住了
            pointLeft[0] < tipLayout.right && pointLeft[1] < tipLayout.bottom -> {
                true
            }//矩形左侧被提示层遮挡住了
            // The highest point below the tip's bottom, or the leftmost point right of its right
            // edge, means the shape lies wholly outside.
            pointHigh[1] > tipLayout.bottom -> {
                false
            }//提示层和编辑框不重叠
            pointLeft[0] > tipLayout.right -> {
                false
            }//提示层和编辑框不重叠
            else -> {
                //获取poinLeft和pointHigh组成的直线，查看该直线与提示层的关系(1、直线与提示层右侧边相交，点在下方(>View高度)；2、直线与提示层下方或右侧交于同一个顶点；3、直线与提示层顶部相交，点在左侧(<提示层左侧)；4、直线与提示层上方或左侧交于同一个顶点)
                //如果没有重叠，直线与提示层只可能出现1或者2的情况
                val pLine = Line(PointF(pointLeft[0], pointLeft[1]), PointF(pointHigh[0], pointHigh[1]))//最左侧和最高点的直线
                // Gives the y of the left-to-high line at x = right, as y = k·right + y1 − k·x1.
                // Example: left (0,100), high (200,0), slope −0.5, right 100 gives y 50. With
                // bottom 80, 50 < 80, so it overlaps.
                val intersectY = pLine.slope() * tipLayout.right + pointLeft[1] - pointLeft[0] * pLine.slope()
                intersectY < tipLayout.bottom
            }
        }

    }

    fun hide() {
        tipLayout.visibility = View.GONE
    }

    fun show() {
        tipLayout.visibility = View.VISIBLE
    }

    fun setKeepVisible(keepVisible: Boolean) {
        this.keepVisible = keepVisible
    }

    private fun hideTip() {
        // Fades the text over 200 ms while the width shrinks from its measured size to 32 dp and
        // the icon's left margin goes to 0 over 400 ms.
        val hideAlphaAnim = ObjectAnimator.ofFloat(tipText, "alpha", 1f, 0f).setDuration(200)
        val layoutParamWrapper = LayoutParamWrapper(tipLayout)
        val hideWidthAnim = ObjectAnimator.ofInt(layoutParamWrapper, "width", tipLayout.measuredWidth, DensityUtils.dip2px(32f)).setDuration(400)
        val layoutParamWrapper2 = LayoutParamWrapper(tipIcon)
        val lp = tipIcon.layoutParams as ViewGroup.MarginLayoutParams
        val hideIconMarginLeftAnim = ObjectAnimator.ofInt(layoutParamWrapper2, "marginLeft", lp.leftMargin, 0).setDuration(400)
        animatorSet = AnimatorSet()
        animatorSet.play(hideAlphaAnim).with(hideWidthAnim).with(hideIconMarginLeftAnim)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                tipText.visibility = View.GONE
                // The end state is applied directly, so the collapsed size holds even if the
                // animated values stop short.
                layoutParamWrapper2.setMarginLeft(0)
                layoutParamWrapper.setWidth(DensityUtils.dip2px(32f))
            }

        })
        animatorSet.start()
    }

    companion object {
        /**
         * Process-wide flag, shared by every instance and set only through setSuppressed.
         */
        private var suppressed: Boolean = false

        @JvmStatic
        fun isSuppressed(): Boolean {
            return suppressed
        }

        @JvmStatic
        fun setSuppressed(suppressed: Boolean) {
            FeedTipView.suppressed = suppressed
        }
    }
}
