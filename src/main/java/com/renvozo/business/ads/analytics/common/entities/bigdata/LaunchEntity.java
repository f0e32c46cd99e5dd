package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: app launch with its splash state. */
public class LaunchEntity extends BigDataEntity {
    public double duration;
}
