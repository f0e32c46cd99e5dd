/*
 * Holds one login's result: the main client's access and refresh tokens with three time values,
 * extra data as raw _ex strings, two further tokens, the platform, an is_register flag, and
 * moduleClients with a matching token set for each module client. Every String and the list stay
 * null, and every number stays 0, until set. Nothing here checks that the fields agree with each
 * other.
 */
package com.renvozo.library.account.bean;

import java.util.List;

/**
 * The tokens and profile of a login, as the account server answers them and AccountTokenStore keeps them.
 */
public class AccountSdkLoginConnectBean implements java.io.Serializable {
    /**
     * Names the client that the top-level tokens below belong to; module clients carry their own
     * ids.
     */
    private String client_id;
    private String access_token;
    private String refresh_token;
    /**
     * These three longs stay 0 when never set, as in AccountModuleClientBean.
     */
    private long expires_at;
    private long refresh_expires_at;
    private long refresh_time;
    /**
     * The three _ex fields are kept as plain strings; nothing in this class parses them.
     */
    private String id_ex;
    private String user_ex;
    private String suggested_info_ex;
    /**
     * Separate from access_token; each of these two tokens is stored and returned as given.
     */
    private String open_access_token;
    private String webview_token;
    private String platform;
    /**
     * An int that stays 0 when never set.
     */
    private int is_register;
    /**
     * Null when no module clients were set.
     */
    private List<AccountModuleClientBean> moduleClients;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public long getRefresh_expires_at() {
        return refresh_expires_at;
    }

    public void setRefresh_expires_at(long refresh_expires_at) {
        this.refresh_expires_at = refresh_expires_at;
    }

    public long getRefresh_time() {
        return refresh_time;
    }

    public void setRefresh_time(long refresh_time) {
        this.refresh_time = refresh_time;
    }

    public String getId_ex() {
        return id_ex;
    }

    public void setId_ex(String id_ex) {
        this.id_ex = id_ex;
    }

    public String getUser_ex() {
        return user_ex;
    }

    public void setUser_ex(String user_ex) {
        this.user_ex = user_ex;
    }

    public String getSuggested_info_ex() {
        return suggested_info_ex;
    }

    public void setSuggested_info_ex(String suggested_info_ex) {
        this.suggested_info_ex = suggested_info_ex;
    }

    public String getOpen_access_token() {
        return open_access_token;
    }

    public void setOpen_access_token(String open_access_token) {
        this.open_access_token = open_access_token;
    }

    public String getWebview_token() {
        return webview_token;
    }

    public void setWebview_token(String webview_token) {
        this.webview_token = webview_token;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getIs_register() {
        return is_register;
    }

    public void setIs_register(int is_register) {
        this.is_register = is_register;
    }

    public List<AccountModuleClientBean> getModuleClients() {
        // Returns the stored list itself rather than a copy, so changes to it show in this bean.
        return moduleClients;
    }

    public void setModuleClients(List<AccountModuleClientBean> moduleClients) {
        this.moduleClients = moduleClients;
    }
}
