/*
 * Builds the billing manager for in-app payments: it turns the billing library's internal and
 * debug logging on everywhere except the online environment, then wraps a payment request whose
 * outgoing HTTP requests get the app's common parameters.
 */
package com.renvozo.mtcommunity.accounts;

import app.billing.BillingBase;
import app.billing.BillingManager;
import app.net.params.CommonParams;
import app.network.ApiUrls;

import com.renvozo.grace.http.HttpRequest2;

import pay.GooglePayRequest;

public class AccountRequestHelper {

    public static BillingManager createBillingManager() {
        // 非正式环境下打开日志
        if (ApiUrls.isOnlineEnv()) {
            BillingBase.setInternalLogging(false);
            BillingBase.setDebugLogging(false);
        } else {
            BillingBase.setInternalLogging(true);
            BillingBase.setDebugLogging(true);
        }
        GooglePayRequest payRequest = new GooglePayRequest(5) {
            @Override
            protected void onBeforeRequest(HttpRequest2 request) {
                // The superclass hook runs first, so the common parameters are added after
                // whatever it sets up.
                super.onBeforeRequest(request);
                CommonParams.prepareRequest(request);
            }
        };
        return BillingManager.create(5, payRequest);
    }

}
