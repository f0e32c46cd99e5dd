package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: video ad play. */
public class PlayEntity extends BigDataEntity {
}
