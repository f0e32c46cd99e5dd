package com.renvozo.pay.event;

/**
 * An event inside the payment module: its type (e.g. 259 closes the payment sheet, 257 the order is already paid), a code and a message.
 */
public class PayInnerEvent {
    private final int type;
    private final int code;
    private final String message;

    public PayInnerEvent(int type, int code, String message) {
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
