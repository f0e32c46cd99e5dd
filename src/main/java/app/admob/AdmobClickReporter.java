/*
 * Builds an Admob click analytics record on a background executor and hands it to
 * ReportCollector.click2. The runnable copies the unit id and the sync params UUID into an
 * AnalyticsAdEntity, transfers that into a ClickEntity, then sets fixed network, sale and ad type
 * values, the load type, the charge type and a user id event parameter. Nothing is reported when
 * pageId is empty.
 */
package app.admob;

import ads.analytics.ReportCollector;
import android.text.TextUtils;

import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;
import com.renvozo.business.ads.analytics.common.entities.bigdata.ClickEntity;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;
import entity.AnalyticsAdEntity;

import logging.Logger2;

import java.util.HashMap;
import java.util.Map;

/**
 * admob广告点击上传
 */
public final class AdmobClickReporter {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Returns at once; the work runs on AsyncExecutor under the given tag, so callers never see a
     * result or an exception from building the report.
     */
    public static void reportAdClick(final String pageId, final String page_type, final String unitId, final String ad_load_type,
            final DspRequest adDsp, final SyncLoadParams params) {
        if(DEBUG) Logger2.i("MtbAdmobAnalyticsUpload", "uploadAdClick unitId=" + unitId);
        AsyncExecutor.execute("MtbAdmobAnalyticsUpload", new Runnable() {
            @Override
            public void run() {
                AnalyticsAdEntity entity = new AnalyticsAdEntity();
                entity.ad_position_id = unitId;
                // Falls back to an empty join id when params is null.
                entity.ad_join_id = params !=null ?  params.getUUId() : "";

                // The empty-page check runs on the worker thread, after the entity is built; a
                // null or empty pageId drops the report.
                if (TextUtils.isEmpty(pageId)) {
                    return;
                }
                ClickEntity clickEntity = new ClickEntity();
                // Base fields are copied first so the click-specific assignments below are applied
                // after the copy.
                BigDataEntity.transFields(clickEntity, entity);
                clickEntity.page_type = page_type;
                clickEntity.page_id = pageId;
                clickEntity.ad_network_id = "admob";
                clickEntity.sale_type = "share";
                clickEntity.ad_type = "8";
                clickEntity.ad_load_type = ad_load_type;
                // Charge type is empty when params or its report info bean is null.
                clickEntity.charge_type = params !=null && params.getReportInfoBean() !=null ? params.getReportInfoBean().charge_type : "";
                clickEntity.isNeedRecordCount = true;
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("abcode", GlobalAdConfig.getUserId());
                clickEntity.event_params = eventParams;
                ReportCollector.click2(clickEntity);
            }
        });
    }

}
