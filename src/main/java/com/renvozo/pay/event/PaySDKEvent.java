package com.renvozo.pay.event;

/**
 * An event of the payment SDK for the host app: its type (e.g. 1537 Alipay SDK missing, 1281 a server error range), the server's code and message.
 */
public class PaySDKEvent {
    private final int type;
    private final int code;
    private final String message;

    public PaySDKEvent(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
