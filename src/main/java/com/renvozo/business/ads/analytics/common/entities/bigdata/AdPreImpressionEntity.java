package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: ad about to be shown (pre-impression). */
public class AdPreImpressionEntity extends BigDataEntity {
}
