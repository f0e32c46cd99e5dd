package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: ad failed to load or show. */
public class AdFailedEntity extends BigDataEntity {
}
