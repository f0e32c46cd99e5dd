package com.renvozo.business.ads.analytics.common.entities.server;

public class LoadEntity {
}
