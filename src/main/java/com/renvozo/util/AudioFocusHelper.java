package com.renvozo.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Utility class to aid in requesting and abandoning audio focus
 */
public class AudioFocusHelper {
    private AudioManager audioManager;

    /**
     * Focus changes are ignored. The same listener instance is passed to abandonAudioFocus so it
     * matches the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    public AudioFocusHelper(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void release() {
        // Abandons before clearing, since abandonFocus needs both fields. Afterwards every request
        // or abandon does nothing.
        abandonFocus();
        audioManager = null;
        focusListener = null;
    }

    /**
     * Abandon audio focus
     */
    public void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * Request audio focus.
     *
     * @param exclusive true requests transient focus, false requests permanent focus
     */
    public void requestFocus(boolean exclusive) {
        if (audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    exclusive ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN
            );
        }
    }
}
