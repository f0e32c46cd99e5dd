/*
 * Plain holder of eleven String profile fields, each with a getter and setter and no checks; unset
 * fields read as null. The names and String types match the same fields of
 * AccountSdkLoginSuccessBean.UserBean, so values copy across one to one, while id, email and phone
 * are not here.
 */
package com.renvozo.library.account.bean;

/**
 * The profile fields a profile edit changes.
 */
public class AccountSdkUserExBean implements java.io.Serializable {
    private String screen_name;
    private String avatar;
    private String gender;
    /**
     * Birthday and gender stay raw strings; no date or value format is checked.
     */
    private String birthday;
    private String country;
    private String province;
    private String city;
    /**
     * Each *_name field is separate from its country, province or city partner, so setting one
     * leaves the other as it was.
     */
    private String country_name;
    private String province_name;
    private String city_name;
    /**
     * Free text with no link enforced to the fields above.
     */
    private String location;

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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
