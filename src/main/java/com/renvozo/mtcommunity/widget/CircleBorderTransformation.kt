/*
 * Glide transformation that copies the source into a pooled ARGB_8888 bitmap of the same size and
 * strokes a circular ring over it. In rawCircle mode the image is first shrunk inward by the
 * border width. equals, hashCode and updateDiskCacheKey all use the same three values, so
 * transformations with equal width, colour and mode share cache entries.
 */
package com.renvozo.mtcommunity.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.util.Util
import java.nio.ByteBuffer
import java.security.MessageDigest

class CircleBorderTransformation(
        width: Int,
        private val borderColor: Int,
        private val rawCircle: Boolean = false
) : BitmapTransformation() {
    /**
     * Rounded down to an even number, so 5 becomes 4 and half the stroke, used for the radius, is
     * a whole pixel.
     */
    private val borderWidth =
            if (width % 2 == 0) {
                width
            } else {
                width - 1
            }

    override fun equals(other: Any?): Boolean {
        return other is CircleBorderTransformation
                && borderWidth == other.borderWidth
                && borderColor == other.borderColor
                && rawCircle == other.rawCircle
    }

    override fun hashCode(): Int {
        // Combines the id, width, colour and mode, so each value that equals compares also affects
        // the hash.
        return Util.hashCode(rawCircle, Util.hashCode(ID.hashCode(), Util.hashCode(borderWidth)) +
                borderColor)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val bitmap = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.isAntiAlias = true
        borderPaint.strokeWidth = borderWidth.toFloat()

        // Half the shorter side, used as both the circle centre and its outer radius. The circle
        // is centred only on square images.
        val minSize = Math.min(toTransform.width, toTransform.height) / 2
        val canvas = Canvas(bitmap!!)
        if (rawCircle) {
            // Scales the whole source into a rectangle inset by the border width on every side,
            // leaving a margin for the ring.
            val source = Rect(0, 0, toTransform.width, toTransform.height)
            val r = toTransform.width - borderWidth
            val dest = Rect(borderWidth, borderWidth, r, toTransform.height - borderWidth)

            canvas.drawBitmap(toTransform, source, dest, borderPaint)
            borderPaint.color = borderColor
            // The stroke straddles its radius, so subtracting half the width keeps the ring inside
            // the bitmap. With minSize 50 and width 4, the radius is 48 and the stroke covers 46
            // to 50.
            canvas.drawCircle(
                    minSize.toFloat(),
                    minSize.toFloat(),
                    (minSize - borderWidth / 2).toFloat(),
                    borderPaint)
        } else {
            // Draws the source unscaled and unclipped, and the ring is painted over its edge.
            canvas.drawBitmap(toTransform, 0f, 0f, null)
            borderPaint.color = borderColor
            canvas.drawCircle(
                    minSize.toFloat(),
                    minSize.toFloat(),
                    (minSize - borderWidth / 2).toFloat(),
                    borderPaint)
        }
        return bitmap
    }

    /**
     * The order of the fields and the trailing mode byte must stay fixed, because changing them
     * changes every cached key.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        val radiusData = ByteBuffer.allocate(4).putInt(borderWidth).array()
        val marginData = ByteBuffer.allocate(4).putInt(borderColor).array()
        messageDigest.update(radiusData)
        messageDigest.update(marginData)
        messageDigest.update(if (rawCircle) 1.toByte() else 0.toByte())
    }

    companion object {
        private const val ID = "com.mtxx.CircleBorderTransformation"
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
    }
}
