/*
 * Turns a string into a lowercase hex digest. The string's bytes go through MessageDigest, and
 * toHex maps each byte to two characters from HEX_DIGITS. A null input or an unavailable algorithm
 * yields an empty string.
 */
package com.renvozo.community.album.base.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object HashUtil {

    private val HEX_DIGITS = charArrayOf()

    private fun toHex(bytes: ByteArray): String {
        val sbStr = StringBuilder(bytes.size * 2)
        var t: Int
        for (b in bytes) {
            t = b.toInt()
            // Bytes are signed, so negative values are shifted up; for example, -85 becomes 171,
            // whose high nibble 10 and low nibble 11 then index the table.
            if (t < 0) t += 256
            //  取字节中高 4 位的数字转换
            sbStr.append(HEX_DIGITS[t ushr 4])
            //  取字节中低 4 位的数字转换
            sbStr.append(HEX_DIGITS[t % 16])
        }
        return sbStr.toString()
    }

    fun hash(str: String?): String {
        if (str == null) return ""
        return try {
            val messageDigest = MessageDigest.getInstance("")
            messageDigest.update(str.toByteArray())
            toHex(messageDigest.digest()).lowercase(Locale.getDefault())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }
}
