/*
 * Builds form requests for the red-packet activity endpoints under the app's API base URL and
 * posts them. submitRecord posts a jump record and, on failure, shows the server message as a
 * toast. requestInit and requestInitWithParams post the activity init call and pass the response
 * to the caller's callback. Optional fields are sent only when they are positive or non-empty.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.text.TextUtils;

import app.network.ApiUrls;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import app.bridge.ModuleBridge;

import toast.ToastUtil;

public class RedPacketApi extends BaseApi {
    private String baseUrl;

    public RedPacketApi() {
        // The base URL is read once here; later changes to the app's API URL do not reach an
        // existing instance.
        this.baseUrl = ApiUrls.getApiUrl();
    }

    /**
     * 跳转记录
     *
     * @param from 来源位置
     * @param aid  活动aid
     * @param tid  话题tid
     */
    public void submitRecord(int from, int aid, Long tid, String type) {
        HttpRequest2 request = new HttpRequest2();
        request.url(baseUrl + "common/activity_record.json");
        request.addForm("from", from);
        request.addForm("aid", aid);

        // A zero or negative topic id leaves topic_id out of the form.
        if (tid > 0L) {
            request.addForm("topic_id", tid.longValue());
        }
        if (!TextUtils.isEmpty(type)) {
            request.addForm("reward_type", type);
        }
        POST(request, new BaseResponseCallback() {
            @Override
            public void handleResponseFailure(ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                // The toast appears only when the response exists, carries a nonzero error code
                // and has a non-empty message.
                if (responseBean != null && responseBean.getError_code() != 0 && !TextUtils.isEmpty(responseBean.getMsg())) {
                    ToastUtil.showShortToast(responseBean.getMsg());
                }
            }
        });
    }

    public void requestInit(boolean hasLoggedIn, int from, BaseResponseCallback baseResponse) {
        // Passing 0 and 0L makes both positivity checks fail, so aid and topic_id are not sent.
        this.requestInitWithParams(hasLoggedIn, from, baseResponse, 0, 0L);
    }

    public void requestInitWithParams(boolean hasLoggedIn, int from, BaseResponseCallback baseResponse, int aid, Long tid) {
        HttpRequest2 request = new HttpRequest2();
        request.url(baseUrl + "common/activity_init.json");
        request.addForm("from", from);
        // Wallet visibility is sent as the string "1" or "0".
        request.addForm("show_wallet", ModuleBridge.isNeedShowWallet() ? "1" : "0");
        if (aid > 0) {
            request.addForm("aid", aid);
        }
        if (tid > 0) {
            request.addForm("topic_id", tid.longValue());
        }
        // Callers that are logged in add from_h5=1; otherwise the field is omitted.
        if (hasLoggedIn) {
            request.addForm("from_h5", "1");
        }
        POST(request, baseResponse);
    }

}
