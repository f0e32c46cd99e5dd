package com.renvozo.library.analytics.migrate.entity;

import java.util.ArrayList;
import java.util.List;

/** The pages shown in one session. */
public class SessionPages {
    public String session_id;
    public List<PageEntity> pages = new ArrayList<>();
}
