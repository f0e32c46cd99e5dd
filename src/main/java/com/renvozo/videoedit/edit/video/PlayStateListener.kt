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
}
