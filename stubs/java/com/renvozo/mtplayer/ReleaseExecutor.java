/*
 * Stand-in for the maker's media player library (not served by any registry): where a player's
 * native release runs, off the calling thread.
 */
package com.renvozo.mtplayer;

import java.util.concurrent.Executor;

public interface ReleaseExecutor extends Executor {
}
