package ry;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each test: the bus's main-thread poster forgets deliveries that the previous test left
 * queued. Robolectric drops the main looper's messages between tests, and the poster, which sends
 * one message per batch, would otherwise wait for the dropped one and deliver no MAIN event again.
 */
public class MainPosterReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            Object bus = instance.get(null);
            if (bus == null) {
                return;
            }
            Object poster = field(bus, "mainThreadPoster");
            if (poster == null) {
                return;
            }
            synchronized (poster) {
                Object queue = field(poster, "queue");
                set(queue, "head", null);
                set(queue, "tail", null);
                set(poster, "handlerActive", false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
