/*
 * Stand-in for the maker's media player library (not served by any registry): the resolver that
 * a player hands its data source to before preparing (a cache or proxy that may rewrite the
 * address and may need time before the source is ready). The app hands one in; none is built here.
 */
package com.renvozo.mtplayer;

import android.graphics.SurfaceTexture;

public interface Downloader {

    /** Returns the address to play for source; the player prepares only once isReady(). */
    String resolve(String source, MediaInfo player);

    boolean isReady();

    void stop();

    /** Asked by a texture view when its texture goes away: true lets the view release it. */
    interface OnSurfaceTextureDestroyListener {
        boolean onSurfaceTextureDestroying(SurfaceTexture surface);
    }
}
