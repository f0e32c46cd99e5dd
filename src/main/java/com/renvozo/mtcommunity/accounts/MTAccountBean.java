/*
 * Serializable holder for user profile data: gender, birthday, location codes and names, fan and
 * follower counts, phone fields, screen name, description and avatar. It exposes plain getters,
 * setters and a toString.
 */
package com.renvozo.mtcommunity.accounts;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field changes that value and breaks reading instances serialized before the change.
 */
public class MTAccountBean implements Serializable {

    private String gender;
    private String birthday;
    /**
     * Location is stored twice: as these int codes and as the country_name, province_name and
     * city_name strings below. Nothing in this class keeps the two in step.
     */
    private int country;
    private int province;
    private int city;
    /**
     * These int fields hold 0 until a setter is called, so an unset count reads as 0, not as
     * missing.
     */
    private int fan_count;
    private int follower_count;
    private int phone_cc;
    private String phone;
    private String screen_name;
    private String description;
    private String avatar;
    /**
     * This class has no getter or setter for avatar_https; only toString reads it.
     */
    private String avatar_https;
    private String country_name;
    private String province_name;
    private String city_name;
    private String location;


    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getCountry() {
        return country;
    }

    public int getProvince() {
        return province;
    }

    public int getCity() {
        return city;
    }

    public int getFan_count() {
        return fan_count;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public int getPhone_cc() {
        return phone_cc;
    }

    public String getPhone() {
        return phone;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getProvince_name() {
        return province_name;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Each setter stores its value exactly as given, with no checks, so null strings and negative
     * numbers are accepted.
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public void setFan_count(int fan_count) {
        this.fan_count = fan_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public void setPhone_cc(int phone_cc) {
        this.phone_cc = phone_cc;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * String fields are wrapped in single quotes and int fields are not. A null string prints as
     * null, and avatar_https appears here even though it has no getter.
     */
    @Override
    public String toString() {
        return "MTAccountBean{" +
                "gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", country=" + country +
                ", province=" + province +
                ", city=" + city +
                ", fan_count=" + fan_count +
                ", follower_count=" + follower_count +
                ", phone_cc=" + phone_cc +
                ", phone='" + phone + '\'' +
                ", screen_name='" + screen_name + '\'' +
                ", description='" + description + '\'' +
                ", avatar='" + avatar + '\'' +
                ", avatar_https='" + avatar_https + '\'' +
                ", country_name='" + country_name + '\'' +
                ", province_name='" + province_name + '\'' +
                ", city_name='" + city_name + '\'' +
                ", location='" + location + '\'' +
                '}';
    }
}
