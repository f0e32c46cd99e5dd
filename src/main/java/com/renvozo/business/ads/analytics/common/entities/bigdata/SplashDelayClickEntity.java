package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: click on a delayed splash ad. */
public class SplashDelayClickEntity extends BigDataEntity {
}
