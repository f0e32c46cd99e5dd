/*
 * Logs a send message, then posts a new empty instance on the default EventBus.
 */
package com.renvozo.event;

import com.renvozo.pug.core.PugLog;
import org.greenrobot.eventbus.EventBus;

public class CloseMainTopLayoutEvents {

    public static void post() {
        PugLog.printLevel1("CloseMainTopLayoutEvent", "send");
        EventBus.getDefault().post(new CloseMainTopLayoutEvents());
    }
}
