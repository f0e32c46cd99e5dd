/*
 * Holds three values set one by one through setters, with no logic or checks of its own; since it
 * is Serializable, the whole object can be put in an Intent or Bundle.
 */
package com.renvozo.library.account.bean;

/**
 * What a login dialog shows: its title, tick colour and type.
 */
public class AccountSdkLoginDataBean implements java.io.Serializable {
    private String title;
    private int tickColor;
    private int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTickColor() {
        return tickColor;
    }

    public void setTickColor(int tickColor) {
        this.tickColor = tickColor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
