package com.renvozo.business.ads.analytics.common.entities.server;

/** Server event: one DSP request and its outcome. */
public class DspEntity extends ServerEntity {
}
