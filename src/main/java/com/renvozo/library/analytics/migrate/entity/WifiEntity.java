package com.renvozo.library.analytics.migrate.entity;

/** One Wi-Fi network seen in a session: when and its name. */
public class WifiEntity {
    public String sessionId;
    public long time;
    public String name;
}
