package com.renvozo.business.ads.core.callback;

/** Told when the ad view lays its ad out again. */
public interface MtbRelayoutCallback {
    void onRelayout();
}
