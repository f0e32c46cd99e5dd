package com.renvozo.pay.network.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An order as the payment server describes it: its subject, amount and the payment channels
 * ("alipay", "weixin") it can be paid through.
 */
public class PayChannelInfo implements Serializable {
    private String subject;
    private String amount;
    private List<String> payment;

    public String getSubject() {
        return subject;
    }

    public String getAmount() {
        return amount;
    }

    public List<String> getPayment() {
        return payment;
    }
}
