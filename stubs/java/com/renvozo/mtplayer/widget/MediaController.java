/*
 * Stand-in for the maker's player library (not served by any registry): the controller a video
 * view drives (play state, loading progress, showing and hiding) and the player it controls.
 */
package com.renvozo.mtplayer.widget;

import android.view.View;

public interface MediaController {

    interface VideoPlayer {
        boolean isPlaying();

        long getCurrentPosition();

        long getDuration();

        int getLayoutMode();

        void setLayoutMode(int layoutMode);

        boolean pause();

        void seekTo(long position);

        void start();
    }

    void setMediaPlayer(VideoPlayer player);

    void setActive(boolean active);

    void updatePlayState(boolean playing);

    void showLoading(int percent);

    void hideLoading();

    void togglePlayPause();

    void reset();

    void show();

    void setEnabled(boolean enabled);

    void setOnTouchListener(View.OnTouchListener listener);
}
