package com.renvozo.pay.network.request;

import android.content.Context;

import com.renvozo.pay.network.ApiException;
import com.renvozo.pay.network.SimpleHttpResultCallback;
import com.renvozo.pay.network.bean.PayChannelInfo;

/**
 * Stand-in for the payment server's request of the order's payment channels (billing is not rebuilt): no server is
 * reached; the request answers that payment is unavailable, so nothing is ever paid.
 */
public class PayChannelRequest {
    /** The code of the answer: payment unavailable. */
    public static final int UNAVAILABLE = 503;

    private final String content;

    public PayChannelRequest(String content) {
        this.content = content;
    }

    public void postPayChannel(Context context, SimpleHttpResultCallback<PayChannelInfo> callback) {
        callback.onStart();
        callback.onApiError(new ApiException(UNAVAILABLE, "payment is not available"));
        callback.onCompleted();
    }
}
