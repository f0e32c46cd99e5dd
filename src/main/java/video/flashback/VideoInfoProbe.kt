/*
 * Reads a video's properties into a VideoBean through the FFmpeg-backed editor and checks them
 * against import limits. probe and probeAndReport each obtain their own editor, open the path and
 * copy fields, and release the editor in finally. probeAndReport also fills codec and stream
 * details, tags the bean with a random id and sends an analytics event. isValidVideo and
 * fitsMaxResolution only read a bean that is already filled.
 */
package video.flashback

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.media.tools.editor.VideoEditorFactory
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import com.renvozo.video.util.VideoBean
import display.DensityUtils
import java.io.File
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

object VideoInfoProbe {

    @SuppressLint("HashMapInitialCapacity")
    private fun reportVideoInfo(jsonObject: JSONObject) {
        val eventParams = HashMap<String, String>()
        eventParams["DeviceMode"] = DensityUtils.getDeviceMode()
        eventParams["VideoInfo"] = jsonObject.toString()
        EventReporter.onEvent("importVideo_VideoInfoDetail", eventParams)
    }

    @JvmStatic
    fun isValidVideo(videoBean: VideoBean): Boolean {
        PugLog.recordLevel2Format("YY", "checkVideoInfo - > $videoBean")
        // A bean is rejected if it was not opened, has no video codec name, or lasts under 0.1. A
        // duration of 0.05 fails and 0.1 passes.
        if (videoBean.isOpen.not()) return false
        if (videoBean.avVideo == null) {
            return false
        }
        if (videoBean.videoDuration < 0.1f) {
            return false
        }
        return true
    }

    // Up to 1930 x 1090, in either orientation
    @JvmStatic
    fun fitsMaxResolution(videoBean: VideoBean): Boolean {
        // Example: 1920x1080 and 1080x1920 both pass, with min 1080 and max 1920. A 2560x1440
        // video fails on both bounds.
        return if (Math.min(videoBean.width, videoBean.height) > 1090 ||
                Math.max(videoBean.width, videoBean.height) > 1930) {
            false
        } else {
            true
        }
    }

    @JvmStatic
    fun getDefaultTargetPath(filePath: String): String {
        // Gives the same folder that FlashbackImporter.buildTargetPath puts its flashbacks file
        // in, such as <compressVideoDir>/clip_mp4 for clip.mp4.
        return File(StoragePaths.getCompressVideoDir(), File(filePath).name.replace(".", "_")).absolutePath
    }

    @JvmStatic
    @WorkerThread
    fun probe(path: String?): VideoBean {
        val editor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication())
        val videoBean = VideoBean()
        try {
            // When open fails, the bean is returned unfilled. Even on success, no codec names,
            // frame rate or rotation are read here, unlike in probeAndReport.
            if (editor.open(path)) {
                videoBean.isOpen = true
                videoBean.videoPatrh = path
                videoBean.width = editor.videoWidth
                videoBean.height = editor.videoHeight
                videoBean.showWidth = editor.showWidth
                videoBean.showHeight = editor.showHeight
                videoBean.videoBitrate = editor.videoBitrate
                videoBean.videoDuration = editor.videoDuration
            }
        } catch (e: Exception) {
            // Exceptions are swallowed.
            e.printStackTrace()
        } finally {
            editor.close()
            editor.release()
        }
        return videoBean
    }

    @JvmStatic
    @WorkerThread
    fun probeAndReport(path: String?): VideoBean {
        //check视频是否OK
        val editor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication())
        val videoBean = VideoBean()
        try {
            if (editor.open(path)) {
                videoBean.videoBeanId = UUID.randomUUID().toString()
                // isOpen comes from isAvailable() rather than from open succeeding, so a file that
                // opens but is unavailable fails isValidVideo.
                videoBean.isOpen = editor.isAvailable()
                videoBean.videoPatrh = path
                videoBean.avVideo = editor.getCodeName(1)
                videoBean.avAudio = editor.getCodeName(0)
                videoBean.width = editor.videoWidth
                videoBean.height = editor.videoHeight
                videoBean.showWidth = editor.showWidth
                videoBean.showHeight = editor.showHeight
                videoBean.videoDuration = editor.videoDuration
                videoBean.videoStreamDuration = editor.videoStreamDuration
                videoBean.videoBitrate = editor.videoBitrate
                videoBean.frameRate = editor.averFrameRate
                videoBean.rotation = editor.videoRotation
                videoBean.audioBitrate = editor.audioBitrate
                videoBean.audioStreamDuration = editor.audioStreamDuration
            }
            // The event is sent even when open fails, carrying the unfilled bean's info. An
            // exception from reporting is caught like any other.
            reportVideoInfo(videoBean.videoBeanInfoDate)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            editor.close()
            editor.release()
        }
        return videoBean
    }
}
