/*
 * Carries a payment result code and an optional message between components. The codes fall into
 * groups: 16–18 for reading the order, 256–261 for the pay result, 512 for network, and 768–769
 * for WeChat. Both fields are mutable.
 */
package com.renvozo.pay.event;

/**
 * 支付结果事件
 */
public class PayResultEvent {

    // 微信未按装
    public static final int TYPE_WX_UNINSTALLED = 768;
    // 微信不支持
    public static final int TYPE_WX_NOTSUPPORT = 769;
    //网络错误
    public static final int TYPE_NET_ERROR = 512;
    // 读取订单服务器端数据
    public static final int TYPE_READ_ORDER_BEGIN = 18;

    //读取订单信息成功
    public static final int TYPE_READ_ORDER_SUCCESS = 17;
    //读取订单信息失败
    public static final int TYPE_READ_ORDER_FAIL = 16;
    // 成功
    public static final int TYPE_RESULT_SUCCESS = 256;
    // 失败
    public static final int TYPE_RESULT_PAY_FAIL = 257;
    // 取消
    public static final int TYPE_RESULT_PAY_CANCEL = 258;
    // 网络连接错误
    public static final int TYPE_RESULT_CONNECT_ERROR = 259;
    // 订单处理中
    public static final int TYPE_RESULT_HANDLING = 260;
    /**
     * Last of the 256–261 pay-result codes.
     */
    public static final int TYPE_RESULT_AUTH_ERROR = 261;

    private int type;
    private String message;

    /**
     * With this constructor, message stays null until setMessage is called.
     */
    public PayResultEvent(int type) {
        this.type = type;
    }

    public PayResultEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
