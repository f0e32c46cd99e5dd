/*
 * Glide transformation that shrinks an image to screen width when it is wider, fades its lower
 * part toward fadeColor, and appends a solid strip of that color beneath it. The strip height is
 * extraHeight scaled by the image's share of the screen width. One cache key, built from
 * extraHeight and fadeColor, drives hashCode and the disk key, and equals compares the same two
 * values.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build

import androidx.annotation.ColorInt

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

import display.DensityUtils

/**
 * 在图片底部增加一部分，渐变到指定颜色
 */
class GradientFadeTransform(
    private var extraHeight: Int,
    @ColorInt private val fadeColor: Int
) : BitmapTransformation() {

    private val maxWidth: Int = DensityUtils.getScreenWidth()

    init {
        // A nonzero height gets 15dp more. This runs before cacheKey is built, so the key and
        // equals use the padded value, and zero still means no strip.
        if (extraHeight != 0) {
            extraHeight += DensityUtils.dp2px(15f)
        }
    }

    private val cacheKey: String = CACHE_ID_PREFIX + extraHeight + "_" + fadeColor

    /**
     * Equality depends on extraHeight and fadeColor, in line with hashCode and the cache key.
     */
    override fun equals(other: Any?): Boolean {

        return if (other !is GradientFadeTransform) {
            false
        } else {
            extraHeight == other.extraHeight && fadeColor == other.fadeColor

        }
    }

    override fun hashCode(): Int {
        return cacheKey.hashCode()
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap? {
        var oriWidth = toTransform.width
        var oriHeight = toTransform.height
        val matrix = Matrix()
        if (oriWidth > maxWidth) {
            // Example: an image 2160 wide and 1080 high with maxWidth 1080 gives scale 0.5 and a
            // result 540 high.
            oriHeight = (toTransform.height.toFloat() * maxWidth * 1f / toTransform.width).toInt()
            val scale = maxWidth * 1f / toTransform.width
            matrix.postScale(scale, scale)
            oriWidth = maxWidth
        }

        // 额外高度按缩放后的宽度等比换算
        val curHeight = (oriWidth * 1.0 / maxWidth * extraHeight).toInt() + oriHeight

        // Example: width 540, maxWidth 1080 and extraHeight 200 give a strip 100 px high below the
        // image.
        val newBitmap =
            pool[oriWidth, curHeight, chooseConfig(toTransform)]
        val paint = Paint()
        paint.style = Paint.Style.FILL
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(toTransform, matrix, paint)

        // This is the same color with alpha 0, so the gradient runs from transparent to fadeColor.
        val midColor = Color.argb(
            0,
            Color.red(fadeColor),
            Color.green(fadeColor),
            Color.blue(fadeColor)
        )
        val lg = LinearGradient(
            0f,
            (oriHeight / 3 * 2).toFloat(),
            0f,
            oriHeight.toFloat(),
            intArrayOf(midColor, fadeColor),
            null,
            Shader.TileMode.CLAMP
        )
        paint.shader = lg
        // The rect starts at half height but the gradient starts at two thirds, so CLAMP keeps the
        // transparent start color in between.
        canvas.drawRect(0f, (oriHeight / 2).toFloat(), oriWidth.toFloat(), oriHeight.toFloat(), paint)
        paint.shader = null
        paint.color = fadeColor
        // With the shader cleared, this fills the strip with flat color; the rect is empty when
        // curHeight equals oriHeight.
        canvas.drawRect(0f, oriHeight.toFloat(), oriWidth.toFloat(), curHeight.toFloat(), paint)
        return newBitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKey.toByteArray(Key.CHARSET))
    }

    internal companion object BitmapConfigs {

        private val CACHE_ID_PREFIX = GradientFadeTransform::class.java.name

        /**
         * Keeps RGBA_F16 on API 26 and above for F16 sources, and uses ARGB_8888 otherwise.
         */
        private fun chooseConfig(toTransform: Bitmap): Bitmap.Config {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && toTransform.config == Bitmap.Config.RGBA_F16) {
                Bitmap.Config.RGBA_F16
            } else {
                Bitmap.Config.ARGB_8888
            }
        }
    }

}
