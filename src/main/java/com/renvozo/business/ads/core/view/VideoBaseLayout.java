/*
 * Extends the ad layout with video playback by holding a PlayerBaseView set from outside and
 * forwarding resume, pause, start, release, frame and seek queries to it. Each of these does
 * nothing, or returns null or -1, while no player view is set. The layout's background is a
 * default video frame, so it still shows when the children are hidden. A count-down callback
 * stored here is handed to the window-attach presenter when that presenter is set, so
 * setCountDownCallback has to be called first.
 */
package com.renvozo.business.ads.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.callback.MtbSkipFinishCallback;
import com.renvozo.business.ads.core.utils.VideoUtils;
import com.renvozo.mtplayer.widget.MTVideoView;

import com.renvozo.debug.Logger;

public class VideoBaseLayout extends MtbBaseLayout {

    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * Held only to be passed on in setWindowAttachPresenter; changing it afterwards does not reach
     * a presenter that is already set.
     */
    private CountDownCallback countDownCallback;
    private PlayerBaseView playerView;
    private MtbSkipFinishCallback skipFinishCallback;

    public VideoBaseLayout(Context context) {
        super(context);
        initBackground(context);
    }

    public VideoBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground(context);
    }

    public VideoBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground(context);
    }

    private void initBackground(Context context) {
        Bitmap bitmap = VideoUtils.getDefaultFrame();
        // Wraps the default frame bitmap using the application's resources rather than the view's
        // own context.
        setBackground(new BitmapDrawable(GlobalAdConfig.getApplication().getResources(), bitmap));
    }

    /**
     * 视频恢复
     */
    public void resumePlayer() {
        if (playerView != null) {
            playerView.resumePlayback();
        }
    }

    /**
     * 视频暂停
     */
    public void pausePlayer() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "pausePlayer");
        }
        if (playerView != null) {
            playerView.pausePlayback();
        }
    }

    /**
     * 设置倒计时的回调
     *
     * @param mtbCountDownCallback
     */
    public void setCountDownCallback(CountDownCallback mtbCountDownCallback) {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "registerCountDown() called with: mtbCountDownCallback = [" + mtbCountDownCallback + "]");
        }
        this.countDownCallback = mtbCountDownCallback;
    }

    public void releasePlayer() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "releasePlayer");
        }
        if (playerView != null) {
            playerView.releasePlayer();
        }
    }

    public void releasePlayerView() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "releasePlayerView");
        }
        if (playerView != null) {
            playerView.releaseView();
        }
    }

    public void startPlayer() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "startPlayer() called");
        }
        if (playerView != null) {
            playerView.startAutoPlay();
        }
    }

    @Override
    public void setWindowAttachPresenter(WindowAttachPresenter windowAttachPresenter) {
        super.setWindowAttachPresenter(windowAttachPresenter);
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "[PlayerTest][nextRoundTest] windowAttachPresenter is null ? " + (windowAttachPresenter == null));
        }
        // A null presenter still reaches the superclass but gets no count-down callback.
        if (windowAttachPresenter != null) {
            windowAttachPresenter.setCountDownCallback(countDownCallback);
        }
    }

    /** Hides every child (player, count-down, skip) and leaves the layout's own background showing. */
    public void hideChildViews() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }
    }

    public PlayerBaseView getMtbPlayerView() {
        return playerView;
    }

    /**
     * 获取当前播放画面
     */
    public Bitmap getPauseFrame() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "getPauseFrame() called");
        }
        // Without a player view there is no frame, and null is returned.
        if (playerView != null) {
            return playerView.getCurrentFrame();
        }
        return null;
    }


    /**
     * 获取seekPos
     */
    public long getSeekPos() {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "getSeekPos() called");
        }
        // -1 is returned when no player view is set.
        if (playerView != null) {
            return playerView.getSeekPos();
        }
        return -1;
    }

    public MtbSkipFinishCallback getSkipFinishCallback() {
        return skipFinishCallback;
    }

    public void setMediaPlayerLifeListener(MediaPlayerLifeListener lifeListener) {
        if (DEBUG) {
            Logger.debug("MtbVideoBaseLayout", "setMediaPlayerLifeListener() called with: lifeListener = [" + lifeListener + "]");
        }
        // The listener is not stored here, so one passed before setMtbPlayerView is dropped.
        if (playerView != null) {
            playerView.setMediaPlayerLifeListener(lifeListener);
        }
    }

    public void setMtbPlayerView(final PlayerBaseView playerView) {
        this.playerView = playerView;
    }

    /**
     * @param skipFinishCallback 跳转回调
     */
    public void setSkipFinishCallback(final MtbSkipFinishCallback skipFinishCallback) {
        this.skipFinishCallback = skipFinishCallback;
    }

    /**
     * 播放器生命周期的监听
     */
    public interface MediaPlayerLifeListener {
        void onPlayerCreated(MTVideoView mp);

        void onPlayerInfo(MTVideoView mp, int what, int extra);

        void onPlayerDestroyed(MTVideoView mp);
    }
}
