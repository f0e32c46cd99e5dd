/*
 * Glide transformation that crops an image to a circle, optionally strokes a coloured ring, and
 * paints a small badge near the lower right. Badge resource, border width and colour come from
 * setters and the offsets from the constructor. equals, hashCode and updateDiskCacheKey read all
 * five, so setting them after Glide has used the instance changes its cache identity. transform
 * copies the input, draws it through a bitmap shader, then draws the ring and then the badge, each
 * on top of the last.
 */
package com.renvozo.mtcommunity.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.DrawableRes
import app.xml.BitmapCache
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import display.DensityUtils
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Objects

class CircleWithKolTransform(
        private val offsetX: Int = 0,
        private val offsetY: Int = 0
) : BitmapTransformation() {

    private var kolResId: Int = 0
    private var borderWidth: Int = 0
    private var borderColor: Int = 0

    companion object {
        private const val ID = "com.mtxx.CircleWithKOLTransform"

        private val ID_BYTES = ID.toByteArray(Key.CHARSET)

        /**
         * Bounds on the badge's side length, converted from dp to pixels once when the class
         * loads.
         */
        private val minKolSize = DensityUtils.dp2px(10f)
        private val maxKolSize = DensityUtils.dp2px(16f)

        /**
         * Badge side and top-left offset as fractions of the output width. Both axes are derived
         * from the width.
         */
        private const val kolWidthRatio = 0.27f
        private const val kolHeightRatio = 0.27f
        private const val kolOffsetXRatio = 0.70f
        private const val kolOffsetYRatio = 0.70f

        /**
         * Looks up the badge in BitmapCache under the decimal string of its resource id, and on a
         * miss decodes it from resources and stores it. An id of 0 means no badge.
         */
        private fun loadKolBitmap(@DrawableRes iconId: Int): Bitmap? {
            if (iconId == 0) return null
            var bitmap: Bitmap? = BitmapCache.getInstance().getBitmap("" + iconId)
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(BaseApplication.getApplication().resources, iconId)
                BitmapCache.getInstance().putBitmap(bitmap, "" + iconId)
            }
            return bitmap
        }
    }

    fun setBorderColor(color: Int) {
        this.borderColor = color
    }

    fun setBorderWidth(width: Int) {
        this.borderWidth = width
    }

    fun setKolResId(resId: Int) {
        this.kolResId = resId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as CircleWithKolTransform
        return kolResId == that.kolResId &&
                borderWidth == that.borderWidth &&
                borderColor == that.borderColor &&
                offsetX == that.offsetX &&
                offsetY == that.offsetY
    }

    override fun hashCode(): Int {
        return Objects.hash(ID, kolResId, borderWidth, borderColor, offsetX, offsetY)
    }

    override fun transform(
            pool: BitmapPool,
            inBitmap: Bitmap,
            outWidth: Int,
            outHeight: Int
    ): Bitmap {
        val copy = WaterMarkTransformation.copyToConfig(pool, inBitmap)

        val config = WaterMarkTransformation.getSafeConfig(inBitmap)
        // The result takes the copy's size, with a config from getSafeConfig. Alpha is enabled
        // because the area outside the circle becomes transparent.
        val result = pool.get(copy.width, copy.height, config)
        result.setHasAlpha(true)
        val finalCanvas = Canvas(result)

        val diameter = result.width
        val radiusCircle = diameter / 2f

        val shader = BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val shaderPaint = Paint()
        shaderPaint.isAntiAlias = true
        shaderPaint.shader = shader
        val rectF = RectF(0f, 0f, result.width.toFloat(), result.height.toFloat())
        // Clears whatever the pooled bitmap held, so pixels outside the drawn shape stay
        // transparent.
        finalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // The corner radius is half the width, which gives a full circle for a square image. A
        // taller image gets semicircular ends instead.
        finalCanvas.drawRoundRect(rectF, radiusCircle, radiusCircle, shaderPaint)

        if (this.borderWidth > 0) {
            val strokePaint = Paint()
            strokePaint.isAntiAlias = true
            strokePaint.color = borderColor
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = borderWidth.toFloat()
            // The oval is inset by the full border width and the stroke straddles it, so a 4 px
            // border covers 2 to 6 px in from the edge.
            val offset = 1f * borderWidth
            val arcRectF = RectF(
                    offset, offset,
                    result.width - offset, result.height - offset)
            finalCanvas.drawArc(arcRectF, 0f, 360f, false, strokePaint)
        }

        val kolBitmap = loadKolBitmap(kolResId)
        if (kolBitmap != null) {
            val kolProceedBp = kolBitmap
            val kolPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
            kolPaint.isDither = true
            kolPaint.isAntiAlias = true

            // Example: a 200 px output gives a 54 px badge at offset 140 on both axes.
            var kolWidth = (diameter * kolWidthRatio).toInt()
            var kolHeight = (diameter * kolHeightRatio).toInt()
            var kolOffsetX = (diameter * kolOffsetXRatio).toInt()
            var kolOffsetY = (diameter * kolOffsetYRatio).toInt()

            // check size
            if (kolWidth < minKolSize) {
                // Growing a small badge to the minimum moves it up and left by 70% of the growth,
                // keeping its relative place. With a 100 px output and a 30 px minimum, the 27 px
                // badge moves from 70 to 68.
                kolOffsetX -= ((minKolSize - kolWidth) * kolOffsetXRatio).toInt()
                kolOffsetY -= ((minKolSize - kolWidth) * kolOffsetYRatio).toInt()
                kolWidth = minKolSize
                kolHeight = minKolSize
            }

            if (kolWidth > maxKolSize) {
                // Shrinking keeps the badge centred on its X centre, which is reused for Y because
                // the ratios match. With a 200 px output and a 48 px maximum, centre 167 gives
                // offset 143.
                val center = (kolOffsetX + 0.5 * kolWidth).toInt()
                kolOffsetX = (center - 0.5 * maxKolSize).toInt()
                kolOffsetY = (center - 0.5 * maxKolSize).toInt()
                kolWidth = maxKolSize
                kolHeight = maxKolSize
            }

            // Caller offsets are applied after clamping, so they move the badge without changing
            // its size.
            kolOffsetX += this.offsetX
            kolOffsetY += this.offsetY

            finalCanvas.drawBitmap(kolProceedBp,
                    Rect(0, 0, kolProceedBp.width, kolProceedBp.height),
                    Rect(kolOffsetX, kolOffsetY, kolOffsetX + kolWidth, kolOffsetY + kolHeight),
                    kolPaint)
        }
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // Each int takes 4 bytes, written in the same order that equals compares them. Reordering
        // the writes changes every cached key.
        val kr = ByteBuffer.allocate(Integer.SIZE / 8).putInt(kolResId).array()
        val br = ByteBuffer.allocate(Integer.SIZE / 8).putInt(borderWidth).array()
        val bc = ByteBuffer.allocate(Integer.SIZE / 8).putInt(borderColor).array()
        messageDigest.update(kr)
        messageDigest.update(br)
        messageDigest.update(bc)
        messageDigest.update(ByteBuffer.allocate(Integer.SIZE / 8).putInt(offsetX).array())
        messageDigest.update(ByteBuffer.allocate(Integer.SIZE / 8).putInt(offsetY).array())
    }
}
