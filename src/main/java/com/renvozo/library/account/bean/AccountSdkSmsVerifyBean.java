package com.renvozo.library.account.bean;

/**
 * The account server's answer to a request for an SMS code.
 */
public class AccountSdkSmsVerifyBean extends AccountSdkBaseBean {

    private Object response;

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
