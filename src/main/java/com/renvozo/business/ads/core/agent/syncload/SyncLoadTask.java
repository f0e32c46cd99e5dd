/*
 * POSTs a sync-load request and hands the parsed SyncLoadApiBean to a ResultCallback. fillParams
 * builds the form fields from SyncLoadParams. getBeanClass names the response type, and
 * onApiSuccess or onApiFailed receive the outcome. On success the settings uptime is refreshed,
 * the response's position id is copied onto its ad index, and report info is written back into the
 * shared params.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.analytics.common.MtbAnalyticConstants;
import com.renvozo.business.ads.core.agent.ApiBeanTask;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.bean.SyncLoadApiBean;
import com.renvozo.business.ads.core.utils.MapJsonUtils;

import config.ConfigHolder;
import app.settings.SettingsManager;
import com.renvozo.debug.Logger;

import java.util.Map;

/**
 * 广告同步加载API
 */

public class SyncLoadTask extends ApiBeanTask<SyncLoadApiBean> {
    private static final boolean DEBUG = Logger.DEBUG;
    private ResultCallback<SyncLoadApiBean> callback;
    private SyncLoadParams params;
    /**
     * Set in fillParams from params and sent as ad_join_id; it is null until the request
     * parameters are built.
     */
    private String uuid;

    public SyncLoadTask(SyncLoadParams params, final ResultCallback<SyncLoadApiBean> callback) {
        super("POST", "/lua/advertv4/sync_load.json");
        if (DEBUG) Logger.log("SyncLoadTask","SyncLoadTask");
        this.callback = callback;
        this.params = params;
    }

    @Override
    protected void fillParams(Map<String, String> bundle) {
        AdIdxBean adIdx = params.getAdIdxBean();
        if (adIdx != null) {
            bundle.put("ad_idx", adIdx.params);
            // The returned value is ignored; the call's effect is that an empty lru_bucket_id on
            // this shared bean becomes "default".
            adIdx.getLruType();
        }
        uuid = params.getUUId();
        if (DEBUG) {
            Logger.debug("UUID", "sync_load: " + uuid);
        }
        bundle.put("ad_join_id", uuid);
        bundle.put("position", params.getAdPositionId());
        // Requests from this task always report is_local_cached as "0".
        bundle.put("is_local_cached", "0");
        bundle.put("user_action_id", params.getUserActionId());
        // app_param is sent only when a config exists, its params map is non-null and the JSON
        // conversion gives a non-null string; otherwise the field is left out.
        if (ConfigHolder.getInstance().getConfig() != null) {
            Map<String, String> appParams = ConfigHolder.getInstance().getConfig().getParams();
            if (appParams != null && MapJsonUtils.toJson(appParams) != null) {
                bundle.put("app_param", MapJsonUtils.toJson(appParams));
            }
        }
    }

    @Override
    protected Class<SyncLoadApiBean> getBeanClass() {
        return SyncLoadApiBean.class;
    }

    @Override
    protected void onApiFailed(final int errorCode, final Exception e) {
        if (DEBUG) {
            Logger.log("SyncLoadTask","requestSyncInternal [onException] e = " + e);
        }
        if (callback != null) {
            // Any exception is mapped to an analytics error code through toErrorCode before it
            // reaches the callback.
            callback.onError(MtbAnalyticConstants.ErrorCodes.toErrorCode(e), e);
        }
    }

    @Override
    protected void onApiSuccess(final SyncLoadApiBean syncLoadBean) {
        Logger.info("SyncLoadTask", "sync load序列化完成");

        if (DEBUG) {
            Logger.log("SyncLoadTask","requestSyncInternal [doResponse]");
        }

        // A null or non-numeric setting_uptime makes Long.parseLong throw. It is caught here, so
        // the callback handling below still runs.
        try {
            long settingUpTime = Long.parseLong(syncLoadBean.setting_uptime);
            SettingsManager.fetchSettingUptime(settingUpTime);
            Logger.info("SyncLoadTask", "更新settingbean");

        } catch (Exception e) {
            if (DEBUG) {
                Logger.log("SyncLoadTask","doResponse() fetchSetting e: [" + e.toString() + "]");
            }
            e.printStackTrace();
        }

        // Without a callback, nothing else from the response is applied, report_info included.
        if (callback != null) {
            if (!syncLoadBean.isContainErrorCode()) {
                if (DEBUG) {
                    Logger.log("SyncLoadTask","requestSyncInternal mResponseListener.doResponse syncLoadBean:" + syncLoadBean);
                }
                final AdIdxBean adIdxBean = syncLoadBean.ad_idx;
                if (adIdxBean != null) {
                    // The response's position id is put on its ad index before onSuccess, so
                    // callbacks see it.
                    adIdxBean.position_id = syncLoadBean.ad_position_id;
                }
                callback.onSuccess(syncLoadBean);
                AdDataBean adDataBean = syncLoadBean.ad_data;
                if (adDataBean != null) {
                    // report_info reaches params only after onSuccess returns, so code run inside
                    // onSuccess does not yet see this response's report info.
                    ReportInfoBean reportInfoBean = adDataBean.report_info;
                    if (reportInfoBean != null) {
                        params.setReportInfoBean(reportInfoBean);
                    }
                }
            } else {
                // Server-reported errors go to onError with a null exception instead of to
                // onSuccess.
                callback.onError(syncLoadBean.error_code, null);
            }
        }
    }
}
