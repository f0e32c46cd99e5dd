/*
 * Stand-in for the store's billing service (not the app's own code): no store is reachable here,
 * so the client answers as for a user who bought nothing. Queries find no purchase, no purchase
 * flow ever reports a purchase, and consuming fails as for an item not owned.
 */
package billing;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import pay.PayRequest;

class BillingClientImpl extends BillingClient {

    /** The store's code for consuming an item the user does not own. */
    static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private PayRequest config;
    private int port;
    private PurchaseCallback purchaseCallback;

    BillingClientImpl(Context context) {
        this.context = context;
    }

    void setConfig(PayRequest config) {
        this.config = config;
    }

    void setPort(int port) {
        this.port = port;
    }

    @Override
    public List<Purchase> queryPurchases(String type, QueryCallback<Purchase> callback) {
        List<Purchase> none = Collections.emptyList();
        if (callback != null) {
            callback.onResult(new BillingResult(BillingResult.OK, "no purchases"), none);
        }
        return none;
    }

    @Override
    public void disconnect() {
        purchaseCallback = null;
    }

    @Override
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    @Override
    public int consumePurchase(Purchase purchase) {
        return ITEM_NOT_OWNED;
    }
}
