/*
 * Runnable that FetchSyncLoadCallback posts when the sync_load response's ad_idx is an SDK entry.
 * Running it calls requestSdk2 with that ad_idx and the callback's params.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.SyncLoadApiBean;

class SdkAdRequestRunnable implements Runnable {

    final FetchSyncLoadCallback callback;

    final SyncLoadApiBean bean;

    SdkAdRequestRunnable(FetchSyncLoadCallback callback, SyncLoadApiBean bean) {
        this.callback = callback;
        this.bean = bean;
    }

    @Override
    public void run() {
        callback.processor.requestSdk2(bean.ad_idx, callback.params);
    }
}
