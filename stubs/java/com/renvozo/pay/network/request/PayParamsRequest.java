package com.renvozo.pay.network.request;

import android.content.Context;

import com.renvozo.pay.network.ApiException;
import com.renvozo.pay.network.SimpleHttpResultCallback;
import com.renvozo.pay.network.bean.PaymentParamsInfo;

/**
 * Stand-in for the payment server's request of an order's payment parameters for a channel (billing is not rebuilt): no server is
 * reached; the request answers that payment is unavailable, so nothing is ever paid.
 */
public class PayParamsRequest {
    /** The code of the answer: payment unavailable. */
    public static final int UNAVAILABLE = 503;

    private final String payToken;
    private final String channel;

    public PayParamsRequest(String payToken, String channel) {
        this.payToken = payToken;
        this.channel = channel;
    }

    public void postPayParams(Context context, SimpleHttpResultCallback<PaymentParamsInfo> callback) {
        callback.onStart();
        callback.onApiError(new ApiException(UNAVAILABLE, "payment is not available"));
        callback.onCompleted();
    }
}
