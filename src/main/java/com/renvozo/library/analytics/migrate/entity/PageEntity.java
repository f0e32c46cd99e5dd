package com.renvozo.library.analytics.migrate.entity;

/** One page shown: its id and span. */
public class PageEntity {
    public String page_id;
    public long start_time;
    public long end_time;
}
