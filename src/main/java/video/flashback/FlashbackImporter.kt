/*
 * Runs an editor cut of a video with a reverse interval into an output file, reports the outcome
 * to a listener as a numeric code and logs an analytics event. importVideo is the worker-thread
 * entry point: it calls runImport, and if an exception escapes it releases the editor and reports
 * 4098. runImport opens the source, records its properties in a VideoBean and attaches a
 * FlashbackEditorListener, which forwards begin, cancel and throttled progress. It then runs
 * cutVideo and picks 4099, 4097 or 4098. The shared editor and aborted fields let abort() stop a
 * running cut.
 */
package video.flashback

import android.annotation.SuppressLint
import androidx.annotation.WorkerThread
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.media.tools.editor.MTMVMediaParam
import com.renvozo.media.tools.editor.MTMVVideoEditor
import com.renvozo.media.tools.editor.VideoEditorFactory
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import com.renvozo.video.util.VideoBean
import display.DensityUtils
import java.io.File
import java.util.HashMap
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class FlashbackImporter {

    companion object {
        private val TAG = "ImportVideoFlashbacksFactory"
        /**
         * Both fields are volatile so that a write by abort() on one thread is seen by an import
         * running on another. A non-null editor means a run holds it.
         */
        @Volatile
        var editor: MTMVVideoEditor? = null
        @Volatile
        var aborted = false

        /**
         * The flag is set before editor.abort(). Once cutVideo returns, runImport then sees
         * aborted and reports 4099 instead of success or failure.
         */
        fun abort() {
            aborted = true
            editor?.abort()
        }

        /**
         * Example: /x/clip.mp4 with 0 and 1500 gives
         * <compressVideoDir>/clip_mp4/flashbacks_0_1500. Dots become underscores, so the folder
         * name carries no extension.
         */
        fun buildTargetPath(filePath: String, startTime: Long, endTime: Long): String {
            return File(StoragePaths.getCompressVideoDir() + "/" + File(filePath).name.replace(".", "_"),
                    "flashbacks_${startTime}_$endTime".replace(".", "_")).absolutePath
        }

        @WorkerThread
        fun importVideo(videoPatrh: String, outputPath: String?, reverseStartTime: Float, reverseEndTime: Float, listener: FlashbackListener) {
            // A call made while another run holds the editor aborts that run. It then returns
            // without starting a new cut and without calling the listener.
            if (editor != null) {
                abort()
                return
            }
            try {
                runImport(videoPatrh, outputPath, reverseStartTime, reverseEndTime, listener)
            } catch (e: Exception) {
                // Any editor still held is closed and released before the reference is cleared, so
                // a later importVideo call is not taken for a concurrent one.
                editor?.let {
                    it.close()
                    it.release()
                }
                editor = null
                PugLog.recordLevel4Format("YY", "importVideo  importVideoTranscoding ->Exception $e")
                listener.onResult(4098)
                e.printStackTrace()
            }
        }

        private fun runImport(videoPath: String, outputPath: String?, reverseStartTime: Float, reverseEndTime: Float, listener: FlashbackListener) {
            PugLog.recordLevel2Format("YY", "videoPatrh ->$videoPath outputPath ->$outputPath ")
            // The editor is stored before open() so that abort() can reach it while the cut is
            // running.
            // Cleared for each run so that a flag left by an earlier abort does not mark
            // this run as aborted.
            aborted = false
            editor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication())
            // Starts at 0.0 and holds the last fraction reported. It is shared with the listener
            // to throttle progress.
            val progress = Ref.DoubleRef()
            val videoEditer = editor
            // If the factory returns null, the run is skipped and the listener gets no result.
            if (videoEditer != null) {
                if (videoEditer.open(videoPath)) {
                    // The bean is filled only so that its videoBeanInfoDate can go into the
                    // analytics event below.
                    val videoBean = VideoBean()
                    videoBean.videoPatrh = videoPath
                    videoBean.avVideo = videoEditer.getCodeName(1)
                    videoBean.avAudio = videoEditer.getCodeName(0)
                    videoBean.width = videoEditer.videoWidth
                    videoBean.height = videoEditer.videoHeight
                    videoBean.showWidth = videoEditer.showWidth
                    videoBean.showHeight = videoEditer.showHeight
                    videoBean.videoDuration = videoEditer.videoDuration
                    videoBean.videoBitrate = videoEditer.videoBitrate
                    videoBean.frameRate = videoEditer.averFrameRate
                    videoBean.rotation = videoEditer.videoRotation
                    videoBean.audioBitrate = videoEditer.audioBitrate
                    videoBean.audioStreamDuration = videoEditer.audioStreamDuration
                    val startDate = System.currentTimeMillis()
                    // Stays 0 unless videoEditorProgressEnded runs, so the reported time is 0 when
                    // the editor gives no end signal.
                    val durationRef = Ref.LongRef()
                    videoEditer.setListener(FlashbackEditorListener(listener, durationRef, startDate, progress))
                    val mtmvMediaParamReverse = MTMVMediaParam()
                    PugLog.recordLevel2Format("YY", " video width -> " + videoEditer.showWidth + " height ->" + videoEditer.showHeight + " Bitrate -> " + videoEditer.videoBitrate)
                    PugLog.recordLevel2Format("YY", "FrameRate ->" + videoEditer.averFrameRate + "  videoDuration -> " + videoEditer.videoDuration)
                    mtmvMediaParamReverse.setOutputfile(outputPath, videoEditer.showWidth, videoEditer.showHeight)
                    mtmvMediaParamReverse.setReverseInterval(reverseStartTime, reverseEndTime)
                    val isSuccess = videoEditer.cutVideo(mtmvMediaParamReverse)
                    // The editor is closed, released and cleared before the listener hears the
                    // result.
                    videoEditer.close()
                    videoEditer.release()
                    editor = null
                    PugLog.recordLevel2Format("YY", " videoEditer.release() ")
                    when {
                        // aborted is tested first, so a cut stopped through abort() reports 4099
                        // even if cutVideo returned true.
                        aborted -> {
                            PugLog.recordLevel4Format("YY", "videoEditer ->isAborted  ")
                            reportImportResult("Aborted", videoBean.videoBeanInfoDate, durationRef.element.toString())
                            listener.onResult(4099)
                        }
                        isSuccess -> {
                            PugLog.recordLevel4Format("YY", "videoEditer ->isSuccess ")
                            reportImportResult("Success", videoBean.videoBeanInfoDate, durationRef.element.toString())
                            listener.onResult(4097)
                        }
                        else -> {
                            PugLog.recordLevel4Format("YY", "videoEditer ->isFial")
                            reportImportResult("Fial", videoBean.videoBeanInfoDate, durationRef.element.toString())
                            listener.onResult(4098)
                        }
                    }

                } else {
                    // A source that cannot be opened is released and reported as 4098, with no
                    // analytics event.
                    videoEditer.close()
                    videoEditer.release()
                    editor = null
                    listener.onResult(4098)
                }
            }
            // Clears the reference on every path out, including when the factory returned null.
            editor = null
        }

        @SuppressLint("HashMapInitialCapacity")
        private fun reportImportResult(status: String, jsonObject: JSONObject, time: String) {
            val eventParams = HashMap<String, String>()
            eventParams["Status"] = status
            eventParams["DeviceMode"] = DensityUtils.getDeviceMode()
            eventParams["VideoInfo"] = jsonObject.toString()
            eventParams["Time"] = time
            EventReporter.onEvent("importVideo_Flashbacks", eventParams)
        }

        /**
         * Adapts editor callbacks to FlashbackListener and turns progress into a whole percentage.
         */
        class FlashbackEditorListener(private val listener: FlashbackListener, private val durationRef: Ref.LongRef,
                                      private val startDate: Long, private val progressRef: Ref.DoubleRef) : MTMVVideoEditor.MTMVVideoEditorListener {

            override fun videoEditorProgressCanceled(editor: MTMVVideoEditor) {
                PugLog.recordLevel2Format("YY", "videoEditorProgressCanceled ")
                listener.onCanceled(editor)
            }

            override fun videoEditorProgressBegan(editor: MTMVVideoEditor) {
                PugLog.recordLevel2Format("YY", "videoEditorProgressBegan ")
                listener.onBegan(editor)
            }

            override fun videoEditorProgressChanged(editor: MTMVVideoEditor, progress: Double, total: Double) {
                PugLog.recordLevel2Format("YY", "videoEditorProgressChanged progress -> $progress  total -> $total")
                // Example: with 0.30 last reported, progress 30.5 of 100 gains 0.005 and is
                // dropped. Progress 32 of 100 gains 0.02, is stored and is sent as 32. Gains of
                // one percent or less, and any drop, are not reported.
                var p: Double = progress / total
                if (p - progressRef.element <= 0.01f) return
                if (p > progressRef.element) {
                    progressRef.element = p
                    listener.onProgress(editor, (p * 100).toInt()) //callback
                }
            }

            override fun videoEditorProgressEnded(editor: MTMVVideoEditor) {
                // Milliseconds from just before the listener was attached to the end signal.
                // runImport reads this back for the Time field of the event.
                durationRef.element = System.currentTimeMillis() - startDate
                PugLog.recordLevel2Format("YY", "videoEditorProgressEnded  time -> ${durationRef.element}")
            }
        }
    }
}
