package com.renvozo.pay.network;

/**
 * An error the payment server answered with: its code and message.
 */
public class ApiException extends RuntimeException {
    public final int code;
    public final String msg;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }
}
