package video.flashback

import com.renvozo.media.tools.editor.MTMVVideoEditor

interface FlashbackListener {
    fun onCanceled(editor: MTMVVideoEditor?)
    fun onBegan(editor: MTMVVideoEditor?)
    fun onProgress(editor: MTMVVideoEditor?, percent: Int)
    /**
     * ImportVideoFactory reports 4097 for success, 4098 for failure and 4099 for aborted.
     */
    fun onResult(status: Int)
}
