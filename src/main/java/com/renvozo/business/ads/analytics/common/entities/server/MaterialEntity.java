package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: one ad material loaded (from the cache or the network). */
public class MaterialEntity extends ServerEntity {
    public String material_url;
    public int material_from_cache;
}
