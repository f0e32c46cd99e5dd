package com.renvozo.pay.network.bean;

/**
 * The payment parameters of an order for the channel asked for.
 */
public class PaymentParamsInfo {
    private AlipayParamsInfo alipay;
    private WxpayParamsInfo weixin;

    public AlipayParamsInfo getAlipay() {
        return alipay;
    }

    public WxpayParamsInfo getWeixin() {
        return weixin;
    }
}
