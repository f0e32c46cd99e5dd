/*
 * Draws a round progress indicator made of a thin stroked ring, a filled disc inside it, and a pie
 * wedge that grows clockwise from the top as progress rises. setProgress clamps the value, stores
 * it as a fraction and invalidates. onSizeChanged records the size and recomputes the square
 * bounds that onDraw uses for the wedge, so a size change has to happen before the wedge is drawn
 * where intended.
 */
package com.renvozo.community.album.base.preview.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.renvozo.community.album.base.R
import kotlin.math.min

class CircleFillProgressView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  private var viewWidth: Int = 0
  private var viewHeight: Int = 0

  private var circleBound: RectF? = null

  private var progressInnerRect: RectF? = null

  private var mProgress: Int = 0

  private var mValuePer: Float = 0.toFloat()

  /**
   * The ring's stroke width and the gap between the ring and the wedge, both in pixels converted
   * from dp; at density 2 they are 2 px and 4 px.
   */
  private var circleWidth = 1 * context.resources.displayMetrics.density

  private var circleMargin = 2 * context.resources.displayMetrics.density

  private val borderPaint: Paint
  private val coverPaint: Paint
  private val progressPaint: Paint

  init {
    val circleColor = ContextCompat.getColor(context,R.color.private_album_white_50)
    val backgroundColor = ContextCompat.getColor(context,R.color.private_album_black_40)
    val progressColor = ContextCompat.getColor(context,R.color.private_album_white_80)
    borderPaint = Paint().apply {
      // 设置画笔的颜色
      color = circleColor
      //设置抖动
      isDither = true
      // 设置抗锯齿
      isAntiAlias = true
      // 设置线的宽度
      strokeWidth = circleWidth
      // 设置空心
      style = Paint.Style.STROKE
    }

    coverPaint = Paint().apply {
      //设置画笔颜色
      color = backgroundColor
      isAntiAlias = true
      isDither = true
      style = Paint.Style.FILL
    }
    progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = progressColor
      style = Paint.Style.FILL
    }
    // In the layout editor the view starts at 80; at runtime it starts at 0.
    setProgress(if (isInEditMode) {
      80
    } else {
      0
    })
  }

  fun getProgress(): Int {
    return mProgress
  }

  /**
   * Clamps to 0..100 and keeps the fraction for drawing. For example, 150 becomes 100 (fraction
   * 1.0, a full 360° sweep), and 25 becomes fraction 0.25, a 90° sweep.
   */
  fun setProgress(progress: Int) {
    mProgress = when {
      progress < 0 -> 0
      progress > 100 -> 100
      else -> progress
    }
    mValuePer = mProgress.toFloat() / 100
    invalidate()
  }

  /**
   * Centres the largest square that fits, then insets it by ring width plus margin on every side.
   * For a 100×60 px view at density 2 the square is (20,0)-(80,60) and the wedge rect is
   * (26,6)-(74,54).
   */
  private fun updateBound() {
    if(circleBound==null) {
      circleBound = RectF()
    }
    val circleSize = min(viewWidth, viewHeight)* 1.0f
    circleBound!!.left = (viewWidth-circleSize)/2
    circleBound!!.right = circleBound!!.left + circleSize
    circleBound!!.top = (viewHeight-circleSize)/2
    circleBound!!.bottom = circleBound!!.top + circleSize
    if(progressInnerRect==null){
      progressInnerRect = RectF()
    }
    progressInnerRect!!.set(
        circleBound!!.left + circleWidth+circleMargin,
        circleBound!!.top + circleWidth+circleMargin,
        circleBound!!.right - circleWidth-circleMargin,
        circleBound!!.bottom - circleWidth-circleMargin
    )

  }

  override fun onDraw(canvas: Canvas) {
    if (isInEditMode) {
      return
    }
    val radius = min(viewWidth, viewHeight) / 2.0f + 0.0f
    val centerX = viewWidth / 2.0f + 0.0f
    val centerY = viewHeight / 2.0f + 0.0f
    // 画外圆
    canvas.drawCircle(centerX, centerY, radius - circleWidth / 2, borderPaint)
    canvas.drawCircle(centerX, centerY, radius - circleWidth / 2 - circleWidth, coverPaint)
    if(progressInnerRect==null) {
      if(circleBound==null){
        circleBound = RectF()
      }
      progressInnerRect = RectF(
          circleBound!!.left + circleWidth + circleMargin,
          circleBound!!.top + circleWidth + circleMargin,
          circleBound!!.right - circleWidth - circleMargin,
          circleBound!!.bottom - circleWidth - circleMargin
      )
    }
    // Starts at -90°, which is twelve o'clock, and sweeps clockwise; useCenter=true fills a pie
    // slice instead of a bare arc.
    canvas.drawArc(progressInnerRect!!,-90f, 360*mValuePer,true,progressPaint)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    viewWidth = w
    viewHeight = h
    updateBound()
  }

  companion object

}
