package com.renvozo.account;

/**
 * Posted on the event bus when a login or registration ends: its type (the result, for example 0
 * for a login that went through, 2 for a cancel), the request code and tag of the screen that asked
 * for it, and the kind of activity that the login was for.
 */
public class AccountEvent {

    private final int type;
    private int requestCode = -1;
    private String requestTag;
    private int activityType;
    private boolean register;

    public AccountEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getEventType() {
        return type;
    }

    public int getStatus() {
        return type;
    }

    public int getAction() {
        return type;
    }

    public int getActionType() {
        return type;
    }

    public void setRequestInfo(int requestCode, String requestTag) {
        this.requestCode = requestCode;
        this.requestTag = requestTag;
    }

    public void setRequest(int requestCode, String requestTag) {
        setRequestInfo(requestCode, requestTag);
    }

    /** The request code of the screen that asked for the login. */
    public int getCode() {
        return requestCode;
    }

    public String getTag() {
        return requestTag;
    }

    /** The request code when the login was asked for by the screen of that tag, else -1. */
    public int getLoginFrom(String requestTag) {
        return requestTag != null && requestTag.equals(this.requestTag) ? requestCode : -1;
    }

    public void setType(int activityType) {
        this.activityType = activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setActiveType(int activityType) {
        this.activityType = activityType;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }
}
