/*
 * Opens a video with an FFmpeg editor, decodes the frame at the fetcher's model time and passes it
 * to the fetcher's callback, while cancel lets another thread stop the work before the open or the
 * decode.
 */
package frame

import com.renvozo.library.application.BaseApplication
import com.renvozo.media.tools.editor.VideoEditorFactory
import com.renvozo.pug.core.PugLog

/**
 * 媒体数据帧抽取逻辑类
 *
 *
 */
class VideoFrameExtractor(private val path: String) {
    /**
     * Volatile because cancel runs on a different thread from extractFrame.
     */
    @Volatile
    private var active = true

    fun extractFrame(item: FrameDataFetcher) {

        val videoEditor = VideoEditorFactory.obtainFFmpegVideoEditor(BaseApplication.getApplication())
        // Both a cancel and a failed open release the editor and return without calling the
        // callback.
        if (!active || !videoEditor.open(path)) {
            if (!active) {
                PugLog.recordLevel1Format("Rowan", " cancel -> skip openVideo ")
            }
            PugLog.recordLevel4Format("MediaFrameRetriever", "MediaFrameRetriever " + this.path + " open fail~")
            videoEditor.release()
            return
        }
        val start = System.currentTimeMillis()
        PugLog.recordLevel1Format("Rowan", " item start " + start + " " + item.model)

        if (active) {
            // Milliseconds become seconds, so 1500 ms asks for the frame at 1.5.
            val bitmap = videoEditor.getVideoBitmap(item.model.timeMs.toFloat() / 1000f)
            item.callback?.onDataReady(bitmap)
        } else {
            PugLog.recordLevel1Format("Rowan", " cancel -> skip getVideoBitmap ")
        }
        val cost = System.currentTimeMillis() - start
        PugLog.recordLevel1Format("Rowan", " item end " + cost + " " + item.model)

        videoEditor.close()
        videoEditor.release()

    }

    fun cancel() {
        this.active = false
    }

}
