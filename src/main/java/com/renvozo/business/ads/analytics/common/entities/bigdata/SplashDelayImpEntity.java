package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: delayed splash ad shown. */
public class SplashDelayImpEntity extends BigDataEntity {
}
