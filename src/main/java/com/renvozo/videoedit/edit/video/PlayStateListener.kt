package com.renvozo.videoedit.edit.video

/**
 * Hears of what happens to the editor's playing while a menu is shown; each answer says whether
 * the listener handled it.
 */
interface PlayStateListener {

    /** The back key while the menu is shown; true when the listener used it. */
    fun onBackPressed(): Boolean = false

    /** Playing was interrupted (the screen left, another player took over). */
    fun onPlayerInterrupt(): Boolean = false

    /** The player is ready to play the loaded timeline. */
    fun onPlayPrepared(): Boolean = false

    /** The share of frames the player dropped (0..1) while playing or wanting to play. */
    fun onPlayDropRate(rate: Float, wantToPlay: Boolean): Boolean = false

    /** The video played to its end. */
    fun onPlayComplete(): Boolean = false

    /** Playing started or stopped. */
    fun onPlayStateChanged(): Boolean = false
}
