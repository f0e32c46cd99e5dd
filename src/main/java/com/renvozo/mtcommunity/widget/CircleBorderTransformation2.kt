/*
 * Glide transformation that crops the loaded bitmap to a centred square, paints it as a filled
 * circle into a pooled bitmap and strokes a border ring over it. equals, hashCode and
 * updateDiskCacheKey all take strokeWidth and borderColor into account, so Glide's memory and disk
 * caches keep results with different borders apart.
 */
package com.renvozo.mtcommunity.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.min

class CircleBorderTransformation2(private val strokeWidth: Int, private val borderColor: Int) : BitmapTransformation() {

    companion object {
        private const val CACHE_KEY_ID = "com.mtxx.CustomGlideCircleTransformWithBorder"
        private val cacheKeyBytes = CACHE_KEY_ID.toByteArray(Key.CHARSET)
    }

    /**
     * Built once per instance from the constructor values and reused for every bitmap.
     */
    private val borderPaint = Paint().apply {
        isDither = true
        isAntiAlias = true
        color = borderColor
        style = Paint.Style.STROKE
        strokeWidth = this@CircleBorderTransformation2.strokeWidth.toFloat()
    }

    private fun createCircleBitmap(pool: BitmapPool, bitmap: Bitmap?): Bitmap? {
        return bitmap?.let {
            // Side is the smaller dimension minus half the stroke, truncated; for example, a
            // 200x300 bitmap with stroke 4 gives 198.
            val targetWidth = (min(bitmap.width, bitmap.height) - (strokeWidth / 2f)).toInt()
            // Offsets centre the crop: (200-198)/2 = 1 across and (300-198)/2 = 51 down.
            val cropBmp = Bitmap.createBitmap(it,
                    (bitmap.width - targetWidth) / 2,
                    (bitmap.height - targetWidth) / 2,
                    targetWidth,
                    targetWidth)
            // Output size comes from the crop alone, not from the outWidth and outHeight passed to
            // transform.
            val output = pool.get(targetWidth, targetWidth, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint()
            val shader = BitmapShader(cropBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true
            val radius = targetWidth / 2f
            canvas.drawCircle(radius, radius, radius, paint)
            if (borderPaint != null) {
                // The stroke is centred on the path, so shrinking the radius by half the stroke
                // keeps the whole ring inside the bitmap.
                canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, borderPaint)
            }
            return output
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is CircleBorderTransformation2 && strokeWidth == other.strokeWidth
                && borderColor == other.borderColor
    }

    override fun hashCode(): Int {
        // Mixes the key id and stroke width, then adds the colour, matching the fields compared in
        // equals.
        return Util.hashCode(CACHE_KEY_ID.hashCode(), Util.hashCode(strokeWidth)) + borderColor
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        return createCircleBitmap(pool, toTransform)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Digest order is fixed as id, stroke width, then colour, each int written as 4 big-endian
        // bytes; changing it changes every disk cache key.
        messageDigest.update(cacheKeyBytes)
        val strokeWidthArr = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(strokeWidth).array()
        val borderColorArr = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(borderColor).array()
        messageDigest.update(strokeWidthArr)
        messageDigest.update(borderColorArr)
    }
}
