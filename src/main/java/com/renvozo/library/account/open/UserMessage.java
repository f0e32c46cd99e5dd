/*
 * Carries the profile fields as strings with no checks. Each field stays null until its setter
 * runs, and nothing here parses, validates or converts the gender, the birthday or the place
 * names.
 */
package com.renvozo.library.account.open;

/**
 * The profile the host app hands to the account SDK after it changes.
 */
public class UserMessage {
    private String uid;
    private String avatar;
    /**
     * Its accessors keep the underscore, as getScreen_name and setScreen_name, matching the field
     * name.
     */
    private String screen_name;
    /**
     * City, province and country are plain strings here, unlike the int ids of AccountSdkPlace,
     * and are stored exactly as given.
     */
    private String city;
    private String province;
    private String country;
    private String gender;
    private String birthday;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
}
