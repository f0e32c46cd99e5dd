package com.renvozo.business.ads.rewardvideoad.rewardvideo.mtdownload.bean;

public class ParamBean {
}
