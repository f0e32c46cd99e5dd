package com.renvozo.business.ads.admob.data;

public class AdmobNativeAd {
}
