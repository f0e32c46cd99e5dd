/*
 * Starts a WeChat payment for one pay token. startPay checks that WeChat is installed and supports
 * payment, then asks the server for payment parameters. handleWxParams passes the weixin part to
 * sendWxRequest, which builds a PayReq from it and sends it through the WeChat API. Progress and
 * errors are posted as PayResultEvents on the default EventBus, and this class posts no event
 * after sendReq returns.
 */
package app.pay;

import android.app.Activity;

import com.renvozo.pay.event.PayResultEvent;
import com.renvozo.pay.event.PaySDKEvent;
import com.renvozo.pay.network.ApiException;
import com.renvozo.pay.network.SimpleHttpResultCallback;
import com.renvozo.pay.network.bean.PaymentParamsInfo;
import com.renvozo.pay.network.bean.WxpayParamsInfo;
import com.renvozo.pay.network.request.PayParamsRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;

import utils.WeChatConfig;

public class WxPayer {

    /**
     * This is replaced each time startPay or sendWxRequest runs, and only the latest instance is
     * kept.
     */
    private IWXAPI wxApi;
    private EventBus eventBus = EventBus.getDefault();
    private Activity activity;
    private String payToken;

    public WxPayer(Activity activity, String payToken) {
        this.activity = activity;
        this.payToken = payToken;
    }

    private boolean isSdkAvailable() {
        return true;
    }

    private void sendWxRequest(WxpayParamsInfo wxpayParamsInfo) {
        PayReq request = new PayReq();
        request.appId = wxpayParamsInfo.getAppid();
        request.partnerId = wxpayParamsInfo.getPartnerid();
        request.prepayId = wxpayParamsInfo.getPrepayid();
        request.nonceStr = wxpayParamsInfo.getNoncestr();
        request.timeStamp = wxpayParamsInfo.getTimestamp();
        request.packageValue = wxpayParamsInfo.getPackageX();
        request.sign = wxpayParamsInfo.getSign();
        // A fresh API object is registered with WeChatConfig.appId. handleWxParams sets that id
        // from the server response just before this call, so the request goes out under the app id
        // the server returned.
        wxApi = WeChatConfig.createWxApi(activity);
        wxApi.registerApp(WeChatConfig.appId);
        wxApi.sendReq(request);
    }

    private void handleWxParams(WxpayParamsInfo wxpayParamsInfo) {
        if (wxpayParamsInfo == null) {
            eventBus.post(new PayResultEvent(16));
            return;
        }

        // Code 17 is posted before the app id is replaced and the request is sent.
        eventBus.post(new PayResultEvent(17));
        WeChatConfig.setAppId(wxpayParamsInfo.getAppid());
        sendWxRequest(wxpayParamsInfo);
    }

    public void startPay() {

        if (!isSdkAvailable()) {
            EventBus.getDefault().post(new PaySDKEvent(1538, -1, ""));
            return;
        }

        wxApi = WeChatConfig.createWxApi(activity);
        // 是否已安装微信 app
        if (!wxApi.isWXAppInstalled()) {
            // Each check returns early with its own event code, 768 or 769, before any network
            // request is made.
            EventBus.getDefault().post(new PayResultEvent(768));
            return;
        }
        // 当前微信 app 是否支持支付
        if (wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
            EventBus.getDefault().post(new PayResultEvent(769));
            return;
        }

        PayParamsRequest payParamsRequest = new PayParamsRequest(payToken, "weixin");

        // onNext forwards only the weixin part of the response. A null part is reported as a
        // failure in handleWxParams.
        payParamsRequest.postPayParams(activity, new SimpleHttpResultCallback<PaymentParamsInfo>() {
            @Override
            public void onStart() {
                eventBus.post(new PayResultEvent(18, "开始获取微信支付参数"));
            }

            @Override
            public void onApiError(ApiException e) {
                eventBus.post(new PayResultEvent(16, e.getMessage()));
            }

            @Override
            public void onNext(PaymentParamsInfo paymentParamsInfo) {
                handleWxParams(paymentParamsInfo.getWeixin());
            }

            @Override
            public void onError(Throwable e) {
                eventBus.post(new PayResultEvent(16, e.getMessage()));
            }
        });
    }


}
