/*
 * Drives the reward-video screen: initData reads the ad-slot parameters and ad material from a
 * Bundle, listens for the audio-becoming-noisy broadcast, asks the view to show the ad and logs an
 * impression. While the ad plays, showConfirmDialog raises a two-button exit prompt. Its left
 * button fires the manager's skip callback and finishes the view. Its right button calls the
 * view's dismissView. showRewardDialog closes that prompt and opens the reward dialog. detach
 * unregisters the receiver and dismisses both dialogs before the base detach.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.view.RewardDialog;

import ads.analytics.AdAnalytics;

import app.ads.reward.RewardVideoAdManager;

import contract.RewardVideoContract;
import contract.RewardVideoView;

import reward.dialog.CommonDialog;

import mvp.BasePresenter;

import logging.Logger2;

/**
 * 激励视频presenter
 *
 */
public class MeituRewardVideoPresenter extends BasePresenter<RewardVideoView> implements RewardVideoContract {
    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "MeituRewardVideoPresent";
    /**
     * 物料信息
     */
    private AdDataBean adDataBean;
    /**
     * 广告请求参数
     */
    private SyncLoadParams syncLoadParams;
    /**
     * 耳机监听
     */
    private EarphoneReceiver earphoneReceiver;

    private RewardDialog rewardDialog;

    /**
     * 退出确认弹窗
     */
    private CommonDialog dialog;

    @Override
    public void initData(Bundle bundle) {
        // A null bundle leaves both fields null and skips the receiver, the show call and the
        // impression log.
        if (bundle == null) {
            return;
        }
        // 获取广告位参数
        syncLoadParams = (SyncLoadParams) bundle.getSerializable("SYNC_LOAD_PARAMS");
        if (DEBUG) {
            Logger2.i(TAG, "initData:mSyncLoadParams[" + syncLoadParams + "]");
        }

        // 获取物料信息
        adDataBean = (AdDataBean) bundle.getSerializable("AD_DATA_BEAN");
        if (DEBUG) {
            Logger2.i(TAG, "initData:mAdDataBean[" + adDataBean + "]");
        }

        // 注册耳机监听接收器
        registerEarphoneReceiver();

        // 1、显示激励视频广告
        // 2、上报素材曝光
        mView.showAd(syncLoadParams, adDataBean);
        // The impression is logged once per initData call, right after the view is given the same
        // params and material.
        AdAnalytics.logImpression2(syncLoadParams, adDataBean);
    }

    /**
     * 注册耳机监听接收器
     */
    private void registerEarphoneReceiver() {
        earphoneReceiver = new EarphoneReceiver();
        // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to move from headphones to
        // the speaker, for example on unplugging.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (checkContextEnable()) {
            getContext().registerReceiver(earphoneReceiver, filter);
        }
    }

    /**
     * 耳机监听接收器
     */
    public class EarphoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (DEBUG) {
                    Logger2.d(TAG, "拔出耳机");
                }
                // As an inner class the receiver reads the presenter's current mView at the moment
                // the broadcast arrives.
                mView.onEarphoneUnplugged();
            }
        }
    }

    @Override
    public void showConfirmDialog() {
        // Returning while a prompt is on screen stops repeated calls from stacking dialogs and
        // logging the display twice.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (!checkContextEnable()) {
            return;
        }

        // 统计确认弹窗展示
        AdAnalytics.logClick2(syncLoadParams, "43002", "10", "reward_video_play", "1");


        // The prompt is built non-cancelable, and the listener maps the left (cancel) button to
        // onCancelClick and the right (sure) button to onConfirmClick.
        dialog = new CommonDialog.Builder()
            .setContent(getContext().getString(R.string.mtb_message))
            .setCancelable2(false)
            .setLeftText(getContext().getString(R.string.mtb_cancel))
            .setRightText(getContext().getString(R.string.mtb_sure))
            .setListener(isLeft -> {
                if (isLeft) onCancelClick(null); else onConfirmClick(null);
            })
            .build(getContext());
        dialog.show();
    }

    private void onCancelClick(View view) {
        // The manager's callback may be unset, so it is null-checked before reporting the skip.
        if (RewardVideoAdManager.getInstance().getCallback() != null) {
            RewardVideoAdManager.getInstance().getCallback().onSkippedVideo();
        }

        // 统计关闭退出
        AdAnalytics.logClick2(syncLoadParams, "15001", "9", "reward_pop_up", "1");
        // Finishing comes last, so the skip callback and the log both run before the view goes
        // away.
        mView.finishView();
    }

    private void onConfirmClick(View view) {
        mView.dismissView();

        // 统计继续播放
        AdAnalytics.logClick2(syncLoadParams, "15002", "9", "reward_pop_up", "1");
    }

    @Override
    public void showRewardDialog() {
        // Any open exit prompt is closed first so it does not sit over the reward dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (checkContextEnable()) {
            // The sound state comes from the view, and it falls back to muted when no view is
            // attached.
            rewardDialog = new RewardDialog(getContext(), syncLoadParams, adDataBean, mView != null ? mView.isSoundEnabled() : false);
            rewardDialog.show();
        }
    }

    @Override
    public void detach() {
        // 取消注册的耳机监听接收器
        if (earphoneReceiver != null && getContext() != null) {
            // The receiver is unregistered and both dialogs are dismissed while the context is
            // still reachable, before the base class releases the view.
            getContext().unregisterReceiver(earphoneReceiver);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
        super.detach();
    }
}
