package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * The account server's answer with a short-lived web token for the account web pages.
 */
public class AccountSdkFuzzyTokenBean extends AccountSdkBaseBean {

    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    public static class ResponseBean implements Serializable {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }
    }
}
