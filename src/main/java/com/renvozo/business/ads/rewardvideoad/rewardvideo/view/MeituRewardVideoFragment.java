/*
 * Builds its layout in code: a full-size player view, with the countdown close view at the top
 * end. It registers itself as the close listener and the player callback. Once the view exists it
 * attaches the presenter and hands it the arguments, and showAd from the view contract starts
 * playback. Player progress updates the countdown and the sound flag. Completion sets a flag and
 * asks the presenter for the reward dialog, after which close just finishes the activity.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.presenter.MeituRewardVideoPresenter;

import contract.RewardVideoView;

/**
 * The rewarded video page: plays the ad's video with a countdown and a close button. Closing before
 * the end asks to confirm; the end shows the reward.
 */
public class MeituRewardVideoFragment extends Fragment implements RewardVideoView,
        CountDownCloseView.OnCloseRewardListener, MTRewardPlayerView.PlayerCallback {

    /**
     * Made with the fragment, so it outlives each view; attach and detach bracket the life of the
     * view.
     */
    private final MeituRewardVideoPresenter presenter = new MeituRewardVideoPresenter();
    private MTRewardPlayerView playerView;
    private CountDownCloseView closeView;
    /**
     * Starts true. onProgress rewrites it each second from the player's mute flag, and an
     * unplugged earphone turns it off.
     */
    private boolean soundEnabled = true;
    /**
     * Set only by onCompleted and never cleared; once true, close finishes the page instead of
     * asking to confirm.
     */
    private boolean completed;

    public static MeituRewardVideoFragment newInstance(Bundle bundle) {
        MeituRewardVideoFragment fragment = new MeituRewardVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        playerView = new MTRewardPlayerView(inflater.getContext(), null);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        closeView = new CountDownCloseView(inflater.getContext(), null);
        root.addView(closeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        closeView.setOnCloseRewardListener(this);
        playerView.registerPlayerCallback(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attach comes first, so the presenter already holds this view when it gets the data.
        presenter.attach(this);
        presenter.initData(getArguments());
    }

    @Override
    public void onDestroyView() {
        // The presenter lets go of this view before the player is destroyed.
        presenter.detach();
        playerView.destroyPlayer();
        super.onDestroyView();
    }

    /** Plays the ad's video from the material cache, or from its address when it is not cached. */
    @Override
    public void showAd(SyncLoadParams syncLoadParams, AdDataBean adDataBean) {
        String url = AdDataBean.getVideoUrl(adDataBean);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // With no load params, a null lru type is passed on.
        String path = ImageLoader.getVideoPath(url, syncLoadParams == null ? null : syncLoadParams.getLruType());
        if (!TextUtils.isEmpty(path)) {
            playerView.setDataSourcePath(path);
        } else {
            playerView.setDataSourceUrl(url);
        }
        playerView.startPlayer();
    }

    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void onEarphoneUnplugged() {
        soundEnabled = false;
        // Mutes the player as well as the flag, so playback goes on silently.
        playerView.updateVolume2(false);
    }

    @Override
    public void finishView() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** The confirmation was answered "go on": play on. */
    @Override
    public void dismissView() {
        playerView.resumePlayer();
    }

    @Override
    public boolean isContextValid() {
        FragmentActivity activity = getActivity();
        // False once the fragment is removed, has no activity, or its activity is finishing.
        return isAdded() && activity != null && !activity.isFinishing();
    }

    @Override
    public void onClose() {
        if (completed) {
            finishView();
            return;
        }
        // Paused before the confirmation so the video and countdown stop while the user decides;
        // dismissView resumes it.
        playerView.pausePlayer();
        presenter.showConfirmDialog();
    }

    @Override
    public void onProgress(long duration, boolean isMute) {
        soundEnabled = !isMute;
        // The time left in ms is narrowed to int for the countdown view.
        closeView.setCountDown((int) duration);
    }

    @Override
    public void onCompleted() {
        completed = true;
        presenter.showRewardDialog();
    }

    @Override
    public void onStateChanged(int isPlaying) {
    }
}
