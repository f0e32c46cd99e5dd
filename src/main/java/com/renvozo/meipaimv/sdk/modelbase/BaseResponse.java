package com.renvozo.meipaimv.sdk.modelbase;

import android.os.Bundle;

/**
 * The video app's answer to a request, read from the extras it sends back: errCode 0 is success,
 * -2 cancelled by the user, -3 failed to send, -4 refused, -5 unsupported.
 */
public abstract class BaseResponse {

    public int errCode;
    public String errStr;
    public String transaction;

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("mp_resp_errcode");
        errStr = bundle.getString("mp_resp_errstr");
        transaction = bundle.getString("mp_transaction");
    }
}
