/*
 * Carries the WeChat Pay request fields that the payment server returned and signed, as read-only
 * strings: the app, partner and prepay ids, nonce, timestamp, package value and signature. Each
 * getter returns its field unchanged, null if never filled.
 */
package com.renvozo.pay.network.bean;

/**
 * The fields of a WeChat Pay request, as the payment server signs them.
 */
public class WxpayParamsInfo {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String packageX;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageX() {
        return packageX;
    }

    public String getSign() {
        return sign;
    }
}
