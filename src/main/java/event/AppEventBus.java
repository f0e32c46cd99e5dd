package event;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's process-wide event bus, under the names its callers use.
 */
public final class AppEventBus {

    private AppEventBus() {
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
