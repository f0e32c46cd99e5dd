/*
 * Stand-in for the maker's media player library (not served by any registry): what turns a
 * player's source into the address it plays (a local cache or proxy), and the texture-release
 * hook of its render views. A player without one plays the source as given.
 */
package com.renvozo.mtplayer;

import android.graphics.SurfaceTexture;

public interface Downloader {

    /** The address to play for the source; may start fetching it. */
    String resolve(String dataSource, MediaInfo player);

    /** Whether the resolved address can be played now (else the player waits for the next try). */
    boolean isReady();

    /** Stops any fetching for the player. */
    void stop();

    interface OnSurfaceTextureDestroyListener {
        /** Whether the view may release the texture (false keeps it for the player). */
        boolean onSurfaceTextureDestroying(SurfaceTexture surface);
    }
}
