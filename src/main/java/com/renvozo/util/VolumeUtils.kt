/*
 * Reports whether the music stream volume is low, and shows a warning toast the first time it is.
 * After one warning it returns false for the rest of the process.
 */
package com.renvozo.util

import android.content.Context
import android.media.AudioManager
import com.renvozo.framework.R
import com.renvozo.library.application.BaseApplication
import toast.ToastUtil

object VolumeUtils {
    private var volumeWarned = false // 仅告警过一次

    //检查音量大小是否过低
    fun isVolumeLow(): Boolean {
        if (volumeWarned) return false

        val app = BaseApplication.getApplication()
        val mAudioManager = app.getSystemService(Context.AUDIO_SERVICE)
        if (mAudioManager is AudioManager) {
            val streamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Volume as a fraction of the maximum, e.g. 3 of 15 is 0.2 and triggers the warning,
            // while 4 of 15 (about 0.27) does not.
            val percent = streamVolume.toFloat() / streamMaxVolume.toFloat()
            if (percent <= 0.25f) {
                ToastUtil.showResToast(R.string.meitu_app__community_voice_small_tips)
                // Sets the warned flag to true and returns true in the same step.
                return true.also { volumeWarned = it }
            }
        }
        return false
    }
}
