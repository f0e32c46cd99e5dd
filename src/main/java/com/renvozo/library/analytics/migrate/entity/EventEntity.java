package com.renvozo.library.analytics.migrate.entity;

import java.util.ArrayList;
import java.util.List;

/** One event of the old analytics SDK's upload: its session, start, id, duration, type and params. */
public class EventEntity {
    public String session_id;
    public long start_time;
    public String event_id;
    public double duration;
    public String event_type;
    public List<ParamEntity> params = new ArrayList<>();
}
