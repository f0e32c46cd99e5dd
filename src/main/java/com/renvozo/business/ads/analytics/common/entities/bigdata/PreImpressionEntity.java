package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: position about to show an ad. */
public class PreImpressionEntity extends BigDataEntity {
}
