package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: ad view seen on screen. */
public class ViewImpressionEntity extends BigDataEntity {
    public ViewImpressionEntity() {
    }

    public ViewImpressionEntity(String adAction) {
        ad_action = adAction;
    }
}
