package com.renvozo.business.ads.analytics.common.entities.bigdata;

public class ImpressionEntity {
}
