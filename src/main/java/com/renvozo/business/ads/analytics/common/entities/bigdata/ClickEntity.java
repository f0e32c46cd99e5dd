package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: click on an ad. */
public class ClickEntity extends BigDataEntity {
}
