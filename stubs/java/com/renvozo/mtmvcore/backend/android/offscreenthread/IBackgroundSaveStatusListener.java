/*
 * Stand-in for the video engine's offscreen backend (the engine is not part of this build): what
 * a screen is told of a save that runs while the app is in the background.
 */
package com.renvozo.mtmvcore.backend.android.offscreenthread;

public interface IBackgroundSaveStatusListener {
    void onBackgroundSaveBegan();

    void onBackgroundSaveCanceled();

    void onBackgroundSaveEnded();
}
