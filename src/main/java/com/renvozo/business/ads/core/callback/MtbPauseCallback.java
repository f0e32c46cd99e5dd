package com.renvozo.business.ads.core.callback;

public interface MtbPauseCallback {
    void onPause();
}
