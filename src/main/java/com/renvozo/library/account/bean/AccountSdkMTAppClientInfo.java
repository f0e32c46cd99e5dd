/*
 * Mutable holder with no logic: each of its thirty fields has a plain getter and setter, and
 * nothing is checked or derived. Most values are Strings, including uid and client_id, which the
 * login bean keeps as longs; the token expiry times are longs and the two bar heights ints. The
 * two JSON arrays are stored and returned as the same objects, so the holder and whoever filled it
 * share them.
 */
package com.renvozo.library.account.bean;

/**
 * What an account web page learns about this client: ids, tokens, device, language, login history and bar heights.
 */
public class AccountSdkMTAppClientInfo implements java.io.Serializable {
    /**
     * access_token, refresh_token and their two expiry times match the same-named fields of
     * AccountSdkLoginSuccessBean in name and type, so they copy across without conversion.
     */
    private String access_token;
    private String android_id;
    private String client_channel_id;
    /**
     * A String here, unlike the long client_id of the login bean, so copying needs String.valueOf
     * and reading back needs parsing.
     */
    private String client_id;
    private String client_language;
    /**
     * Raw Gson array, so its element layout is whatever the caller builds; nothing here checks it.
     */
    private com.google.gson.JsonArray client_login_history;
    private String client_model;
    private String client_network;
    private String client_operator;
    private String client_os;
    private String client_secret;
    private String client_supports;
    /**
     * Like the history, a raw Gson array left null until set, so a reader must handle null as well
     * as empty.
     */
    private com.google.gson.JsonArray client_switch_account_list;
    private String device_id;
    private String device_name;
    private long expires_at;
    private String gid;
    /**
     * host_client_id and module_client_id are separate from client_id and from each other; setting
     * one leaves the others unchanged.
     */
    private String host_client_id;
    private String iccid;
    private String imei;
    private String module_client_id;
    private String module_client_secret;
    private String os_type;
    private long refresh_expires_at;
    private String refresh_token;
    private String sdk_version;
    /**
     * Both heights are plain ints with no unit conversion here, and read 0 until set.
     */
    private int status_bar_height;
    private int title_bar_height;
    /**
     * A String, while the login bean's uid is a long; String.valueOf turns one into the other, and
     * Long.parseLong goes back but throws on a non-numeric value.
     */
    private String uid;
    private String version;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getAndroid_id() {
        return android_id;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public String getClient_channel_id() {
        return client_channel_id;
    }

    public void setClient_channel_id(String client_channel_id) {
        this.client_channel_id = client_channel_id;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_language() {
        return client_language;
    }

    public void setClient_language(String client_language) {
        this.client_language = client_language;
    }

    public com.google.gson.JsonArray getClient_login_history() {
        // Returns the stored array itself, not a copy, so adding to it changes this object's state
        // too.
        return client_login_history;
    }

    public void setClient_login_history(com.google.gson.JsonArray client_login_history) {
        this.client_login_history = client_login_history;
    }

    public String getClient_model() {
        return client_model;
    }

    public void setClient_model(String client_model) {
        this.client_model = client_model;
    }

    public String getClient_network() {
        return client_network;
    }

    public void setClient_network(String client_network) {
        this.client_network = client_network;
    }

    public String getClient_operator() {
        return client_operator;
    }

    public void setClient_operator(String client_operator) {
        this.client_operator = client_operator;
    }

    public String getClient_os() {
        return client_os;
    }

    public void setClient_os(String client_os) {
        this.client_os = client_os;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getClient_supports() {
        return client_supports;
    }

    public void setClient_supports(String client_supports) {
        this.client_supports = client_supports;
    }

    public com.google.gson.JsonArray getClient_switch_account_list() {
        // Same sharing as the login history: the returned array is the stored one.
        return client_switch_account_list;
    }

    public void setClient_switch_account_list(com.google.gson.JsonArray client_switch_account_list) {
        this.client_switch_account_list = client_switch_account_list;
    }

    public String getDevice_id() {
        // device_id, android_id, imei and iccid are independent Strings; nothing here derives one
        // from another.
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public long getExpires_at() {
        return expires_at;
    }

    public void setExpires_at(long expires_at) {
        this.expires_at = expires_at;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getHost_client_id() {
        return host_client_id;
    }

    public void setHost_client_id(String host_client_id) {
        this.host_client_id = host_client_id;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getModule_client_id() {
        return module_client_id;
    }

    public void setModule_client_id(String module_client_id) {
        this.module_client_id = module_client_id;
    }

    public String getModule_client_secret() {
        return module_client_secret;
    }

    public void setModule_client_secret(String module_client_secret) {
        this.module_client_secret = module_client_secret;
    }

    public String getOs_type() {
        return os_type;
    }

    public void setOs_type(String os_type) {
        this.os_type = os_type;
    }

    public long getRefresh_expires_at() {
        return refresh_expires_at;
    }

    public void setRefresh_expires_at(long refresh_expires_at) {
        this.refresh_expires_at = refresh_expires_at;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public int getStatus_bar_height() {
        return status_bar_height;
    }

    public void setStatus_bar_height(int status_bar_height) {
        this.status_bar_height = status_bar_height;
    }

    public int getTitle_bar_height() {
        return title_bar_height;
    }

    public void setTitle_bar_height(int title_bar_height) {
        this.title_bar_height = title_bar_height;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        // Plain setter like the rest; no format is checked for version or sdk_version.
        this.version = version;
    }
}
