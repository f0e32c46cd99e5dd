package video.flashback

import com.renvozo.media.tools.editor.MTMVVideoEditor

/**
 * onResult receives 4097 on success, 4098 on failure and 4099 when aborted.
 */
interface FlashbackListener {


    fun onCanceled(editor: MTMVVideoEditor)

    /**
     * 开始处理输出处理
     */
    fun onBegan(editor: MTMVVideoEditor)

    /**
     * 转码回调
     *
     * @param progress (0 ~ 100)
     */
    fun onProgress(editor: MTMVVideoEditor, progress: Int)

    /**
     * 转码结果
     * ImportVideoFactory reports 4097 for success, 4098 for failure and 4099 for aborted.
     */
    fun onResult(result: Int)


}
