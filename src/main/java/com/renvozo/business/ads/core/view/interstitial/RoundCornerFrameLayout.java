package com.renvozo.business.ads.core.view.interstitial;

public class RoundCornerFrameLayout {
}
