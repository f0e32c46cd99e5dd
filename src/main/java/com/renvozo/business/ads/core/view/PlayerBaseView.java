/*
 * Declares, as abstract methods only, what ad layouts call on a player: start, pause, resume and
 * restart, release of the player and of the view, frame capture and seek position, and the data
 * source. The subclass decides how each is done and reports to the life listener it is given.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

/** The video player of an ad: what the ad layouts ask of it, played by AdVideoPlayerView. */
public abstract class PlayerBaseView extends FrameLayout {

    public PlayerBaseView(Context context) {
        super(context);
    }

    public abstract void startAutoPlay();

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    public abstract void restartPlayer();

    public abstract void resumeFromHome();

    public abstract void releasePlayer();

    public abstract void releaseView();

    public abstract void onHostDetached();

    public abstract boolean isPausedByUser();

    public abstract Bitmap getCurrentFrame();

    public abstract long getSeekPos();

    public abstract void showPauseFrame();

    public abstract void showFirstFrame();

    public abstract void logVideoPlay();

    public abstract void configureVideoLayout();

    /**
     * Takes a local file path, while setDateSourceUrl takes a remote address in its parameter of
     * the same name.
     */
    public abstract void setDataSourcePath(String path);

    public abstract void setDateSourceUrl(String path);

    public abstract void setMediaPlayerLifeListener(VideoBaseLayout.MediaPlayerLifeListener listener);
}
