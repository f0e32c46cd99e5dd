package com.renvozo.library.account.bean;

/**
 * The account server's answer to a login: the logged-in account in response.
 */
public class AccountSdkLoginResponseBean extends AccountSdkBaseBean {

    private AccountSdkLoginSuccessBean response;

    public AccountSdkLoginSuccessBean getResponse() {
        return response;
    }

    public void setResponse(AccountSdkLoginSuccessBean response) {
        this.response = response;
    }
}
