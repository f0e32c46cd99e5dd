/*
 * Glide bitmap transformation that draws a logo bitmap and a text label along the bottom edge of
 * an image, plus a helper that does the same to an image file on disk. transform hands the image
 * and the cached logo to composeWatermark, which sizes the logo and text from the image's shorter
 * side, prepares an output bitmap and draws onto it. equals, hashCode and updateDiskCacheKey all
 * cover the text, the background flag and the position, so Glide's caches keep each variant apart.
 * addWatermarkToFile uses the same composer without a pool and writes a PNG through a temporary
 * file.
 */
package com.renvozo.mtcommunity.detail

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.xml.BitmapCache
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import ui.BitmapUtils
import app.bitmap.BitmapUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Objects
import kotlin.math.min

@SuppressLint("ConstUpperCase")
class WaterMarkTransformation(private val text: String?, private val drawBackground: Boolean, private val position: Int = WATERMARK_POSITION_BOTTOM_LEFT) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, bitmap: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        var result = bitmap
        // With null text, the input bitmap is returned unchanged.
        if (text != null) {
            result = composeWatermark(result, watermarkBitmap, text, pool, drawBackground, position)
        }

        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        val stringBytes = (text ?: "").toByteArray()
        // The flag is encoded as the int 0 for true and 1 for false. Each int is written as 4
        // bytes in ByteBuffer's default big-endian order.
        val backgroundBytes = ByteBuffer.allocate(4).putInt(if (drawBackground) 0 else 1).array()
        val positionBytes = ByteBuffer.allocate(4).putInt(position).array()

        messageDigest.update(stringBytes)
        messageDigest.update(backgroundBytes)
        messageDigest.update(positionBytes)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as WaterMarkTransformation
        return drawBackground == that.drawBackground && position == that.position && text == that.text
    }

    override fun hashCode(): Int {
        return Objects.hash(text, drawBackground, position)
    }

    companion object {

        const val WATERMARK_POSITION_BOTTOM_LEFT = 3
        const val WATERMARK_POSITION_BOTTOM_RIGHT = 4
        private val ID_BYTES =
            "com.renvozo.mtcommunity.detail.WaterMarkTransformation".toByteArray(Key.CHARSET)
        private val WATERMARK_RES = R.drawable.meitu_camera__watermark_meitu
        private val WATERMARK_COLOR = Color.parseColor("#ccffffff")

        private fun composeWatermark(source: Bitmap, markBitmap: Bitmap, text: String, pool: BitmapPool?, drawBackground: Boolean, position: Int): Bitmap {
            var toBeMarked = source
            val width = toBeMarked.width
            val height = toBeMarked.height

            // For example, on a 1080x1920 image the logo is 194 px wide (1080 * 0.18 = 194.4,
            // truncated). A 200x100 logo then scales to 97 px high, which makes the padding and
            // text size 28.
            val watermarkWidth = (min(width, height) * 0.18f).toInt()
            val watermarkHeight =
                (markBitmap.height * watermarkWidth / markBitmap.width.toFloat()).toInt()
            val verticalPadding = scaleFloat(0.29f, watermarkHeight)

            val textsize = scaleFloat(0.29f, watermarkHeight)

            val config = getSafeConfig(toBeMarked)
            val result: Bitmap
            // Without a pool a fresh bitmap is created. With a pool, the source is first brought
            // to the safe config and the output bitmap comes from the pool.
            if (pool == null) {
                result = Bitmap.createBitmap(width, height, config)
            } else {
                toBeMarked = copyToConfig(pool, toBeMarked)
                result = pool.get(width, height, config)
            }

            val canvas = Canvas(result)
            canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            val paint = Paint()
            paint.style = Paint.Style.FILL
            // When drawBackground is true the source is never drawn, so the output holds only the
            // logo and text on the blank bitmap.
            if (!drawBackground) {
                canvas.drawBitmap(toBeMarked, 0F, 0F, paint)
            }

            paint.color = WATERMARK_COLOR
            paint.textSize = textsize.toFloat()
            // The shadow is set after the source is drawn, so it affects only the text. The logo
            // is drawn with a null paint.
            paint.setShadowLayer(3f, 0f, 1f, 0x22000000)

            // The TextView is used only to measure the text's pixel width without font padding. It
            // is built on the base application context.
            val tv = TextView(BaseApplication.getBaseApplication())
            tv.includeFontPadding = false
            tv.text = text
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize.toFloat())
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val textMeasureWidth = tv.measuredWidth

            val src = Rect(0, 0, markBitmap.width, markBitmap.height)
            val dst: Rect
            val textX: Float
            val textY: Float


            // Bottom-right puts the text flush against the right edge with the logo just to its
            // left; for example, width 1080 and text width 300 give a logo spanning x 586 to 780.
            // Any other position value puts the logo at the left edge and starts the text right
            // after it. Both cases share the same baseline.
            if (position == WATERMARK_POSITION_BOTTOM_RIGHT) {
                textX = (width - textMeasureWidth).toFloat()
                textY = (height - verticalPadding).toFloat() - paint.fontMetrics.descent

                dst = Rect(width - (watermarkWidth + textMeasureWidth), height - watermarkHeight, width - textMeasureWidth, height)
            } else {
                textX = watermarkWidth.toFloat()
                textY = (height - verticalPadding).toFloat() - paint.fontMetrics.descent

                dst = Rect(0, height - watermarkHeight, watermarkWidth, height)
            }

            canvas.drawBitmap(markBitmap, src, dst, null)
            canvas.drawText(text, textX, textY, paint)
            // Only a temporary copy made by copyToConfig goes back to the pool. The source bitmap
            // stays with the caller.
            if (pool != null && toBeMarked != source) {
                pool.put(toBeMarked)
            }
            return result
        }

        private val watermarkBitmap: Bitmap
            get() {
                // The logo is decoded once and kept in BitmapCache under the class-name key, and
                // later calls reuse that bitmap.
                var watermarkBitmap = BitmapCache.getInstance()
                    .getBitmap("com.renvozo.mtcommunity.detail.WaterMarkTransformation")
                if (watermarkBitmap == null) {
                    val resources = BaseApplication.getApplication().resources
                    watermarkBitmap = BitmapFactory.decodeResource(resources, WATERMARK_RES)
                    BitmapCache.getInstance()
                        .putBitmap(watermarkBitmap, "com.renvozo.mtcommunity.detail.WaterMarkTransformation")
                }
                return watermarkBitmap
            }


        fun addWatermarkToFile(path: String, nickName: String) {
            val file = File(path)
            if (!file.exists()) {
                return
            }
            val bitmpSize = BitmapUtil.getImageSizeWithExif(path)
            // Images whose first reported dimension is under 200 pixels are left untouched.
            if (bitmpSize == null || bitmpSize[0] < 200) {
                return
            }
            // GIFs are recognised only by extension, and this check runs after the size has been
            // read.
            if (path.endsWith(".gif") || path.endsWith(".GIF")) {
                return
            }
            val toBeMarked = BitmapUtils.loadBitmap(path)
            val markBitmap = watermarkBitmap
            if (toBeMarked == null) {
                return
            }
            val retBitmap = composeWatermark(toBeMarked, markBitmap, nickName, null, false, WATERMARK_POSITION_BOTTOM_LEFT)
            val dest = File(path)
            // The image is written beside the original first and only then moved over it, so a
            // failed write leaves the original in place.
            val tmp = File("$path.tmp")
            try {
                val fos = FileOutputStream(tmp)
                // The output is always PNG whatever the original format. PNG is lossless, so the
                // quality value of 100 has no effect.
                val written = retBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                if (written) {
                    // The temporary file replaces the original only after a successful compress.
                    // Whenever the rename does not happen, the finally block deletes the leftover
                    // temporary file.
                    tmp.renameTo(dest)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (tmp.exists()) {
                    tmp.delete()
                }
                if (!toBeMarked.isRecycled) {
                    toBeMarked.recycle()
                }
            }
        }

        /**
         * Returns [maybeAlphaSafe] itself if it already uses the safe config, otherwise a copy
         * in that config taken from [pool].
         *
         * @param pool      A [com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool] to get the [Bitmap] to copy into.
         * @param maybeAlphaSafe The [Bitmap] to copy.
         */
        internal fun copyToConfig(pool: BitmapPool, maybeAlphaSafe: Bitmap): Bitmap {
            val safeConfig = getSafeConfig(maybeAlphaSafe)
            // For example, an ARGB_8888 bitmap is returned as is, while an RGB_565 bitmap is drawn
            // into a new ARGB_8888 bitmap from the pool.
            if (safeConfig == maybeAlphaSafe.config) {
                return maybeAlphaSafe
            }

            val safeCopy = pool.get(maybeAlphaSafe.width, maybeAlphaSafe.height, safeConfig)
            val canvas = Canvas(safeCopy)
            canvas.drawBitmap(maybeAlphaSafe, 0f, 0f, null)
            return safeCopy
        }

        internal fun getSafeConfig(inBitmap: Bitmap): Bitmap.Config {
            // RGBA_F16 is kept only from API 26 onward, and every other config maps to ARGB_8888.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Bitmap.Config.RGBA_F16 == inBitmap.config) {
                Bitmap.Config.RGBA_F16
            } else Bitmap.Config.ARGB_8888
        }

        private fun scaleFloat(ratio: Float, value: Int): Int {
            // Truncates toward zero, so 0.29 * 97 = 28.13 becomes 28.
            return (ratio * value).toInt()
        }
    }

}
