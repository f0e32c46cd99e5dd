package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: ad data load. */
public class LoadEntity extends ServerEntity {
    public LoadEntity(String adAction) {
        ad_action = adAction;
    }
}
