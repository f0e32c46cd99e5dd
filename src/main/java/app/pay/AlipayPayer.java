/*
 * Runs an Alipay payment for one pay token. startPay checks that the Alipay SDK class can be
 * loaded, asks the server for payment parameters, and hands the Alipay part to handleParams, which
 * starts payOrder on a new thread with the order string. payOrder calls the SDK, reads the
 * returned map through AlipayResult and maps its status to a PayResultEvent. Outcomes and errors
 * are reported only as events posted on the default EventBus, and payOrder also posts a dismiss
 * event for the pay dialog after the SDK call.
 */
package app.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.renvozo.pay.event.PayResultEvent;
import com.renvozo.pay.event.PaySDKEvent;
import com.renvozo.pay.network.ApiException;
import com.renvozo.pay.network.SimpleHttpResultCallback;
import com.renvozo.pay.network.bean.AlipayParamsInfo;
import com.renvozo.pay.network.bean.PaymentParamsInfo;
import com.renvozo.pay.network.request.PayParamsRequest;

import pay.dialog.PayDialogFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class AlipayPayer {

    /**
     * Events from this payer go through the process-wide default bus, so any subscriber registered
     * there receives them.
     */
    private EventBus eventBus = EventBus.getDefault();
    private Activity activity;
    private String payToken;

    public AlipayPayer(Activity activity, String payToken) {
        this.activity = activity;
        this.payToken = payToken;
    }

    /**
     * 判断是否有支付宝 SDK
     */
    private boolean isAlipaySdkAvailable() {
        // Class.forName throws when the class cannot be loaded; that lands in the catch, and the
        // method returns false.
        try {
            Class.forName("com.alipay.sdk.app.PayTask");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startPay() {

        // Without the SDK, no request is sent: a PaySDKEvent is posted and the method returns.
        if (!isAlipaySdkAvailable()) {
            EventBus.getDefault().post(new PaySDKEvent(1537, -1, ""));
            return;
        }

        PayParamsRequest payParamsRequest = new PayParamsRequest(payToken, "alipay");

        // The callbacks post progress and failure events. Only onNext continues the flow, by
        // passing the alipay part of the server response to handleParams.
        payParamsRequest.postPayParams(activity, new SimpleHttpResultCallback<PaymentParamsInfo>() {
            @Override
            public void onStart() {
                eventBus.post(new PayResultEvent(18, "开始获取支付宝参数"));
            }

            @Override
            public void onApiError(ApiException e) {
                eventBus.post(new PayResultEvent(16, e.getMessage()));
            }

            @Override
            public void onNext(PaymentParamsInfo paymentParamsInfo) {
                handleParams(paymentParamsInfo.getAlipay());
            }

            @Override
            public void onError(Throwable e) {
                eventBus.post(new PayResultEvent(16, e.getMessage()));
            }
        });

    }

    private void handleParams(AlipayParamsInfo alipayParamsInfo) {
        // A response without Alipay parameters ends the flow with a failure event that carries a
        // message.
        if (alipayParamsInfo == null) {
            eventBus.post(new PayResultEvent(16, "订单参数为空"));
            return;
        }

        try {
            final String content = alipayParamsInfo.getAlipay_content();
            eventBus.post(new PayResultEvent(17));
            // payV2 blocks until the user leaves the Alipay flow, so it runs off the calling
            // thread. The event with code 17 is posted before the thread starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 开始发起支付宝支付
                    payOrder(content);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            eventBus.post(new PayResultEvent(16));
        }

    }

    private void payOrder(String content) {
        PayTask alipay = new PayTask(activity);

        // The second argument asks the SDK to show its loading indicator. The returned map is read
        // through AlipayResult below.
        Map<String, String> result = alipay.payV2(content, true);

        AlipayResult payResult = new AlipayResult(result);
        String resultStatus = payResult.getResultStatus();

        // Maps the Alipay result status to a pay result event code
        switch (resultStatus) {
            case "9000":
                eventBus.post(new PayResultEvent(256));
                break;
            case "8000":
                eventBus.post(new PayResultEvent(260));
                break;
            case "4000":
                eventBus.post(new PayResultEvent(257));
                break;
            case "6001":
                eventBus.post(new PayResultEvent(258));
                break;
            case "6002":
                eventBus.post(new PayResultEvent(259));
                break;
            // Status 4000 and any status not listed above post the same code, 257.
            default:
                eventBus.post(new PayResultEvent(257));
                break;
        }

        // This is posted after every status branch, so a dismiss is requested whatever the payment
        // outcome.
        PayDialogFragment.postDismissEvent();
    }

    /**
     * 支付宝结果集
     */
    public static class AlipayResult {
        private String resultStatus; // 支付结果状态
        private String memo;
        private String resultData;

        /**
         * Copies only the resultStatus, result and memo keys from the SDK map and ignores any
         * others. A null map leaves all three fields null.
         */
        public AlipayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    resultData = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            // Produces text of the form resultStatus={...};memo={...};result={...}, printing null
            // for any key that was absent.
            return "resultStatus={" + resultStatus + "};memo={"
                    + memo + "};result={" + resultData + "}";
        }

        public String getResultStatus() {
            return resultStatus;
        }
    }


}
