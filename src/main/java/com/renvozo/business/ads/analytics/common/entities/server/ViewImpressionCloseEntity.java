package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: ad view closed. */
public class ViewImpressionCloseEntity extends ServerEntity {
}
