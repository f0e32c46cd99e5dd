package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: successful jump (deeplink or page) after a click. */
public class SuccessfulJumpEntity extends BigDataEntity {
}
