package app.billing;

import com.renvozo.library.application.BaseApplication;

import billing.BillingClient;
import pay.PayRequest;

/**
 * Billing for one app (its soft id): a billing client whose purchases are checked through the
 * given pay request.
 */
public class BillingManager {

    private final int softId;
    private final BillingClient client;

    private BillingManager(int softId, BillingClient client) {
        this.softId = softId;
        this.client = client;
    }

    public static BillingManager create(int softId, PayRequest payRequest) {
        BillingClient client = new BillingClient.BillingClientBuilder(BaseApplication.getApplication())
                .setConfig(payRequest)
                .build();
        return new BillingManager(softId, client);
    }
}
