package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK's fix (a device location service, not rebuilt): what a
 * fix carries. The stand-in manager never produces one.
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
