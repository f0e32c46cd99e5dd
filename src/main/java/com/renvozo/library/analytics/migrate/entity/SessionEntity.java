package com.renvozo.library.analytics.migrate.entity;

/** One session: its span, id, the app version and network it ran on and its test codes ("[1, 2]"). */
public class SessionEntity {
    public long start_time;
    public long end_time;
    public String session_id;
    public String app_version;
    public String network;
    public String ab_codes;
}
