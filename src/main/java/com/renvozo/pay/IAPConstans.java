package com.renvozo.pay;

/**
 * Constants of the payment module: the platforms a payment can go through.
 */
public class IAPConstans {

    public enum PayPlatform {
        ALI,
        WECHAT
    }
}
