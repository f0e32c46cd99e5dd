package com.renvozo.business.ads.analytics.common.entities.bigdata;

/** Big-data event: download of an ad's app or material; the event id is the download state. */
public class DownloadEntity extends BigDataEntity {
    public DownloadEntity(String eventId) {
        this.event_id = eventId;
    }
}
