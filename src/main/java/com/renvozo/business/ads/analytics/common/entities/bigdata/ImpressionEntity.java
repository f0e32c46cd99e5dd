package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: ad shown. */
public class ImpressionEntity extends BigDataEntity {
}
