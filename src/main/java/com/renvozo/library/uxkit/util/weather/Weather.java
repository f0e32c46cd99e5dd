/*
 * A plain bean for one weather answer, with every field a String, including temperature, icon and
 * date, so parsing and units are left to callers. Each getter and setter only reads or writes its
 * own field, with no checks, and fields stay null until set. If Gson, as in GsonHolder, maps this
 * class, it matches each field to the JSON key with the same spelling. Renaming a field such as
 * contury or the _en ones would then change the key it expects.
 */
package com.renvozo.library.uxkit.util.weather;

/**
 * The weather at a place, as the weather service answers it: place names in two languages, the
 * weather text, the temperature, the icon number and the date.
 */
public class Weather {

    /**
     * This name is kept as spelled, and getContury and setContury follow the same spelling.
     */
    private String contury;
    private String contury_en;
    private String province;
    private String province_en;
    private String city;
    private String city_en;
    private String area;
    private String area_en;
    private String weather;
    private String weather_en;
    /**
     * This is text rather than a number: it holds whatever the answer carried, with no unit or
     * conversion applied here.
     */
    private String temp;
    /**
     * The icon number is kept as text, and turning it into a picture is up to the caller.
     */
    private String icon;
    /**
     * The date is kept as received, with no parsing or format imposed here.
     */
    private String date;

    public String getContury() {
        return contury;
    }

    public void setContury(String contury) {
        this.contury = contury;
    }

    public String getContury_en() {
        return contury_en;
    }

    public void setContury_en(String contury_en) {
        this.contury_en = contury_en;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince_en() {
        return province_en;
    }

    public void setProvince_en(String province_en) {
        this.province_en = province_en;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity_en() {
        return city_en;
    }

    public void setCity_en(String city_en) {
        this.city_en = city_en;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getArea_en() {
        return area_en;
    }

    public void setArea_en(String area_en) {
        this.area_en = area_en;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getWeather_en() {
        return weather_en;
    }

    public void setWeather_en(String weather_en) {
        this.weather_en = weather_en;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
