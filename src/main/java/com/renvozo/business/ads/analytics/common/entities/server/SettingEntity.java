package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: ad settings fetch. */
public class SettingEntity extends ServerEntity {
}
