/*
 * Wraps a video container in a FrameLayout that inflates its own child layout and switches a
 * play/pause indicator as an MVPlayer reports playback events. Construction inflates the layout,
 * hides the indicator found in it, and keeps the container for getVideoContainer. setMVPlayer
 * registers an inner listener, and setPlayerIndicatorView supplies the ImageView that listener
 * updates. The indicator changes only once both calls have been made, in either order.
 */
package com.renvozo.video.editor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.player.dispatch.MVPlayer;

import com.renvozo.framework.R;

import app.player.listener.OnPlayerPlayListener;

public class VideoContainerParentLayout extends FrameLayout {

    private MVPlayer mvPlayer;

    private FrameLayout mVideoContainer;
    private ImageView indicatorView;


    public VideoContainerParentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoContainerParentLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This runs from the constructor, so a subclass override of the three id getters is called
        // before the subclass's own fields are set. Those overrides should return constants.
        inflateViews();
    }

    private void inflateViews() {
        inflate(getContext(), getInflateLayoutId(), this);
        // The indicator found in the inflated layout is only hidden here, not stored.
        // indicatorView stays null until setPlayerIndicatorView is called.
        findViewById(getIndicatorViewId()).setVisibility(INVISIBLE);
        mVideoContainer = findViewById(getVideoContainerId());
    }

    @LayoutRes
    protected int getInflateLayoutId() {
        return R.layout.common_layout_player_view_container;
    }

    @IdRes
    protected int getVideoContainerId() {
        return R.id.common_video_container;
    }

    @IdRes
    protected int getIndicatorViewId() {
        return R.id.common_iv_player_indicator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public FrameLayout getVideoContainer() {
        return mVideoContainer;
    }

    @SuppressLint("RestrictedApi")
    public void setMVPlayer(@NonNull MVPlayer mvPlayer) {
        this.mvPlayer = mvPlayer;
        // The new IndicatorListener reads indicatorView at each event, so an indicator supplied
        // after this call is still picked up.
        this.mvPlayer.setFrameListener(new IndicatorListener());
    }

    public void setPlayerIndicatorView(ImageView indicatorView) {
        this.indicatorView = indicatorView;
    }

    // 根据播放状态切换指示图标
    private class IndicatorListener implements OnPlayerPlayListener{

        @Override
        public void onPlayerProgress(long progress, long max) {
        }

        @Override
        public void onPlayerPrepared() {
        }

        @Override
        public void onPlayPause() {
            // With no indicator supplied yet, the pause event is ignored.
            if (indicatorView != null) {
                indicatorView.setImageResource(R.drawable.meitu_text_design_play_ic);
            }
        }

        @Override
        public void onPlayEnd() {

        }

        @Override
        public void onPlayError(int state) {

        }

        public void onVideoSizeChanged(float width, boolean fitScreenWidth) {

        }

        @Override
        public void onPlayStart() {
            if (indicatorView != null) {
                // Start is the only event that makes the indicator visible. Pause later swaps the
                // icon back to play but leaves the indicator visible.
                indicatorView.setVisibility(VISIBLE);
                indicatorView.setImageResource(R.drawable.meitu_text_design_pause_ic);
            }
        }

    }
}
