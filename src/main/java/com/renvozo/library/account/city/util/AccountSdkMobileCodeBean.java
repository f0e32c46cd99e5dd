package com.renvozo.library.account.city.util;

/**
 * A country's calling code with its name, and the index letter it is listed under.
 */
public class AccountSdkMobileCodeBean implements java.io.Serializable {
    private String name;
    private String code;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
