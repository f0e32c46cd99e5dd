/*
 * Runs the upload bean's zip download on the thread that created it. Message 101 starts an attempt
 * while retryCount is below 5, and message 102 asks the activity to check readiness again. Each
 * attempt gets a new DownloadCallback, whose failures come back here as further 101 messages.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.os.Handler;
import android.os.Message;

import toast.ToastUtil;

import app.jalrotro.JalroTroNetwork;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;

import java.util.HashMap;

/**
 * 动漫化资源下载 重试处理器
 */
class DownloadRetryHandler extends Handler {
    final ActivityJalroTroPictureProcess activity;

    DownloadRetryHandler(ActivityJalroTroPictureProcess activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // 最多重试 5 次
                if (activity.retryCount < 5) {
                    // With no upload bean nothing is downloaded, and no retry or failure message
                    // follows.
                    if (JalroTroConstant.uploadBean == null) {
                        break;
                    }
                    JalroTroNetwork.getInstance().downloadFile(JalroTroConstant.uploadBean.getParameter().getZip_file(), 0, new
                            DownloadCallback(this));
                } else {
                    // Reached after five failed attempts (counts 0 to 4): the dialog is closed if
                    // showing, the failure is reported, the error toast is shown, and no further
                    // message is posted.
                    if (activity.isActivityAlive() && activity.loadingDialog2 != null && activity.loadingDialog2
                            .isAdded()) {
                        activity.loadingDialog2.dismiss();
                    }
                    // 动漫化网络请求失败
                    HashMap<String, String> map = new HashMap<>();
                    map.put("失败原因", "超过重试次数");
                    EventReporter.onEvent("zaldemex_animedatamodelfail", map);
                    ToastUtil.showResToast(R.string.meitu_camera__jalrotro_net_error);
                }
                break;
            case 102:
                // Sent by showStatePrompt when its 2000 ms prompt ends.
                activity.runCheckOnUiThread();
                break;
            default:
                break;
        }
    }
}
