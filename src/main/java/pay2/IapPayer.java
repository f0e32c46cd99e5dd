/*
 * Starts a payment for an order on one of two platforms. PayBuilder gathers the Activity and order
 * id, build copies them into a new IapPayer, and pay checks its inputs and hands the activity and
 * order id to an Alipay or WeChat payer. A platform other than ALI or WECHAT passes the checks but
 * starts nothing.
 */
package pay2;

import android.app.Activity;
import android.content.Context;

import com.renvozo.pay.IAPConstans;

import app.pay.AlipayPayer;
import app.pay.WxPayer;
import utils.Preconditions;

public class IapPayer {

    private Activity activity;
    private String orderId;
    private String extraInfo;

    public static Context context;

    public void pay(IAPConstans.PayPlatform platform) {
        // Both checks run before any platform payer is created.
        Preconditions.requireNonEmpty(platform, "PayPlatform must not be null!");
        Preconditions.requireNonEmpty(orderId, "orderId must not be null!");
        if (platform == IAPConstans.PayPlatform.ALI) {

            new AlipayPayer(activity, orderId).startPay();
        } else if (platform == IAPConstans.PayPlatform.WECHAT) {
            new WxPayer(activity, orderId).startPay();
        }
    }

    /**
     * Private, so instances come only from PayBuilder.build; values are copied at build time, so
     * later setter calls on the builder do not change an already built payer.
     */
    private IapPayer(PayBuilder builder) {
        activity = builder.getActivity();
        orderId = builder.getOrderId();
        extraInfo = builder.getExtraInfo();
    }

    public static class PayBuilder {
        private String orderId;
        private Activity activity;
        private String extraInfo;

        public PayBuilder(Activity activity) {
            this.activity = activity;
        }

        public IapPayer build() {
            return new IapPayer(this);
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public Activity getActivity() {
            return activity;
        }

        public String getOrderId() {
            return orderId;
        }

        /**
         * The productId argument is stored as the order id; returning the builder allows chained
         * calls before build.
         */
        public PayBuilder setOrderId(String productId) {
            this.orderId = productId;

            return this;
        }
    }
}
