package com.renvozo.library.uxkit.util.weather.location;

/**
 * A located position (degrees) and the names of its city and province.
 */
public class GeoBean {

    public double latitude;
    public double longitude;
    private String city;
    private String province;

    public GeoBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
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

    /** A position on the globe other than (0, 0), which stands for "not located". */
    public boolean isLegal() {
        return latitude >= -90d && latitude <= 90d && longitude >= -180d && longitude <= 180d
                && !(latitude == 0d && longitude == 0d);
    }
}
