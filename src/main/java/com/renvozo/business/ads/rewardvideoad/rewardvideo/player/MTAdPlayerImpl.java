package com.renvozo.business.ads.rewardvideoad.rewardvideo.player;

public class MTAdPlayerImpl {
}
