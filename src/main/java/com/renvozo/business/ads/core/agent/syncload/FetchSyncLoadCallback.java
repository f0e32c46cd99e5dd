/*
 * Handles the answer to a sync_load request sent by NetConnectedAdProcessor.requestSyncLoad, and
 * turns it into ad data or a fallback. On error, reward-ad positions report a load failure through
 * the processor; other positions hand the request to a FallbackAdProcessor. On success, a response
 * whose ad_idx is an SDK entry is passed on to requestSdk2. Otherwise act_type selects ad data
 * from the response or from locally stored AdData, reports it to the processor, and starts the
 * material download with a MaterialDownloadCallback. MaterialDownloadCallback and
 * SdkAdRequestRunnable read the processor and params fields of this callback.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.SyncLoadApiBean;
import com.renvozo.business.ads.core.dsp.adconfig.AdConfigAgent;

import ads.analytics.AdAnalytics;
import app.ad.data.AdData;
import app.ad.data.AdDataManager;
import app.analytics2.EntityUtils;
import asyncload.AsyncLoadManager;
import leak.LeakData;
import leak.LeakManager;
import com.renvozo.util.ActivityUtils;
import utils.GsonUtils;
import logging.Logger2;

class FetchSyncLoadCallback implements ResultCallback<SyncLoadApiBean> {

    /**
     * Package-visible so MaterialDownloadCallback and SdkAdRequestRunnable can continue the load
     * on the same processor.
     */
    final NetConnectedAdProcessor processor;

    /**
     * The request state shared with the processor. onSuccess writes the returned ad ids and data
     * type into it before anything downstream reads them.
     */
    final SyncLoadParams params;

    FetchSyncLoadCallback(NetConnectedAdProcessor processor, SyncLoadParams params) {
        this.processor = processor;
        this.params = params;
    }


    /**
     * Reached from the network task and from onSuccess, which passes -11 when the response is null
     * or yields no ad data. Reward-ad positions stop here with code 71005 and get no fallback.
     */
    @Override
    public void onError(int responseCode, Exception exception) {
        if (NetConnectedAdProcessor.DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "fetchSyncLoad onFailure() called with:"
                    + " responseCode = [" + responseCode + "]");
        }

        if (NetConnectedAdProcessor.DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "NetConnectedAdProcessor 余量");
        }

        if (AdConfigAgent.isRewardAdByPosition(params.getAdPositionId())) {
            processor.onAdLoadFailed2(params, processor.mSessionCallback, true, 71005);
            return;
        }

        // Only responseCode -200 logs failure code 21030 before the fallback runs. Every other
        // non-reward code goes straight to the fallback.
        if (responseCode == -200) {
            AdAnalytics.logAdFailed2(params, 21030);
        }
        // 兜底
        final FallbackAdProcessor fallbackAdProcessor = new FallbackAdProcessor(params, processor.mSessionCallback, processor.mClickCallback);
        fallbackAdProcessor.process();
    }

    @Override
    public void onSuccess(final SyncLoadApiBean response) {
        if (NetConnectedAdProcessor.DEBUG10) {
            Logger2.debug("NetConnectedAdProcessor", "fetchSyncLoad onSuccess() called , bean = [" + response + "]");
        }
        // A null response is handled as error -11, so it takes the same reward-or-fallback path as
        // a network error.
        if (response == null) {
            onError(-11, null);
            return;
        }
        AdDataBean adDataBean = null;
        // The ad_idx ids are copied into params before the SDK check. Both requestSdk2 and the
        // act_type 2 lookup below read them from params.
        if (response.ad_idx != null) {
            params.setAdIdxBean(response.ad_idx);
            params.setAdId(response.ad_idx.ad_id);
            params.setAdIdeaId(response.ad_idx.idea_id);
            if (response.ad_idx.isSdk()) { //第三方SDK广告
                // SdkAdRequestRunnable later calls requestSdk2 with this same ad_idx and params.
                // This callback does nothing further for the response.
                ActivityUtils.post(new SdkAdRequestRunnable(this, response));
                return;
            }
        }
        // With act_type 1, the response's own ad_data is used, but only when it has render_info.
        // With act_type 2, the stored AdData for the position, ad id and idea id is loaded and its
        // material url is parsed as JSON. Any other value leaves adDataBean null, which ends in
        // onError(-11).
        switch (response.act_type) {
            case 1:
                if (response.ad_data != null) {
                    if (response.ad_data.render_info != null) {
                        adDataBean = response.ad_data;
                    }
                }
                break;
            case 2:
                AdData adData = AdDataManager.getAdData(params.getAdPositionId(), params.getAdId(), params.getAdIdeaId());
                if (adData != null) {
                    adDataBean = GsonUtils.fromJson(adData.getMaterialUrl(), AdDataBean.class);
                }
                break;
            default:
                break;
        }
        if (adDataBean != null) {
            // Data type 4 marks a supply-quantity load; otherwise it is 1.
            params.setDataType(params.isSupplyQuantity() ? 4 : 1);
            processor.onAdDataLoadSuccess2(params, adDataBean);
            if (NetConnectedAdProcessor.DEBUG10) {
                Logger2.debug("NetConnectedAdProcessor", "onSuccess() called with:"
                        + " adLoadParams.isGetAdData = [" + params.isGetAdData() + "]");
            }
            // A request that only wants ad data ends once the data has been reported. No session
            // id is set and no material is downloaded.
            if (params.isGetAdData()) {
                return;
            }
            if (NetConnectedAdProcessor.DEBUG10) {
                String position_id = params.getAdPositionId();
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "sync_load_end",
                        GlobalAdConfig.getApplication().getString(R.string.sync_load_end)));
            }
            // The response's local_ip is stored as the analytics session id.
            EntityUtils.setSessionId(response.local_ip);

            if (NetConnectedAdProcessor.DEBUG10) {
                String position_id = params.getAdPositionId();
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), position_id, "download_material_start",
                        GlobalAdConfig.getApplication().getString(R.string.download_material_start)));
            }
            // The start time, dsp name and sale type are captured now so that
            // MaterialDownloadCallback can report them. The sale type is an empty string when
            // params carry no report info.
            final long materialStartTime = System.currentTimeMillis();
            final String dspName = params.getDspName();
            final String saleType = params.getReportInfoBean() == null ? "" : params.getReportInfoBean().sale_type;
            Logger2.trace("下载素材 - 准备");
            AsyncLoadManager.saveAdDataAndMaterial2(params.getAdPositionId(), false, response.ad_idx, response.act_type,
                    adDataBean, new MaterialDownloadCallback(this, dspName, materialStartTime, saleType, adDataBean));
        } else {
            onError(-11, null);
        }
    }

}
