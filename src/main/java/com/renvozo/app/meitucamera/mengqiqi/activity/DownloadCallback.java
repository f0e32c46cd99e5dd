/*
 * Handles the result of one resource download started by DownloadRetryHandler and writes back into
 * the activity through the handler's activity reference. A success marks the data ready and
 * continues to the camera check only when isWaiting is false. A failure with no network is
 * reported and ends retrying. Any other failure schedules another 101 message after 500 ms and
 * raises retryCount, which the handler compares with 5.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.os.Message;

import app.jalrotro.ResultCallback;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;

import java.util.HashMap;

import logging.Logger2;
import toast.ToastUtil;
import utils.NetworkUtils;

/**
 * 动漫化资源下载 回调
 */
class DownloadCallback implements ResultCallback {
    private final DownloadRetryHandler retryHandler;

    DownloadCallback(DownloadRetryHandler retryHandler) {
        this.retryHandler = retryHandler;
    }

    @Override
    public void onSuccess(Object object) {
        Logger2.debug(JalroTroConstant.TAG,"downloadFileByUrl onSuccess");
        // Set even while isWaiting is true, so the next explicit check can go straight to the
        // camera.
        retryHandler.activity.isDataReady = true;
        if (!retryHandler.activity.isWaiting) {
            Logger2.debug(JalroTroConstant.TAG,"downloadFileByUrl onSuccess");
            if (retryHandler.activity.isActivityAlive() && retryHandler.activity.loadingDialog2 != null &&
                    retryHandler.activity.loadingDialog2.isAdded()) {
                retryHandler.activity.loadingDialog2.dismiss();
            }
            retryHandler.activity.runCheckOnUiThread();
        }
    }

    @Override
    public void onFailure(Exception e) {
        if (!NetworkUtils.isNetworkAvailable(retryHandler.activity)) {
            // 动漫化网络请求失败
            HashMap<String, String> map = new HashMap<>();
            map.put("失败原因", "无网络");
            EventReporter.onEvent("zaldemex_animedatamodelfail", map);
            if (!retryHandler.activity.isWaiting && retryHandler.activity.isActivityAlive()
                    && retryHandler.activity.loadingDialog2 != null
                    && retryHandler.activity.loadingDialog2.isAdded()) {
                retryHandler.activity.loadingDialog2.dismiss();
                ToastUtil.showResToast(R.string.meitu_camera__jalrotro_net_error);
            }
            return;
        }
        Logger2.debug(JalroTroConstant.TAG,"downloadFileByUrl onFailure e = " + e);
        // The message is delivered 500 ms later, after the increment below; for example, the fifth
        // failure raises the count to 5 and the handler then stops.
        retryHandler.sendMessageDelayed(Message.obtain(retryHandler.activity.handler, 101), 500);
        retryHandler.activity.retryCount++;
    }
}
