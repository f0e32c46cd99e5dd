package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's fix (a device location service, not rebuilt): what a
 * fix carries (the stand-in manager hands the device's last known fix).
 */
public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    long getTime();

    String getName();

    String getAddress();

    String getNation();

    String getProvince();

    String getCity();

    String getDistrict();

    int getAreaStat();
}
