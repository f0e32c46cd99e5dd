/*
 * Copies a list of files on a background thread into a folder for one dataId under the
 * compressed-photo directory, then hands the list of copied paths to a callback. copyClips starts
 * a CopyTask. Its doInBackground maps each source to a target path and calls copyFile, and
 * onPostExecute passes the result to CopyCallback.onFinished. A failed copy is left out of the
 * list and does not stop the batch.
 */
package video.flashback

import android.os.AsyncTask
import com.renvozo.util.StoragePaths
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object ClipCopier {

    @JvmStatic
    fun copyClips(dataId: String, outVideoCliplList: List<String>, callback: CopyCallback) {
        // A new task is built for each call, because an AsyncTask instance can be executed only
        // once.
        val task = CopyTask(dataId, callback)
        task.execute(outVideoCliplList)
    }


    interface CopyCallback {
        fun onProgress(progress: Long)

        fun onFinished(paths: ArrayList<String>)
    }

    class CopyTask(private val dataId: String, private var callback: CopyCallback) : AsyncTask<List<String>, Long, ArrayList<String>>() {


        /**
         * Copy the file from [source]  to  [target]
         */
        @Throws(IOException::class)
        fun copyFile(source: String, target: String): Boolean {
            // Backslashes become forward slashes, so dir\clip.mp4 and dir/clip.mp4 name the same
            // file.
            val sourceFile = File(source.replace("\\", "/"))
            val targetFile = File(target.replace("\\", "/"))
            var isSuccess = false
            // A missing source, or one that is a directory, returns false and leaves the target
            // untouched.
            if (sourceFile.exists() && sourceFile.isFile) {
                if (!targetFile.parentFile.exists()) {
                    targetFile.parentFile.mkdirs()
                }
                // An existing target of the same length as the source counts as success.
                if (targetFile.exists() && targetFile.length() == sourceFile.length()) {
                    return true
                }
                if (!targetFile.exists()) {
                    targetFile.createNewFile()
                }
                try {
                    FileInputStream(sourceFile).use { fi ->
                        FileOutputStream(targetFile).use { fo ->
                            val size = fi.channel.size()
                            var position = 0L
                            // transferTo may move fewer bytes than asked, so the loop resumes from
                            // position until all size bytes are moved. A call that moves nothing
                            // ends the loop.
                            while (position < size) {
                                val moved = fi.channel.transferTo(position, size - position, fo.channel)
                                if (moved <= 0) break
                                position += moved
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // The result depends on length, not on the copy call. A caught stream error still
                // gives true if the target reached full length, and a short copy gives false.
                isSuccess = targetFile.exists() && sourceFile.length() == targetFile.length()

            }

            return isSuccess
        }

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: List<String>): ArrayList<String> {
            val copyList = ArrayList<String>()
            params[0].forEach {
                val oldFile = it
                // The part of the source after its first slash is kept below
                // compressPhotoDir/dataId. For /sdcard/DCIM/a.mp4 with id 7, indexOf is 0, so the
                // target is compressPhotoDir/7/sdcard/DCIM/a.mp4. A path with no slash gives -1 +
                // 1 = 0 and is kept whole.
                val newPath = StoragePaths.compressPhotoDir + "/" + dataId + "/" + oldFile.substring(oldFile.indexOf("/") + 1)
                try {
                    // Only confirmed copies are added, so the result keeps the input order with
                    // the failures dropped.
                    if (copyFile(oldFile, newPath)) {
                        copyList.add(newPath)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return copyList
        }

        override fun onPostExecute(result: java.util.ArrayList<String>) {
            callback.onFinished(result)
        }

        override fun onProgressUpdate(vararg values: Long?) {
            callback.onProgress(values[0]!!)
        }
    }
}
