package com.renvozo.business.ads.core.callback;

public interface MtbRelayoutCallback {
    void onRelayout();
}
