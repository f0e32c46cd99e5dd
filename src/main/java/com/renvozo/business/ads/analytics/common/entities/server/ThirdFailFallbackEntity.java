package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: third-party ad failed and the fallback was used. */
public class ThirdFailFallbackEntity extends ServerEntity {
}
