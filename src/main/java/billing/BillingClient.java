/*
 * Declares an abstract billing client that queries and consumes purchases, reports purchases
 * through a callback, and disconnects. The nested builder creates a BillingClientImpl from a
 * context, an optional PayRequest config and a port.
 */
package billing;

import android.content.Context;

import androidx.annotation.WorkerThread;

import java.util.List;

import pay.PayRequest;

public abstract class BillingClient {

    public abstract List<Purchase> queryPurchases(String type, QueryCallback<Purchase> callback);

    public abstract void disconnect();

    public abstract void setPurchaseCallback(PurchaseCallback purchaseCallback);

    public abstract int consumePurchase(Purchase purchase);

    public interface QueryCallback<T> {
        /**
         * Annotated to run on a worker thread, so implementations of onResult must not touch UI
         * directly.
         */
        @WorkerThread
        void onResult(BillingResult billingResult, List<T> purchaseList);
    }

    public interface PurchaseCallback {
        void onPurchase(BillingResult billingResult);
    }

    public interface BillingStateListener {

    }

    public static class BillingClientBuilder {

        private Context context;
        private PayRequest config;
        /**
         * The builder has no setter for this, so every client it builds gets port 9009.
         */
        private int port = 9009;

        public BillingClientBuilder(Context context) {
            this.context = context;
        }

        public BillingClient build() {
            BillingClientImpl impl = new BillingClientImpl(context);
            // Config stays null unless setConfig was called before build.
            impl.setConfig(config);
            impl.setPort(port);
            return impl;
        }

        public BillingClientBuilder setConfig(PayRequest config) {
            this.config = config;
            return this;
        }
    }

}
