/*
 * Requests and abandons transient audio focus for the music stream through the application's
 * AudioManager and reports changes to a Callback2. Gain calls onFocusGained, while transient loss,
 * permanent loss and AUDIOFOCUS_NONE call onFocusLost.
 */
package app.audio

import android.content.Context
import android.media.AudioManager
import com.renvozo.library.application.BaseApplication

class AudioFocusHelper(private val callback: Callback2) {

    interface Callback2 {
        fun onFocusGained()
        fun onFocusLost()
    }

    private val audioManager: AudioManager? = BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> callback.onFocusGained()
            // Any other change, such as a loss where ducking is allowed, reaches neither callback.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_NONE -> callback.onFocusLost()
        }
    }

    fun abandonFocus() {
        audioManager?.abandonAudioFocus(focusListener)
    }

    fun requestFocus() {
        audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }
}
