/*
 * Shows the splash ad and then an optional ending WebP animation. The constructor inflates the
 * layout and wires the video layout's countdown and skip callbacks to the presenter. It then calls
 * initData, which drives display. The presenter answers with showWebpImage or onStop.
 * showWebpImage loads the cached file with Glide, hides the video layout and plays the animation
 * once before stopping. onStop tears down the player, restores the window flags, notifies the
 * close callback, releases the controller and finishes the hosting splash activity.
 */
package com.renvozo.business.ads.core.feature.openscreen.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.basemvp.view.AbsMvpFrameLayout;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.feature.openscreen.presenter.ActivityLifeCirclePresenter;
import com.renvozo.business.ads.core.feature.openscreen.presenter.OpenScreenAdvertisePresenter;
import com.renvozo.business.ads.core.view.VideoBaseLayout;

import util.GlideLoader;
import logging.Logger2;

import lanvalin.DefaultLanvaLin;

import controller.ActivityPresenterController;

import java.io.File;

import contract.OpenScreenPresenter;
import contract.OpenScreenView;

/**
 * 开屏广告视图，广告展示结束后播放webp动效
 */
public class OpenScreenWithWebpAnimView extends AbsMvpFrameLayout<OpenScreenAdvertisePresenter, OpenScreenPresenter>
        implements OpenScreenView {

    private static final boolean DEBUG = Logger2.isDebug;

    /**
     * Holds the ending animation and becomes visible only through showWebpImage.
     */
    private ImageView           webpImageView;
    /**
     * Set to null in onStop, so every later use checks for null first.
     */
    private VideoBaseLayout     videoBaseLayout;
    /**
     * Fired at most once: onStop clears it after calling it.
     */
    private OnCloseCallback     closeCallback;
    private ActivityLifeCirclePresenter lifeCirclePresenter;

    public OpenScreenWithWebpAnimView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.mtb_activity_open_screen, this);
        initViews();
        initListeners();
        // Must run last, because initData leads to display(), which needs videoBaseLayout from
        // initViews and the listeners from initListeners already in place.
        mPresenter.initData();
    }

    private void initListeners() {
        videoBaseLayout.setClickCallback(StartupAdClient.getInstance().getClickCallback());
        videoBaseLayout.setDefaultCallback(StartupAdClient.getInstance().getDefaultCallback());
        videoBaseLayout.setCountDownCallback(millisUntilFinished -> playEndingWebpAnim(millisUntilFinished));
        videoBaseLayout.setSkipFinishCallback(() -> playEndingWebpAnimNow());
        webpImageView.setOnClickListener(view -> onClickWebpAnim(view));
    }

    private void initViews() {
        // The context must be an Activity, or this cast throws. The fullscreen flag added here is
        // cleared again in onStop.
        Activity activity = (Activity) getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        videoBaseLayout = (VideoBaseLayout) findViewById(R.id.video_base_layout);
        videoBaseLayout.setBackgroundColor(Color.WHITE);
        videoBaseLayout.setDspAgent(new DefaultLanvaLin());

        webpImageView = (ImageView) findViewById(R.id.image_webp_ending_anim);

        lifeCirclePresenter = new ActivityLifeCirclePresenter(this);
    }

    private void playEndingWebpAnim(long millisUntilFinished) {
        // The remaining time is narrowed to int. For example, 2500L becomes a 2500 ms delay before
        // the ending step.
        mPresenter.playEndingWebpAnimAfterDuration((int) millisUntilFinished);
    }

    private void playEndingWebpAnimNow() {
        // A skip runs the ending step with no delay.
        mPresenter.playEndingWebpAnimAfterDuration(0);
    }

    private void onClickWebpAnim(View view) {
        mPresenter.clickWebpAnim();
    }

    public static OpenScreenWithWebpAnimView create(Context context) {
        return new OpenScreenWithWebpAnimView(context);
    }

    @Override
    public void display(SyncLoadParams syncLoadParams, final AdDataBean adDataBean, DisplayCallback displayCallback) {
        videoBaseLayout.display(syncLoadParams, adDataBean, displayCallback);
    }

    public void setCloseCallback(OnCloseCallback closeCallback) {
        this.closeCallback = closeCallback;
    }

    /**
     * 关闭开始页动画
     */
    @Override
    public void onStop() {
        if (DEBUG) {
            Logger2.info("OpenScreenWithWebpAnimView", "onStop: ");
        }
        // Blocks further startup showing before any teardown.
        ActivityPresenterController.getInstance().setCanShowStartup(false);
        setVisibility(GONE);
        if (videoBaseLayout != null) {
            // Tears down the player, then nulls the field, so onWindowFocusChanged and
            // onResourceReady skip the video layout afterward.
            if (!videoBaseLayout.isRefreshing()) {
                videoBaseLayout.pausePlayer();
            }

            videoBaseLayout.resumePlayer();
            videoBaseLayout.releasePlayerView();
            videoBaseLayout.releasePlayer();
            videoBaseLayout.destroy();
            videoBaseLayout = null;
        }
        // Cancels the presenter's pending timers so no scheduled step runs after teardown.
        mPresenter.onStop();
        lifeCirclePresenter.detach();
        if (getContext() != null) {
            Activity activity = (Activity) getContext();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Clearing the callback after firing keeps a second onStop from notifying again.
        if (closeCallback != null) {
            closeCallback.onClose();
            closeCallback = null;
        }
        ActivityPresenterController.getInstance().release();
        // Only the splash activity is finished; in any other host the view is just set to GONE.
        if (getContext() instanceof OpenScreenAdvertiseActivity) {
            finishActivity();
            ((OpenScreenAdvertiseActivity) getContext()).overridePendingTransition(R.anim.mtb_fade_in_quick, R.anim.mtb_fade_out_quick);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Playback starts whenever the window gains focus, but only while the video layout has not
        // been torn down.
        if (hasFocus && videoBaseLayout != null) {
            if (DEBUG) {
                Logger2.info("OpenScreenWithWebpAnimView", "onWindowFocusChanged: ");
            }
            videoBaseLayout.startPlayer();
        }
    }

    @Override
    public void showWebpImage(File webpFile) {
        webpImageView.setVisibility(VISIBLE);
        GlideLoader.loadWebp(webpImageView, webpFile, new GlideLoader.LoadListener() {

            @Override
            public void onLoadFailed(Exception e) {
                if (DEBUG) {
                    Logger2.info("OpenScreenWithWebpAnimView", "onLoadFailed: glide加载失败");
                }
                // Stops only if isViewActive reports true, but still logs the exception either
                // way.
                if (isViewActive()) {
                    onStop();
                }
                Logger2.exception(e);
            }

            @Override
            public void onResourceReady(Drawable drawable) {
                if (DEBUG) {
                    Logger2.info("OpenScreenWithWebpAnimView", "onResourceReady: glide加载成功");
                }
                // Only a WebpDrawable hides the video and gets an end callback. Any other drawable
                // leaves the video visible and relies on the presenter's 3000 ms stop.
                if (drawable instanceof WebpDrawable) {
                    WebpDrawable webpDrawable = (WebpDrawable) drawable;
                    if (videoBaseLayout != null) {
                        videoBaseLayout.setVisibility(GONE);
                    }

                    // A loop count of 1 lets the animation finish, so onAnimationEnd fires.
                    webpDrawable.setLoopCount(1);
                    webpDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        @Override
                        public void onAnimationStart(Drawable drawable) {
                            super.onAnimationStart(drawable);
                            Logger2.info("OpenScreenWithWebpAnimView", "onAnimationStart: ");
                        }

                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            super.onAnimationEnd(drawable);
                            if (DEBUG) {
                                Logger2.info("OpenScreenWithWebpAnimView", "onAnimationEnd: ");
                            }
                            if (isViewActive()) {
                                onStop();
                            }
                        }
                    });
                }
            }
        });
    }

    public interface OnCloseCallback {
        void onClose();
    }
}
