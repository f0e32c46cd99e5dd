/*
 * Copies a folder tree from the app's assets into a directory on disk. When asked, it also writes
 * an empty marker file once everything is copied, so a caller can tell a complete copy from a
 * partial one. copyAssets normalizes and lists the input path, then calls copyAssetsRecursive for
 * each entry. That method treats an entry with an empty listing as a file and passes it to
 * copyAssetFile; otherwise it recurses into the folder. A failed file copy throws
 * IllegalStateException, which copyAssets turns into false. IOExceptions raised while listing
 * inside the recursion are only printed.
 */
package com.renvozo.util

import android.content.res.AssetManager
import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.renvozo.library.application.BaseApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class AssetCopier {

    companion object {
        /**
         * Name of the marker file; callers look for File(outPath, getSuccessFileName()) to see
         * whether a copy finished.
         */
        private val SUCCESS_FILE_NAME = "copySuccessFile_falfjaee"

        fun getSuccessFileName(): String {
            return SUCCESS_FILE_NAME
        }

        private fun copyAssetsRecursive(mgr: AssetManager, folder: String, fileOrFolder: String, outPath: String) {
            var assetPath: String = folder + File.separator + fileOrFolder
            try {
                val assets = mgr.list(assetPath)
                //如果是文件
                if (assets == null || assets.isEmpty()) {
                    if (!copyAssetFile(mgr, folder, fileOrFolder, outPath))
                        throw IllegalStateException("Failed to copy asset $assetPath")
                } else {
                    //如果是文件夹，则递归
                    for (aset in assets) {
                        // The output path grows in step with the asset path. With inPath "a"
                        // holding folder "b" with "c.txt", this recurses with folder "a/b" and
                        // output outPath/b, then copies a/b/c.txt to outPath/b/c.txt.
                        copyAssetsRecursive(mgr, folder + File.separator + fileOrFolder, aset, outPath + File.separator + fileOrFolder)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        private fun copyAssetFile( mgr: AssetManager, assetPath: String, fileName: String, outPath: String): Boolean {
            val outFile = File(outPath, fileName)
            // Creates the missing parent folders so FileOutputStream can create the file.
            if (!outFile.parentFile.exists()) {
                outFile.parentFile.mkdirs()
            }

            var input: InputStream? = null
            var output: FileOutputStream? = null

            try {
                input = mgr.open(assetPath + File.separator + fileName)
                output = FileOutputStream(outFile)

                // Streams the asset in 1 KB chunks until read returns -1.
                val buffer = ByteArray(1024)

                var read = input!!.read(buffer)
                while (read != -1) {
                    output!!.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                // The finally block still runs after this return, so both streams are closed
                // before the caller sees true.
                return true // true代表执行成功

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Errors while closing are swallowed and do not change the result already chosen.
                if (input != null) { // finally要处理已经打开的流
                    try {
                        input.close()
                    } catch (e1: IOException) {
                    }
                }
                if (output != null) {
                    try {
                        output.flush()
                        output.close()
                    } catch (e1: IOException) {
                    }
                }
            }

            // Reached only when opening, reading or writing threw an IOException.
            return false
        }

        /**
         * 拷贝assets下资源文件到指定目录,
         * 显示的拷贝成功标志位必须在业务需要的东西都copy成功后再设置，为了能够重复执行。
         * inPath 相对于 assets 的路径
         * outPath 输出目录
         * showSuccessFlag 成功拷贝完成后是否要在 outPath下生成成功标志文件（就是空文件名非空）
         */
        @WorkerThread
        fun copyAssets(inPath: String, outPath: String, showSuccessFlag: Boolean): Boolean {
            var path = inPath
            // An empty inPath, or an asset file that fails to copy, returns false.
            if (TextUtils.isEmpty(path)) return false
            // Strips a single trailing separator, e.g. "models/" becomes "models", so child paths
            // don't get a double separator.
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length - 1)
            }
            val assets = BaseApplication.getApplication().assets
            // A listing failure is treated as an asset that doesn't exist: the method returns true
            // and writes no marker file.
            val list = try {
                assets.list(path)
            } catch (e: IOException) {
                //如果是asset中不存在的文件
                return true
            }
            // An empty listing, which is also what a plain file path gives, copies nothing but
            // still counts as success and can write the marker file.
            if (list == null || list.isEmpty()) {
                if (showSuccessFlag) {
                    val flagFile = File(outPath, getSuccessFileName())
                    flagFile.parentFile.mkdirs()
                    flagFile.createNewFile()
                }
                return true
            }
            try {
                for (file in list) { // 目录
                    copyAssetsRecursive(assets, path, file, outPath)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                return false
            }
            if (showSuccessFlag) { // 拷贝成功后，生成成功标志文件。
                val flagFile = File(outPath, getSuccessFileName())
                flagFile.createNewFile()
            }
            return true
        }
    }
}
