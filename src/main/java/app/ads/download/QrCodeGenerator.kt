/*
 * Turns text into a QR code Bitmap. createBitmap builds encoding hints, asks QrCodeWriter for a
 * BitMatrix and crops it with trimMatrix to the rectangle enclosing the set cells. It then paints
 * one pixel per cell, so the bitmap takes the cropped size rather than the requested width and
 * height.
 */
package app.ads.download

import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import androidx.annotation.ColorInt
import com.google.zxing.common.BitMatrix as MatrixImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import qrcode.QrCodeWriter
import java.util.Hashtable

object QrCodeGenerator {

    /**
     * Copies the set cells inside the enclosing rectangle into a new matrix whose origin is that
     * rectangle's top-left corner; a read that throws is printed and leaves that cell clear.
     */
    private fun trimMatrix(bm: MatrixImage): MatrixImage {
        val rec = bm.getEnclosingRectangle()
        val tr = MatrixImage(rec[2] + 1, rec[3] + 1)
        tr.clear()
        for (i in 0 until rec[2] + 1) {
            for (j in 0 until rec[3] + 1) {
                try {
                    if (bm.get(rec[0] + i, rec[1] + j)) {
                        tr.set(i, j)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return tr
    }

    fun createBitmap(content: String,
            width: Int,
            height: Int,
            characterSet: String? = "UTF-8",
            errorCorrection: String? = "H",
            margin: String? = "0",
            @ColorInt foregroundColor: Int = Color.BLACK,
            @ColorInt backgroundColor: Int = Color.WHITE): Bitmap? {
        // Empty content or a negative size returns null before encoding; a zero size is passed on
        // to the writer.
        if (TextUtils.isEmpty(content) || width < 0 || height < 0) {
            return null
        }

        try {
            val hints = Hashtable<EncodeHintType, Any?>()
            // Null or empty values are left out of the hints rather than sent, so passing null for
            // margin omits the margin hint entirely.
            if (!TextUtils.isEmpty(characterSet)) {
                hints[EncodeHintType.CHARACTER_SET] = characterSet
            }
            if (!TextUtils.isEmpty(errorCorrection)) {
                hints[EncodeHintType.ERROR_CORRECTION] = errorCorrection
            }
            if (!TextUtils.isEmpty(margin)) {
                hints[EncodeHintType.MARGIN] = margin
            }
            val bitMatrix = QrCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                    hints)

            val trimMatrix = trimMatrix(bitMatrix)

            val trimWidth = trimMatrix.getWidth()
            val trimHeight = trimMatrix.getHeight()

            val pixels = IntArray(trimWidth * trimHeight)
            for (y in 0 until trimHeight) {
                for (x in 0 until trimWidth) {
                    if (trimMatrix.get(x, y)) {
                        // Row-major index: with trimWidth 25, cell x 3, y 2 lands at 2 * 25 + 3 =
                        // 53.
                        pixels[y * trimWidth + x] = foregroundColor  //黑色色块像素设置
                    } else {
                        pixels[y * trimWidth + x] = backgroundColor  //白色色块像素设置
                    }
                }
            }
            val bitmap = Bitmap.createBitmap(trimWidth, trimHeight, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, trimWidth, 0, 0, trimWidth, trimHeight)
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }

        return null
    }

}
