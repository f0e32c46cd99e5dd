package com.renvozo.pay.network.bean;

/**
 * The signed order text that the Alipay SDK pays.
 */
public class AlipayParamsInfo {
    private String alipay_content;

    public String getAlipay_content() {
        return alipay_content;
    }
}
