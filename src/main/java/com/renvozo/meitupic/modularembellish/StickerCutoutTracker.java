package com.renvozo.meitupic.modularembellish;

import com.renvozo.library.application.BaseApplication;

import app.prefs.PreferenceUtils;

/**
 * Remembers that the custom sticker (cutout) entry was opened, which takes its "new" badge off
 * the sticker list.
 */
final class StickerCutoutTracker {
    private StickerCutoutTracker() {
    }

    static void markEntered() {
        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "key_customized_sticker_used", false);
    }
}
