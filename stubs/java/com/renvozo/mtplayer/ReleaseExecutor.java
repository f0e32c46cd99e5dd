/*
 * Stand-in for the maker's media player library (not served by any registry): where a player's
 * native release runs, off the caller's thread.
 */
package com.renvozo.mtplayer;

public interface ReleaseExecutor {
    void execute(Runnable task);
}
