/*
 * Stand-in for the video engine's offscreen backend (the engine is not part of this build): what
 * the background save asks the core for, one frame at a time, on the offscreen thread.
 */
package com.renvozo.mtmvcore.backend.android.offscreenthread;

public interface IApplicationBackgroundSaveListener {
    /** Draws the current frame into the save target; false when nothing was drawn. */
    boolean saveCurrentFrame();
}
