/*
 * Stand-in for the maker's media player library (not served by any registry): the base of the
 * app's own players, a MediaInfo that plays through a player of its own rather than a platform
 * MediaPlayer handed in.
 */
package com.renvozo.mtplayer;

public abstract class BasePlayer extends MediaInfo {

    protected BasePlayer() {
        super(null);
    }
}
