/*
 * Stand-in for the maker's media player library (not served by any registry): the player object
 * that its callbacks hand on, here over the platform's MediaPlayer, with the listener types that
 * the app's code implements.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;

public class MediaInfo {

    public interface OnInfoListener {
        boolean onInfo(MediaInfo mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mp);
    }

    private final MediaPlayer player;

    public MediaInfo(MediaPlayer player) {
        this.player = player;
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }
}
