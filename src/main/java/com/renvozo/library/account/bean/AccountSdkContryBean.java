package com.renvozo.library.account.bean;

/**
 * The calling code a user picked, handed to an account web page.
 */
public class AccountSdkContryBean implements java.io.Serializable {
    private int country;

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }
}
