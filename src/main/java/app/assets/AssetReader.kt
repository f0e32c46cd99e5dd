/*
 * Reads a bundled asset file fully into a String through the application's asset manager.
 */
package app.assets

import com.renvozo.library.application.BaseApplication
import java.io.IOException

/**
 * 读读asset文件
 *
 */
object AssetReader {

    @Throws(IOException::class)
    fun readAsset(filename: String): String {
        val assetStream =
            BaseApplication.getApplication().assets.open(filename)
        val buffer = ByteArray(assetStream.available())
        assetStream.read(buffer)
        assetStream.close()
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(buffer)
    }
}
