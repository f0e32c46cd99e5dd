/*
 * Wraps the ad player's view in a FrameLayout and keeps playback in step with the host Activity.
 * The constructor creates the player and adds its view full size. On a FragmentActivity host it
 * also attaches a headless LifecycleDispatchFragment under a fixed tag, reusing one already
 * present, so lifecycle events reach lifecycleListener. The listener records the latest phase in
 * state and calls the start, resume, pause, stop and destroy methods only when the phase changes.
 * The resumed and paused flags stop lifecycle resumes from restarting playback paused through
 * handlePause2. The playback position is saved to RewardVideoAdManager before state saving and
 * read back from StateBundleCache on restore.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ads.reward.RewardVideoAdManager;

import com.renvozo.business.ads.rewardvideoad.rewardvideo.player.MTAdPlayerImpl;

import logging.Logger2;
import util.StateBundleCache;

import fragment.LifecycleCallback;
import fragment.LifecycleDispatchFragment;

/**
 * 提供播放能力的 FrameLayout
 * 需要进行生命周期一致性的维护
 *
 */

public class MTRewardPlayerView extends FrameLayout {

    private static String TAG = "MTRewardPlayerView";
    private static final boolean DEBUG = Logger2.DEBUG;
    private MTAdPlayerImpl player;

    // 播放状态
    private boolean resumed = false;
    /**
     * Set by handlePause2 and cleared by handleResume2; while it is true, lifecycle resumes do not
     * restart the player.
     */
    private boolean paused = false;
    // 生命周期状态：1 attach，2 create，3 start，4 resume，5 pause，6 stop，7 destroy，8 detach
    private int state = 0;

    /**
     * 进度callback
     */
    public interface PlayerCallback {
        /**
         * 正常播放
         * @param duration 总时长
         * @param isMute 是否静音
         */
        void onProgress(long duration, boolean isMute);

        /**
         * 播放完成
         */
        void onCompleted();

        /**
         * 状态发生改变的时候
         */
        void onStateChanged(int isPlaying);
    }


    /**
     * Each callback compares state with its own phase code and acts only on a change, so a
     * repeated event of the same kind does nothing. Attach, detach and create only record the
     * phase.
     */
    private LifecycleCallback lifecycleListener = new LifecycleCallback() {

        private String tag = "ViewContainerLifecycleListener";

        @Override
        public void attach() {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onAttach() mState:" + state);
            if (1 != state) {
                state = 1;
            }
        }

        @Override
        public void detach() {

            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onDettach()  mState:" + state);
            if (8 != state) {
                state = 8;
            }

        }

        @Override
        public void onCreate() {

            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onCreate() mState:" + state);
            if (2 != state) {
                state = 2;
            }

        }

        @Override
        public void onDestroy(Activity host) {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onDestroy  mState:" + state);
            if (7 != state) {
                destroyPlayer();
                state = 7;
            }
        }

        @Override
        public void onPause(Activity host) {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onPause  mState:" + state);
            if (5 != state) {
                pausePlayer();
                state = 5;
            }
        }

        @Override
        public void onResume(Activity host) {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onResume  mState:" + state);
            if (4 != state) {
                resumePlayer();
                state = 4;
            }

        }

        @Override
        public void onStart(Activity host) {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onStart  mState:" + state);
            if (3 != state) {
                // onStart calls startPlayer, which starts playback only before the first resume;
                // later returns to the foreground go through onResume.
                startPlayer();
                state = 3;
            }
        }

        @Override
        public void onStop(Activity host) {
            if (DEBUG) Logger2.d(tag, "[RewardPlayer] onStop  mState:" + state);
            if (6 != state) {
                stopPlayer();
                state = 6;
            }
        }
    };

    /**
     * 绑定生命周期回调
     */
    private void bindLifeCircleFragment2(Context context) {
        // Contexts that are not a FragmentActivity get no lifecycle binding, so the player is then
        // driven only by explicit calls.
        if (context == null) {
            return;
        }
        if (context instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            if (fm != null) {
                Fragment f = fm.findFragmentByTag("AdViewLifeCircleFragment");
                LifecycleDispatchFragment lifeCircleFragment;

                // Reusing the tagged fragment lets several of these views on one screen share a
                // single dispatcher, with each view adding its own callback.
                if (f != null) {
                    lifeCircleFragment = (LifecycleDispatchFragment) f;
                    if (DEBUG)
                        Logger2.d(TAG, "[RewardPlayer] bindLifeCircleFragment() lifeCircleFragments is already added.");
                } else {
                    lifeCircleFragment = new LifecycleDispatchFragment();
                    // commitAllowingStateLoss lets the add go ahead even after the host has saved
                    // its state.
                    fm.beginTransaction().add(lifeCircleFragment, "AdViewLifeCircleFragment")
                            .commitAllowingStateLoss();
                    if (DEBUG)
                        Logger2.d(TAG, "[RewardPlayer] bindLifeCircleFragment() add new lifeCircleFragments.");
                }

                lifeCircleFragment.addCallback(lifecycleListener);
            }
        }
    }

    public MTRewardPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView2(Context context, AttributeSet attrs) {
        if (DEBUG) Logger2.d(TAG, "[RewardPlayer] initView() call player.");
        this.player =  new MTAdPlayerImpl(context, attrs);
        this.addView(player.getView(),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Binding happens after the player exists, so early lifecycle callbacks find a non-null
        // player.
        bindLifeCircleFragment2(context);
        paused = false;
    }


    /**
     * 释放资源
     */
    public void destroyPlayer() {
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] destroy() call player.");
            player.release();
        }

    }

    /**
     * 暂停播放
     */
    public void handlePause2() {
        // The flag is set before pausing so that resumePlayer will not restart playback the user
        // paused.
        paused = true;
        if (null != player) {
            if (DEBUG) Logger2.d(TAG,"[RewardPlayer] handlePause() call player.");
            player.pause();
        }
    }

    /**
     * 重新开始播放
     */
    public void handleResume2() {
        if (null != player) {
            if (DEBUG) Logger2.d(TAG,"[RewardPlayer] handleResume() call player.");
            player.resume();
        }
        // The flag is cleared after resuming, so later lifecycle resumes may call resume again.
        paused = false;
    }


    /**
     * 暂停播放
     */
    public void pausePlayer() {
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] pause() call player.");
            player.pause();
        }
    }

    /**
     * 刷新播放器
     */
    @Override
    public void invalidate() {
        // Each invalidate also refreshes the player, so frequent redraws mean frequent refresh
        // calls.
        super.invalidate();
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] invalidate() call player.");
            player.refresh();
        }
    }



    /**
     * 注册一个播放监听回调
     */
    public void registerPlayerCallback(PlayerCallback playerCallback) {
        // With no player, the callback is dropped without notice.
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] registPlayerCallback() call player.");
            player.registerCallback(playerCallback);
        }
    }

    /**
     * 重新开始播放
     */
    public void resumePlayer() {
        // The first call only sets resumed, because startPlayer already began playback. Later
        // calls resume unless paused is set. For example: start then resume makes no player call;
        // pause then resume calls player.resume(); handlePause2, pause, resume leaves playback
        // paused.
        if (resumed && !paused && null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] resume() call player.");
            player.resume();
        }
        resumed = true;
    }


    /**
     * 开始播放
     */
    public void startPlayer() {
        // Start runs only before the first resume; after that, coming back from a stop goes
        // through resumePlayer.
        if (null != player && !resumed) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] start() call player.");
            player.start();
        }
    }


    /**
     * 停止播放
     */
    public void stopPlayer() {
        if (DEBUG) Logger2.d(TAG, "[RewardPlayer] stop() call player.");

    }



    /**
     * 修改音量
     * @param enable 是否打开音量
     */
    public void updateVolume2(boolean enable) {
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] updateVolume() call player.");
            player.setVolume(enable);
        }
    }


    /**
     *  Activity重建，视频应该从Bundle恢复
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // The position is read from the shared StateBundleCache, not from the Parcelable argument,
        // under the key video_video_seek.
        Bundle bundle = (Bundle) StateBundleCache.getInstance().getBundle();
        if (DEBUG) {
            Logger2.d(TAG, "[RewardPlayer] onRestoreInstanceState. null == bundle:" + (null == bundle));
            if (null != bundle) {
                Logger2.d(TAG, "[RewardPlayer] onRestoreInstanceState. will call updateView");
            }
        }
        if (bundle != null) {
            long position = bundle.getLong("video_video_seek");
            // A missing key gives getLong a value of 0, so a position of 0 or an absent entry
            // skips seeking.
            if (position > 0) {
                MTAdPlayerImpl temp=player;
                if (temp != null) {
                    temp.seekTo(position);
                }
            }
        }

    }

    /**
     * Activity重建前保存视频进度
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        if (player != null) {
            // The current position goes to RewardVideoAdManager; the returned Parcelable is
            // whatever the base class builds.
            RewardVideoAdManager.getInstance().saveVideoSeek(player.getCurrentPosition());
        }
        return super.onSaveInstanceState();
    }




    /**
     * 设置本地数据
     * @param sourcePath 本地路径
     */
    public void setDataSourcePath(@NonNull String sourcePath) {
        // The source is ignored when no player exists.
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] setDataSourcePath() call player.");
            player.setSourcePath(sourcePath);
        }
    }

    /**
     * 设置远程数据
     * @param url 视频地址
     */
    public void setDataSourceUrl(@NonNull String url) {
        if (null != player) {
            if (DEBUG) Logger2.d(TAG, "[RewardPlayer] setDataSourceUrl() call player.");
            player.setSourceUrl(url);
        }
    }

    public MTRewardPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All construction runs initView2 here, because the two-argument constructor delegates
        // with defStyleAttr 0.
        initView2(context, attrs);
    }
}
