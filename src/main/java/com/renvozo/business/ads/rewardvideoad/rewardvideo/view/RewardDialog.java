package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;

import app.ads.reward.RewardVideoAdManager;
import listener.AdShowCallback;

/**
 * Shown when the rewarded video has played to its end: tells the user the reward is theirs; closing
 * it tells the ad's caller the ad completed and closed, and leaves the video page.
 */
public class RewardDialog {
    private final AlertDialog dialog;

    public RewardDialog(final Context context, SyncLoadParams syncLoadParams, AdDataBean adDataBean, boolean soundEnabled) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.mtb_reward_received)
                .setCancelable(false)
                .setPositiveButton(R.string.mtb_sure, (d, which) -> {
                    AdShowCallback callback = RewardVideoAdManager.getInstance().getCallback();
                    if (callback != null) {
                        callback.onAdComplete();
                        callback.onAdClosed();
                    }
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
