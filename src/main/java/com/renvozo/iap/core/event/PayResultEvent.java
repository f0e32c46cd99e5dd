/*
 * Carries one payment-flow outcome as an int type code, normally one of the constants below, plus
 * an optional text message. Both fields can be changed later through the setters.
 */
package com.renvozo.iap.core.event;

public class PayResultEvent {
    /**
     * The codes fall in separate ranges: 16–18 for order reading, 256–261 for results, 512 for the
     * net error and 768–769 for the WX cases. Nothing here checks that a given type is one of
     * them.
     */
    public static final int TYPE_READ_ORDER_FAIL = 16;
    public static final int TYPE_READ_ORDER_SUCCESS = 17;
    public static final int TYPE_READ_ORDER_BEGIN = 18;
    public static final int TYPE_RESULT_SUCCESS = 256;
    public static final int TYPE_RESULT_PAY_FAIL = 257;
    public static final int TYPE_RESULT_PAY_CANCEL = 258;
    public static final int TYPE_RESULT_CONNECT_ERROR = 259;
    public static final int TYPE_RESULT_HANDLING = 260;
    public static final int TYPE_RESULT_AUTH_ERROR = 261;
    public static final int TYPE_WX_UNINSTALLED = 768;
    public static final int TYPE_WX_NOTSUPPORT = 769;
    public static final int TYPE_NET_ERROR = 512;

    private int type;
    private String message;

    /**
     * Leaves message null, so getMessage returns null until setMessage is called.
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
