package com.renvozo.business.ads.core.callback;

import android.view.ViewGroup;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;

/** The app's own layout of a custom ad into the container the SDK gives. */
public interface MtbCustomCallback {
    void onCustomLayout(AdDataBean adDataBean, ViewGroup containerView, SyncLoadParams params);
}
