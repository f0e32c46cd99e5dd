package com.renvozo.library.account.bean;

import com.google.gson.JsonElement;

/**
 * An account server answer whose response is read as plain JSON.
 */
public class AccountSdkResponseBaseBean extends AccountSdkBaseBean {

    private JsonElement response;

    public JsonElement getResponse() {
        return response;
    }

    public void setResponse(JsonElement response) {
        this.response = response;
    }
}
