package com.renvozo.library.camera.util;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * Plays the system shutter sound. init loads it once per camera session, release frees it; play
 * before init (or after release) loads it on the spot.
 */
public class CameraSoundHelper {
    private static final CameraSoundHelper INSTANCE = new CameraSoundHelper();

    private MediaActionSound sound;

    public static CameraSoundHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (sound == null) {
            sound = new MediaActionSound();
            sound.load(MediaActionSound.SHUTTER_CLICK);
        }
    }

    public synchronized void play() {
        if (sound == null) {
            init(null);
        }
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    public synchronized void release() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
