package com.renvozo.business.ads.meitu.ui.widget.player;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.mtplayer.widget.MTVideoView;

import display.DensityUtils;

/**
 * The sound switch of a video splash ad: muted at first, as the ad's player starts; a tap (handled
 * by its generator) switches the player's volume and the icon.
 */
public class PlayerVoiceView extends ImageView {

    /** Sound off. */
    public boolean isVoiceClose = true;
    private MTVideoView mediaPlayer;

    public PlayerVoiceView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        showState();
    }

    /** 32 dp square at the container's bottom end. */
    public static ViewGroup.LayoutParams createLayoutParams(ViewGroup container) {
        int size = DensityUtils.dp2px(container.getContext(), 32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        int margin = DensityUtils.dp2px(container.getContext(), 16);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    public void setMediaPlayer(MTVideoView mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        applyVolume();
    }

    public void setIsVoiceClose(boolean close) {
        isVoiceClose = close;
        applyVolume();
        showState();
    }

    public void release() {
        mediaPlayer = null;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            mediaPlayer.setAudioVolume(isVoiceClose ? 0f : 1f);
        }
    }

    private void showState() {
        setImageResource(isVoiceClose ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off);
        setContentDescription(isVoiceClose ? "Sound off" : "Sound on");
    }
}
