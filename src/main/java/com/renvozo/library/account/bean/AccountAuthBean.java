/*
 * Holds the cookie-host answer three levels deep: response, then data (a list of groups), then
 * each group's cookies (a list of client id, domain and host entries). An unset field stays null,
 * so a reader null-checks each level on the way down.
 */
package com.renvozo.library.account.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The account server's list of web hosts that get the login cookies: groups of (client id,
 * domain, host).
 */
public class AccountAuthBean extends AccountSdkBaseBean {

    /**
     * Null until set; check it before reaching data.
     */
    private ResponseBean response;

    public ResponseBean getResponse() {
        return response;
    }

    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    public static class ResponseBean implements Serializable {
        private List<Cookies> data;

        public List<Cookies> getData() {
            return data;
        }

        public void setData(List<Cookies> data) {
            this.data = data;
        }
    }

    /**
     * One group from data; its cookies list holds the group's host entries.
     */
    public static class Cookies implements Serializable {
        private List<AuthBean> cookies;

        public List<AuthBean> getCookies() {
            return cookies;
        }

        public void setCookies(List<AuthBean> cookies) {
            this.cookies = cookies;
        }
    }

    /**
     * One entry: the client id, the cookie domain and the host.
     */
    public static class AuthBean implements Serializable {
        private String client_id;
        private String domain;
        private String host;

        public String getClient_id() {
            return client_id;
        }

        public void setClient_id(String client_id) {
            this.client_id = client_id;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }
    }
}
