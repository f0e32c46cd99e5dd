package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: download of an ad's app or material. */
public class DownloadEntity extends BigDataEntity {
}
