/*
 * Receives each stage of a sync-load session for an ad position: the start of a network load, ad
 * data and ad load success, and failure with whether a cached ad exists. It also receives custom
 * ads and the CPM load, render-failure and cache-hit events.
 */
package com.renvozo.business.ads.core.agent;

import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.MtbClickCallback;
import com.renvozo.business.ads.core.cpm.CpmAgent;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;

import java.io.Serializable;

/**
 * Extends Serializable, so implementations can be carried wherever serialized objects are needed;
 * each method receives the SyncLoadParams of the session.
 */
public interface SyncLoadSessionCallback extends Serializable {

    void onStartToLoadNetAd(SyncLoadParams syncLoadParams);

    void onAdDataLoadSuccess(SyncLoadParams syncLoadParams, AdDataBean mAdDataBean);

    void onAdLoadSuccess(SyncLoadParams syncLoadParams, AdDataBean mAdDataBean);

    void onLoadFailed(SyncLoadParams syncLoadParams, boolean hasCachedAd, int errorType);

    void onCustomAd(SyncLoadParams syncLoadParams);

    void onLoadCpmSuccess(SyncLoadParams syncLoadParams, @Nullable CpmAgent mCpmAgent, String adtypeOfNextAd);

    void onCpmRenderFailed(SyncLoadParams syncLoadParams);

    void onCpmCacheHitSuccess(SyncLoadParams syncLoadParams, int advertisingType, String dspName, String adPositionLocationCode, MtbClickCallback clickCallback, ICpmListener mICpmListener);
}
