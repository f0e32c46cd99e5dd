package com.renvozo.library.analytics.migrate.entity;

/** One app launch: when, how long, in which session and from where. */
public class LaunchEntity {
    public long start_time;
    public double duration;
    public String session_id;
    public String source;
}
