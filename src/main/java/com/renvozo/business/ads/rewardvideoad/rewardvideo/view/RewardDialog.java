package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

public class RewardDialog {
}
