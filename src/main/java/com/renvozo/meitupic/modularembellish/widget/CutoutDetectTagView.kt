/*
 * Shows tags at tapped points on a cutout screen and lays out one-time guide overlays (an
 * animation view, a pointer triangle and a caption) around them. showTagView must run first,
 * because its first call sizes the tag and computes the bounds that clampPoint and showGuide rely
 * on. Before that, all bounds are 0 and any clamped point is pinned to (0,0). showGuide places its
 * overlay below or above the tag, depending on the height left. showScaleGuide, fed by
 * setScaleGuideParams, replaces all children with a smear hint and a scale hint anchored to a
 * given point.
 */
package com.renvozo.meitupic.modularembellish.widget

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.renvozo.meitupic.modularembellish.R

import cutout.CutoutPrefs

import math.MathUtils2

import app.system.android.ResourceUtils

import display.DensityUtils

import kotlin.math.max
import kotlin.math.min

/**
 * 抠图页点击检测的标签及新手引导提示视图。
 */
class CutoutDetectTagView : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Tag size in px, set once by the first showTagView and reused to centre both the tag and the
     * guide on a point.
     */
    private var tagWidth = 0
    private var tagHeight = 0
    /**
     * Clamp bounds for tap points, inset by half the tag size and by the side flow layouts; all of
     * them stay 0 until showTagView sets them.
     */
    private var minX = 0
    private var maxX = 0
    private var minY = 0
    private var maxY = 0
    /**
     * Views from the last showGuide call, kept so removeGuide can detach them.
     */
    private var lottieView: View? = null
    private var triangleView: View? = null
    private var textView: TextView? = null

    /**
     * Smear and scale hint views created by showScaleGuide, kept so removeScaleGuideViews can
     * detach them.
     */
    private var smearTriangleView: View? = null
    private var smearTextView: TextView? = null

    private var scaleLottieView: View? = null
    private var scaleTriangleView: View? = null
    private var scaleTextView: TextView? = null

    /**
     * Guide image size after the scaling done in setScaleGuideParams; showScaleGuide refuses to
     * draw while either one is null.
     */
    var scaleGuideImageWidth: Int? = null
    var scaleGuideImageHeight: Int? = null
    /**
     * Point the scale hint is centred on; set only through setScaleGuideParams.
     */
    private var anchorX: Float? = null
    private var anchorY: Float? = null

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    private val layoutInflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    /**
     * Computed on first read and then kept, so it reflects the view width at that moment. Example:
     * a width of 1080 px at density 3 gives 1080 - 450 = 630.
     */
    private val turnLeftWidth: Int by lazy {
        width - DensityUtils.dpToPxInt(DETECT_TAG_VIEW_MIN_LEFT)
    }

    private val smearText: String = ResourceUtils.getString(R.string.meitu_app__coutout_detect_guide_smear_text)

    private val lottieText: String = ResourceUtils.getString(R.string.meitu_app__coutout_detect_guide_lottie_text)

    // 检测到的坐标点约束在一个范围之内（可见范围）
    private fun clampPoint(point: Point) {
        // The lower bound is applied first and the upper bound second, so if the bounds cross (a
        // view narrower than the tag plus both side insets), the upper bound wins. The caller's
        // Point is changed in place.
        point.x = max(minX, point.x)
        point.x = min(maxX, point.x)
        point.y = max(minY, point.y)
        point.y = min(maxY, point.y)
    }

    // 显示点击检测的新手引导（lottie、三角、文字）
    fun showGuide(point: Point, rightFlowLayoutWidth: Int, bottomFlowLayoutHeight: Int) {
        // The guide appears at most once, as tracked by CutoutPrefs. The flag is set before
        // inflating, so it stays set even if the views end up not being added.
        if (CutoutPrefs.isGuideShown()) return
        // 标记已经显示过新手引导提示
        CutoutPrefs.setGuideShown()
        // Moves the tap point into the tag bounds so the guide starts from where the tag was
        // drawn.
        clampPoint(point)

        // Top-left corner of the tag, matching the translation used in showTagView.
        val x = point.x.toFloat() - tagWidth / 2
        val y = point.y.toFloat() - tagHeight / 2
        val detectTagHeight = ResourceUtils.getDimension(R.dimen.cutout_segment_detect_tag_view_height)
        lottieView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_lottie, this, false)
        triangleView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_triangle, this, false)
        textView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_text, this, false) as TextView?

        val lottie = lottieView
        val triangle = triangleView
        val label = textView

        // The total guide height (caption + animation + triangle, less 11dp of overlap) is added
        // to the tag's bottom; if the result passes the area above the bottom flow layout, the
        // guide flips above the tag. Example at density 3: heights of 100 px, y 900 and a 75 px
        // tag give 100 - 33 + 900 + 75 = 1042, which fits a 1920 px view with a 300 px bottom
        // layout, so the guide goes below.
        if (lottie != null && triangle != null && label != null) {
            // 若引导显示在标签下方会超出可显示高度，则改为显示在标签上方（lottie 旋转 270 度，三角旋转 180 度）
            if (textView!!.layoutParams.height + lottie.layoutParams.height + triangle.layoutParams.height -
                DensityUtils.dpToPx(11F) + y + detectTagHeight > height - bottomFlowLayoutHeight
            ) {
                // Above the tag, the animation is rotated, centred on the tag horizontally, and
                // its bottom sits 10dp below the tag's top.
                lottie.rotation = 270F
                val centerX = x + tagWidth / 2F
                lottie.translationX = centerX - lottie.layoutParams.width / 2F
                // Clamped to keep rightFlowLayoutWidth clear on both sides; the max runs last, so
                // the left margin wins if the range is empty.
                lottie.translationX = MathUtils2.minFloat(lottie.translationX, width - rightFlowLayoutWidth - lottie.layoutParams.width * 1F)
                lottie.translationX = MathUtils2.maxFloat(lottie.translationX, rightFlowLayoutWidth * 1F)
                lottie.translationY = y - lottie.layoutParams.height + DensityUtils.dpToPx(10F)
                // 三角
                triangle.rotation = 180F
                // The triangle sits directly above the animation, centred on the animation's
                // possibly clamped x rather than on the tap point.
                val centerViewX = lottie.translationX + lottie.layoutParams.width / 2
                triangle.translationX = centerViewX - triangle.layoutParams.width / 2
                triangle.translationY = lottie.translationY - triangle.layoutParams.height

                // 文字
                val rect = Rect()
                label.paint.getTextBounds(label.text.toString(), 0, label.text.length, rect)
                // 文字相对三角居中，因而减去文字宽度一半
                label.translationX = (triangle.translationX + triangle.width / 2F
                        - (DensityUtils.dpToPx(10F) + rect.width() / 2F))
                // Uses the same side margins as the animation, plus 20dp more on the right for the
                // caption's padding.
                label.translationX = MathUtils2.minFloat(label.translationX, (width - rightFlowLayoutWidth - rect.width() * 1F - DensityUtils.dpToPx(20F)))
                label.translationX = MathUtils2.maxFloat(label.translationX, rightFlowLayoutWidth * 1F)
                // The caption ends 1dp below the triangle's top, so the two overlap slightly.
                label.translationY = (triangle.translationY - label.layoutParams.height + DensityUtils.dpToPx(1F))
            } else {
                // Below the tag, the horizontal centring and clamping match the flipped case, and
                // the animation's top starts 10dp above the tag's bottom.
                lottie.translationX = x + tagWidth / 2F - lottie.layoutParams.width / 2F
                lottie.translationX = MathUtils2.minFloat(lottie.translationX, width - rightFlowLayoutWidth - lottie.layoutParams.width * 1F)
                lottie.translationX = MathUtils2.maxFloat(lottie.translationX, rightFlowLayoutWidth * 1F)
                lottie.translationY = detectTagHeight + y - DensityUtils.dpToPx(10F)

                val centerViewX = lottie.translationX + lottie.layoutParams.width / 2
                triangle.translationX = centerViewX - triangle.layoutParams.width / 2
                // The triangle, then the caption, stack downward from the animation.
                triangle.translationY = lottie.translationY + lottie.layoutParams.height

                val rect = Rect()
                label.paint.getTextBounds(label.text.toString(), 0, label.text.length, rect)

                // 中心点向左偏移文字宽度的一半及间隔值
                label.translationX = (triangle.translationX + triangle.width / 2F
                        - (rect.width() / 2F + DensityUtils.dpToPx(5F)))
                // The right limit keeps 10dp free for the caption's padding.
                label.translationX = MathUtils2.minFloat(label.translationX, (width - rightFlowLayoutWidth - rect.width() * 1F - DensityUtils.dpToPx(10F)))
                label.translationX = MathUtils2.maxFloat(label.translationX, rightFlowLayoutWidth * 1F)
                label.translationY = (triangle.translationY + triangle.layoutParams.height - DensityUtils.dpToPx(1F))
            }
            // The order of these calls sets the draw order, so the caption is drawn on top.
            addView(lottie)
            addView(triangle)
            addView(label)
        }
    }

    /**
     * Returns false without touching any children when a scale parameter is unset. Otherwise it
     * clears every child, including tags and the click guide, and returns true.
     */
    fun showScaleGuide():Boolean{
        if (anchorX == null || anchorY == null || scaleGuideImageHeight == null || scaleGuideImageWidth == null) {
            return false
        }
        removeAllViews()
        // 绘制涂抹引导
        smearTriangleView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_triangle, this, false)
        smearTextView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_text, this, false) as TextView
        smearTriangleView!!.rotation = 180F
        // The triangle points at the centre of the scaled guide image (anchor plus half its size),
        // is kept within 16dp of each edge, and is then nudged right by 0.5dp.
        smearTriangleView!!.translationX = anchorX!! + scaleGuideImageWidth!! / 2F - smearTriangleView!!.layoutParams.width / 2F
        smearTriangleView!!.translationX = MathUtils2.minFloat(smearTriangleView!!.translationX, width - DensityUtils.dpToPx(16F) - smearTriangleView!!.layoutParams.width / 2F)
        smearTriangleView!!.translationX = MathUtils2.maxFloat(smearTriangleView!!.translationX, DensityUtils.dpToPx(16F) - smearTriangleView!!.layoutParams.width / 2F)
        smearTriangleView!!.translationX = smearTriangleView!!.translationX + DensityUtils.dpToPx(0.5F)
        // Placed 12dp above the image's centre, but the max pushes it down so its bottom is never
        // more than 68dp above the view's bottom.
        smearTriangleView!!.translationY = anchorY!! + scaleGuideImageHeight!! / 2F - DensityUtils.dpToPx(12F) - smearTriangleView!!.layoutParams.height
        smearTriangleView!!.translationY = MathUtils2.maxFloat(smearTriangleView!!.translationY, height - DensityUtils.dpToPxFloat(68F) - smearTriangleView!!.layoutParams.height)
        smearTextView!!.text = smearText
        val textWidth = smearTextView!!.paint.measureText(smearText)
        val spacing = DensityUtils.dpToPx(20F) // 文字左右间距
        // 文字相对三角水平居中
        smearTextView!!.translationX = smearTriangleView!!.translationX + smearTriangleView!!.layoutParams.width / 2F - (spacing + textWidth) / 2F
        // The caption box is taken as text width plus spacing, and clamping keeps that whole box
        // inside the view.
        smearTextView!!.translationX = MathUtils2.minFloat(smearTextView!!.translationX, width - (textWidth + spacing))
        smearTextView!!.translationX = MathUtils2.maxFloat(smearTextView!!.translationX, 0F)
        // Sits above the triangle, overlapping it by 1dp.
        smearTextView!!.translationY = smearTriangleView!!.translationY - smearTextView!!.layoutParams.height + DensityUtils.dpToPx(1F)
        addView(smearTriangleView!!)
        addView(smearTextView!!)

        // 绘制缩放引导
        // lottie 中心点与锚点重合
        scaleLottieView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_scale_lottie, this, false)
        scaleTriangleView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_triangle, this, false)
        scaleTextView = layoutInflater.inflate(R.layout.cutout_segment_detect_guide_text, this, false) as TextView
        // Unlike the smear hint, the scale hint is not clamped, so it follows the anchor even near
        // an edge.
        scaleLottieView!!.translationX = anchorX!! - scaleLottieView!!.layoutParams.width / 2F
        scaleLottieView!!.translationY = anchorY!! - scaleLottieView!!.layoutParams.height / 2F
        // The triangle goes under the animation and the caption under the triangle. Halving the
        // Int layout widths here truncates; for example, 45 / 2 gives 22.
        scaleTriangleView!!.translationX = scaleLottieView!!.translationX + scaleLottieView!!.layoutParams.width / 2 - scaleTriangleView!!.layoutParams.width / 2
        scaleTriangleView!!.translationY = scaleLottieView!!.translationY + scaleLottieView!!.layoutParams.height

        scaleTextView!!.text = lottieText
        val scaleTextWidth = scaleTextView!!.paint.measureText(lottieText)
        val scaleSpacing = DensityUtils.dpToPx(20F) // 文字左右间距
        // 文字相对三角水平居中
        scaleTextView!!.translationX = scaleTriangleView!!.translationX + scaleTriangleView!!.layoutParams.width / 2F - (scaleTextWidth + scaleSpacing) / 2F
        scaleTextView!!.translationY = scaleTriangleView!!.translationY + scaleTriangleView!!.layoutParams.height - DensityUtils.dpToPx(1F)
        addView(scaleLottieView!!)
        addView(scaleTriangleView!!)
        addView(scaleTextView!!)
        return true
    }

    // 引导图尺寸乘以缩放系数，获取绘制的图片大小
    fun setScaleGuideParams(guideImgWidth: Int?, guideImgHeight: Int?, anchorX: Float?, anchorY: Float?, scale: Float?) {
        // Raw values are stored first, so without a scale the sizes are used unscaled, and null
        // arguments still clear earlier values.
        this.scaleGuideImageWidth = guideImgWidth
        this.scaleGuideImageHeight = guideImgHeight
        this.anchorX = anchorX
        this.anchorY = anchorY
        if (scale == null || guideImgWidth == null || guideImgHeight == null) {
            return
        }
        // Scaled sizes are truncated; for example, 101 px at scale 0.5 gives 50.
        this.scaleGuideImageWidth = (guideImgWidth * scale).toInt()
        this.scaleGuideImageHeight = (guideImgHeight * scale).toInt()
    }

    fun showTagView(point: Point, isTagBody: Boolean, count: Int, isCustom: Boolean, rightFlowLayoutWidth: Int, bottomFlowLayoutHeight: Int) {
        // A tag is inflated on every call and added without removing earlier ones, so tags pile up
        // until clearViews or showScaleGuide clears them. Only a TextView root is used.
        val rootView = layoutInflater.inflate(R.layout.cutout_segment_detect_tag_view, this, false)
        if (rootView is TextView) {
            val detectTagSample = "\u2022 1" + context!!.getString(R.string.meitu_app__coutout_detect_tag_body) // 仅用于占位，非实际显示
            // Runs only while the size is unknown, so later calls keep these bounds even if the
            // insets or the view size change.
            if (tagWidth == 0 || tagHeight == 0) {
                val rect = Rect()
                rootView.paint.getTextBounds(detectTagSample, 0, detectTagSample.length, rect)
                tagHeight = DensityUtils.dpToPxInt(DETECT_TAG_VIEW_HEIGHT)
                // Width is the sample text width plus the tag height, which serves as padding.
                // Example: 150 px of text and a 75 px height give 225, so minX = 112.
                tagWidth = rect.width() + tagHeight
                // 防止坐标点越界，需要约束在一个范围内
                minX = tagWidth / 2
                maxX = width - minX
                // Half of the 25dp inset, e.g. 75 / 2 = 37 px at density 3. The right flow width
                // is then removed from both the left and right sides, and the bottom height from
                // both the top and bottom.
                minY = DensityUtils.dpToPx(DETECT_TAG_VIEW_VERTICAL_INSET) / 2
                maxY = height - minY

                minX += rightFlowLayoutWidth
                maxX -= rightFlowLayoutWidth
                minY += bottomFlowLayoutHeight
                maxY -= bottomFlowLayoutHeight
            }
            clampPoint(point) // 防止某个点越超出屏幕范围

            // A body tap with a positive count shows the body label followed by the count; without
            // a count, isCustom picks the custom label. Any other tap shows the background label.
            val detectTagText = if (isTagBody) { // 点击的是人体
                if (count > 0)
                    context!!.getString(R.string.meitu_app__coutout_detect_tag_body) + count
                else
                    if (isCustom)
                        context!!.getString(R.string.meitu_app__coutout_detect_tag_custom)
                    else
                        context!!.getString(R.string.meitu_app__coutout_detect_tag_body)
            } else { // 点击的是其他类型
                context!!.getString(R.string.cutout_img_background)
            }
            val suffixText = if (point.x >= turnLeftWidth) { // 点击坐标 x 距右边不超过 150dp 时，分点符号放在文字右侧
                detectTagText + " \u2022"
            } else {
                "\u2022 " + detectTagText
            }
            rootView.text = suffixText
            addView(rootView)
            // Centred on the clamped point using the estimated tag size, not the text's measured
            // width.
            rootView.translationX = point.x.toFloat() - tagWidth / 2
            rootView.translationY = point.y.toFloat() - tagHeight / 2
        }
    }

    // 移除点击检测引导提示
    fun removeGuide() {
        // The views are detached, but the fields keep their references.
        removeView(lottieView)
        removeView(triangleView)
        removeView(textView)
    }

    // 移除缩放及涂抹引导提示
    fun removeScaleGuideViews() {
        removeView(scaleLottieView)
        removeView(scaleTriangleView)
        removeView(scaleTextView)
        removeView(smearTriangleView)
        removeView(smearTextView)
    }

    fun clearViews() {
        // Removes every child: tags, the click guide and the scale hints alike.
        removeAllViews()
    }

    companion object {
        private const val DETECT_TAG_VIEW_MIN_LEFT = 150F // 分点符号切换到文字右侧的右边距
        private const val DETECT_TAG_VIEW_HEIGHT = 25F
        private const val DETECT_TAG_VIEW_VERTICAL_INSET = 25F // 绘制不能越过上下间距
    }
}
