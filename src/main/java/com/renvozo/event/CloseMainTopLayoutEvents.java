package com.renvozo.event;

import com.renvozo.pug.core.PugLog;

public class CloseMainTopLayoutEvents {

    /**
     * Each call logs first, then posts a fresh instance.
     */
    public static void post() {
        PugLog.printLevel1("CloseMainTopLayoutEvent", "send");
        ry.c_2.c().m(new CloseMainTopLayoutEvents());
    }
}
