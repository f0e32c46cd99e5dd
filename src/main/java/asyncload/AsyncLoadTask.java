/*
 * Performs the async-load POST request. It fills the parameters from cached ad state, stores the
 * parsed response through AsyncLoadManager.insertValue2, and then reports to the callback passed
 * in. A new join id is generated each time the parameters are filled.
 */
package asyncload;

import com.renvozo.business.ads.core.agent.ApiBeanTask;
import com.renvozo.business.ads.core.agent.OkHttpClientTask;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AsyncLoadApiBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.utils.MapJsonUtils;

import config.ConfigHolder;
import app.settings.SettingsManager;
import com.renvozo.debug.Logger;

import java.util.Map;
import java.util.UUID;

/***
 * 接口AsyncLoadTask请求
 */
public class AsyncLoadTask extends ApiBeanTask<AsyncLoadApiBean> {
    private static final String TAG = "AsyncLoadTask";
    /***
     * 本次广告请求的join id
     */
    private String adJoinId;

    private ResultCallback<AsyncLoadApiBean> responseListener;
    public AsyncLoadTask(ResultCallback<AsyncLoadApiBean> responseListener) {
        super("POST", "/lua/advertv4/async_load.json");
        if (OkHttpClientTask.DEBUG2) {
            Logger.debug(TAG, "AsyncLoadTask");
        }
        this.responseListener = responseListener;
    }
    @Override
    protected Class<AsyncLoadApiBean> getBeanClass() {
        return AsyncLoadApiBean.class;
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        // ad_idx is built for the open-ad positions from SettingsManager, listing cached ads in
        // detail and the other positions by id only.
        params.put("ad_idx", AsyncLoadManager.getAllAdIdx2(SettingsManager.getOpenAdsPositionIds()));
        adJoinId = UUID.randomUUID().toString();

        params.put("ad_join_id", adJoinId);
        // app_param is sent only when a provider exists, it returns a map, and that map serialises
        // to non-null JSON.
        if (ConfigHolder.getInstance().getAppParamsProvider() != null){
            Map<String, String> extMap = ConfigHolder.getInstance().getAppParamsProvider().getAppParams();
            if (extMap != null) {
                String extJson = MapJsonUtils.toJson(extMap);
                if (extJson != null) {
                    params.put("app_param", extJson);
                }
            }
        }
    }

    @Override
    protected void onApiFailed(int responseCode, Exception exception) {
        if (OkHttpClientTask.DEBUG2) {
            Logger.debug(TAG, "onFailure() called with: errorCode = [" + responseCode + "], e = [" + exception + "]");
        }
        AdDataBean adDataBean = new AdDataBean();
        ReportInfoBean reportInfoBean = new ReportInfoBean();
        reportInfoBean.ad_join_id = adJoinId;
        adDataBean.report_info = reportInfoBean;
        // Transport failures go straight to the callback's onError with the response code and
        // exception.
        responseListener.onError(responseCode, exception);
    }

    @Override
    protected void onApiSuccess(AsyncLoadApiBean asyncLoadBean) {
        if (OkHttpClientTask.DEBUG2) {
            Logger.debug(TAG, "AsyncLoadTask doResponse() called with: response = [" + asyncLoadBean + "]");
        }
        // A null body returns before storing or reporting, so neither callback method runs.
        if (asyncLoadBean == null) {
            return;
        }
        //将本次拉取的setting更新时间入库
        try {
            // A missing or non-numeric setting_uptime throws inside the try and is ignored, so
            // storing still proceeds.
            SettingsManager.fetchSettingUptime(Long.parseLong(asyncLoadBean.setting_uptime));
        } catch (Exception e) {
            if (OkHttpClientTask.DEBUG2) {
                Logger.debug(TAG, "doResponse() called with:Exception e = [" + e + "]");
            }
        }
        //执行数据保存及下载逻辑
        AsyncLoadManager.insertValue2(asyncLoadBean);
        // Data is stored before the callback runs, even when the response carries an error code;
        // in that case onError gets error_code with a null exception.
        if (responseListener != null) {
            if (!asyncLoadBean.isContainErrorCode()) {
                if (OkHttpClientTask.DEBUG2) {
                    Logger.debug(TAG, "requestSyncInternal mResponseListener.doResponse  syncLoadBean: " + asyncLoadBean);
                }
                responseListener.onSuccess(asyncLoadBean);
            } else {
                responseListener.onError(asyncLoadBean.error_code, null);
            }
        }
    }

}
