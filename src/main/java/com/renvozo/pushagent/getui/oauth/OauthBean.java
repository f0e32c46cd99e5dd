/*
 * Holds an OAuth access token, its expiry and two initial tokens behind plain getters and setters;
 * the strings start empty rather than null and the expiry starts at 0.
 */
package com.renvozo.pushagent.getui.oauth;

import com.renvozo.pushagent.bean.BaseBean;

public class OauthBean extends BaseBean {
    private long expires_at;
    private String access_token = "";
    private String initial_bind_token = "";
    private String initial_login_token = "";

    /**
     * Always returns -1; no field holds a user id.
     */
    public long getUid() {
        return -1;
    }

    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public String getInitial_bind_token() {
        return initial_bind_token;
    }

    public String getInitial_login_token() {
        return initial_login_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public void setInitial_bind_token(String initial_bind_token) {
        this.initial_bind_token = initial_bind_token;
    }

    public void setInitial_login_token(String initial_login_token) {
        this.initial_login_token = initial_login_token;
    }
}
