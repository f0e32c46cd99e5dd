/*
 * Converts a VideoBean's video into an output file through one editor that is shared in the
 * companion and reports the outcome through FlashbackListener.onResult. importVideo runs runImport
 * on the calling worker thread. runImport obtains the editor, opens the source, attaches progress
 * callbacks, cuts with the parameters from buildMediaParam, then closes and releases the editor
 * before it reports. abort() sets the shared aborted flag and stops the held editor, and that flag
 * decides the reported result after the cut returns.
 */
package video.flashback

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.WorkerThread
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.media.tools.editor.MTMVMediaParam
import com.renvozo.media.tools.editor.MTMVVideoEditor
import com.renvozo.media.tools.editor.VideoEditorFactory
import com.renvozo.pug.core.PugLog
import com.renvozo.video.util.VideoBean
import org.json.JSONObject
import videoeditor2.BitrateCalculator
import display.DensityUtils

public class ImportVideoFactory {
    companion object ImportVideoCompanion{
        // 日志tag
        private const val TAG = "ImportVideoFactory"

        // 导入视频编辑器
        private var editor:MTMVVideoEditor? = null
        // 是否需要结束导入
        private var aborted = false



        public fun getEditor():MTMVVideoEditor?{
            return editor
        }

        public fun isAborted():Boolean{
            return aborted
        }

        public fun setAborted(aborted:Boolean){
            this.aborted = aborted
        }

        public fun setEditor(editor: MTMVVideoEditor?){
            this.editor = editor
        }

        /**
         * 停止导入
         */
        @JvmStatic
        public fun abort(){
            // 修改结束标志位
            setAborted(true)
            // 停止编辑器
            getEditor()?.abort()
        }

        /**
         * 导入闪回
         */
        @WorkerThread
        @JvmStatic
        public fun importVideo(bean: VideoBean, outputPath: String?, listener: FlashbackListener){
            // 如果已经存在编辑中的导入会话，直接中断操作
            if (getEditor() != null){
                // While another import holds the editor, this call cancels that import and does
                // not start a new one, so the caller has to call again to import.
                abort()
            }else{
                try {
                    runImport(bean,outputPath,listener)
                }catch (e: Exception){
                    // Any exception from runImport, including one rethrown after a failed open, is
                    // reported as failure code 4098.
                    listener.onResult(4098)
                    e.printStackTrace()
                }finally {
                    // Cleared on every path so the next call does not see a stale editor.
                    // runImport has already released it by this point.
                    setEditor(null)
                }
            }
        }

        /**
         * 导入事件埋点
         */
        @SuppressLint("HashMapInitialCapacity")
        private fun reportEvent(status:String,jsonObject: JSONObject,time: String){
            // Event fields are status, device mode, the video info JSON and the elapsed
            // milliseconds as a string, which is "0" if the end callback never fired.
            var eventMap = hashMapOf<String,String>()
            eventMap["Status"] = status
            eventMap["DeviceMode"] = DensityUtils.getDeviceMode()
            eventMap["VideoInfo"] = jsonObject.toString()
            eventMap["Time"] = time
            EventReporter.onEvent("importVideo_RecorderCoding", eventMap)
        }

        /**
         * 真正开始导入
         */
        private fun runImport(bean: VideoBean, outputPath: String?, listener: FlashbackListener){
            // Below Android O, the import fails at once, before any editor is created.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                listener.onResult(4098)
                return
            }
            PugLog.recordLevel2Format("YY", "videoPatrh ->"+bean.videoPatrh+" outputPath ->"+outputPath+" ")
            // The editor is stored in the companion before open, so abort() from another thread
            // can reach it. If the factory returns null, runImport returns without calling the
            // listener.
            setEditor(VideoEditorFactory.obtainVideoEditor(BaseApplication.getApplication()))
            // progress holds the last fraction reported, from 0 to 1. The end callback fills time.
            var progress = 0.0
            var time:Long = 0
            // 获取视频编辑器
            val videoEditer = getEditor()
            // 是否存在当前编辑器
            if (videoEditer != null){
                // 打开视频
                val result = try {
                    // If open throws, the editor is released and the exception goes up to
                    // importVideo's catch.
                    videoEditer.open(bean.videoPatrh)
                } catch (e: Exception) {
                    videoEditer.release()
                    throw e
                }
                // 判断视频是否打开成功
                if (result){
                    // Clears any flag left from an earlier abort, so only an abort during this run
                    // yields 4099.
                    setAborted(false)
                    val startTime = System.currentTimeMillis()
                    videoEditer.setListener(object:MTMVVideoEditor.MTMVVideoEditorListener{
                        override fun videoEditorProgressBegan(editor: MTMVVideoEditor) {
                            PugLog.recordLevel2Format("YY", "videoEditorProgressBegan ")
                            listener.onBegan(editor)

                        }

                        override fun videoEditorProgressCanceled(editor: MTMVVideoEditor) {
                            PugLog.recordLevel2Format("YY", "videoEditorProgressCanceled ")
                            listener.onCanceled(editor)
                        }

                        override fun videoEditorProgressChanged(editor: MTMVVideoEditor, currentProgress: Double, totalProgress: Double) {
                            PugLog.recordLevel2Format("YY", "videoEditorProgressChanged progress -> "+currentProgress+"  total -> "+ totalProgress)
                            // Progress is reported only when the new fraction beats the last
                            // reported one by more than 0.01. For example, after 0.20 a value of
                            // 0.205 is skipped and 0.215 is reported as 21. If totalProgress is 0,
                            // the result is NaN and fails both tests.
                            val temp:Double = currentProgress / totalProgress
                            if (temp - progress > 0.01f && temp > progress){
                                progress = temp
                                listener.onProgress(editor,(progress * 100).toInt())
                            }
                        }



                        override fun videoEditorProgressEnded(editor: MTMVVideoEditor) {
                            val endTime = System.currentTimeMillis()
                            time = endTime - startTime
                            PugLog.recordLevel2Format("YY", "videoEditorProgressEnded  time -> "+time)
                        }

                    })
                    PugLog.recordLevel2Format("YY", " importVideoInfo ->"+bean.videoBeanInfoDate+" ")
                    val isSuccess = try {
                        // The finally block closes and releases the editor whether cutVideo
                        // returns or throws.
                        videoEditer.cutVideo(buildMediaParam(bean,videoEditer,outputPath))
                    } finally {
                        videoEditer.close()
                        videoEditer.release()
                    }
                    PugLog.recordLevel2Format("YY", " videoEditer.release() ")
                    // Abort is checked before success, so an aborted run reports 4099 even when
                    // cutVideo returned true.
                    if (isAborted()){
                        PugLog.recordLevel2Format("YY", "videoEditer ->isAborted  ")
                        reportEvent("Aborted",bean.videoBeanInfoDate,time.toString())
                        listener.onResult(4099)
                    }else {
                        if (isSuccess){
                            PugLog.recordLevel2Format("YY", "videoEditer ->isSuccess ")
                            reportEvent("Success",bean.videoBeanInfoDate,time.toString())
                            listener.onResult(4097)
                        }else{
                            PugLog.recordLevel2Format("YY", "videoEditer ->isFial")
                            reportEvent("Fial",bean.videoBeanInfoDate,time.toString())
                            listener.onResult(4098)
                        }
                    }
                }else{
                    // If open returns false, the editor is released and failure is reported with
                    // no analytics event.
                    videoEditer.release()
                    listener.onResult(4098)
                }
            }
        }

        /**
         * 构建mediaParam
         */
        private fun buildMediaParam(bean: VideoBean,editor: MTMVVideoEditor?, outputPath: String?):MTMVMediaParam{
            val mediaParam = MTMVMediaParam()

            // With a null editor, the params are returned with no frame rate, bitrate or output
            // file set.
            editor?.let { edi->
                val averFrameRate = edi.averFrameRate
                // Only rates above 30 are capped. The bitrate below still uses the source
                // averFrameRate.
                if (averFrameRate > 30F) {
                    mediaParam.setVideoOutputFrameRate(30F)
                }
                var width = edi.showWidth
                var high:Int
                // 约束输出高宽
                if (edi.showWidth > edi.showHeight){
                    // Landscape fits inside 1920x1080 and never upscales. For example, 3840x2160
                    // gives min(1, 0.5, 0.5) = 0.5, so the output is 1920x1080, and 1280x720 keeps
                    // scale 1.
                    val scale = minOf(1f, 1920f / edi.showWidth, 1080f / edi.showHeight)
                    high = Math.round(edi.showHeight * scale)
                    width = Math.round(edi.showWidth * scale)
                }else{
                    // Portrait and square videos fit inside 1080x1920. For example, 1440x2560
                    // gives min(1, 0.75, 0.75), so the output is 1080x1920.
                    val scale = minOf(1f, 1080f / edi.showWidth, 1920f / edi.showHeight)
                    high = Math.round(edi.showHeight * scale)
                    width = Math.round(edi.showWidth * scale)
                }
                // The computed size is written back onto the caller's bean, so the output
                // dimensions are readable after the import.
                bean.outputHeight = high
                bean.outputWidth = width
                val calcVideoBitrate = BitrateCalculator.getInstance().calcVideoBitrate(width, high, averFrameRate)
                mediaParam.setVideoOutputBitrate(calcVideoBitrate.toLong())

                mediaParam.setOutputfile(outputPath,width, high)
            }
            return mediaParam
        }
    }
}
