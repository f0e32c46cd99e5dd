package com.renvozo.meipaimv.sdk.modelbase;

import android.os.Bundle;

/** A request that the app sends to the video app (MeipaiApiImpl.sendRequest), as intent extras. */
public abstract class BaseRequest {

    public String transaction;

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    /** The command this request is, "mp_command_type" of the extras. */
    public abstract int getType();

    /** True when the request holds what the video app needs. */
    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("mp_command_type", getType());
        bundle.putString("mp_transaction", transaction);
    }
}
