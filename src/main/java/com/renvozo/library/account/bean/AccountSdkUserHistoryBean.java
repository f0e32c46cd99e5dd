/*
 * Plain holder of eight String fields with a getter and setter each and no checks; unset fields
 * read as null.
 */
package com.renvozo.library.account.bean;

/**
 * An account the user logged in with on this device, as the login history keeps it.
 */
public class AccountSdkUserHistoryBean implements java.io.Serializable {
    /**
     * A String, while the login answer keeps uid as a long, so building an entry from it needs
     * String.valueOf.
     */
    private String uid;
    private String screen_name;
    private String avatar;
    private String email;
    private String phone;
    /**
     * Also a String, unlike the int phone_cc of the login profile.
     */
    private String phone_cc;
    /**
     * Stored as text; nothing here ties it to AccountSdkPlatform, so any string is accepted.
     */
    private String platform;
    /**
     * A String rather than a boolean, so its values are whatever text the caller stores.
     */
    private String one_click;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone_cc() {
        return phone_cc;
    }

    public void setPhone_cc(String phone_cc) {
        this.phone_cc = phone_cc;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOne_click() {
        return one_click;
    }

    public void setOne_click(String one_click) {
        this.one_click = one_click;
    }
}
