package com.renvozo.business.ads.core.cpm.callback;

import android.app.Activity;
import listener.AdShowCallback;

public interface IExecutable {
    void execute();

    void cancel();

    void clear();

    void onTimeout();

    boolean isCacheAvailable();

    /** True when the network loads and keeps its own ad cache. */
    boolean isCacheOwnLoaded();

    void showRewardAd(Activity activity, AdShowCallback showCallback);
}
