/*
 * Checks whether a file is a GIF by reading its header, and reads a GIF's duration; one header
 * parser is shared by all calls.
 */
package videoedit.core

import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import pl.droidsonroids.gif.GifAnimationMetaData
import java.io.File
import java.io.FileInputStream

class GifFileUtils {
    companion object {

        private val headerParser = DefaultImageHeaderParser()

        /**
         * Returns 0 for a non-GIF or missing file, and for any exception thrown while opening or
         * reading it.
         */
        fun getGifDuration(filePath: String) : Long {
            return try {
                if (isGifFile(filePath)) GifAnimationMetaData(filePath).duration.toLong() else 0L
            } catch (e: Exception) {
                0L
            }
        }

        fun isGifFile(filePath: String) : Boolean {
            val file = File(filePath)
            return if (file.exists()) {
                // use closes the stream even when header parsing throws.
                FileInputStream(file).use { headerParser.getType(it) == ImageHeaderParser.ImageType.GIF }
            } else {
                false
            }

        }
    }
}
