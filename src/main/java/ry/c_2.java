package ry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's event bus under its short names: the one default greenrobot EventBus, installed with
 * an index that also finds handler methods marked @l_2, so events posted here or through
 * EventBus.getDefault() reach both kinds of subscriber.
 */
public final class c_2 {

    private static final c_2 INSTANCE = new c_2(install());

    private final EventBus bus;

    private c_2(EventBus bus) {
        this.bus = bus;
    }

    private static EventBus install() {
        try {
            return EventBus.builder().addIndex(new MarkedMethodIndex()).installDefaultEventBus();
        } catch (EventBusException alreadyInstalled) {
            return EventBus.getDefault();
        }
    }

    /** The default bus. */
    public static c_2 c() {
        return INSTANCE;
    }

    /** Registers the subscriber's handlers. */
    public void r(Object subscriber) {
        bus.register(subscriber);
    }

    /** Unregisters the subscriber. */
    public void u(Object subscriber) {
        bus.unregister(subscriber);
    }

    public boolean k(Object subscriber) {
        return bus.isRegistered(subscriber);
    }

    /** Posts the event to the handlers of its type. */
    public void m(Object event) {
        bus.post(event);
    }

    public void p(Object event) {
        bus.post(event);
    }

    /** The last sticky event of the type, or null. */
    public <T> T f(Class<T> eventType) {
        return bus.getStickyEvent(eventType);
    }

    /** Removes the sticky event; true when it was the one held. */
    public boolean s(Object event) {
        return bus.removeStickyEvent(event);
    }

    /** Lists the @l_2 and @Subscribe handlers of each class that declares an @l_2 handler. */
    static final class MarkedMethodIndex implements SubscriberInfoIndex {
        @Override
        public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
            List<SubscriberMethodInfo> infos = new ArrayList<>();
            boolean marked = false;
            Method[] methods;
            try {
                methods = subscriberClass.getDeclaredMethods();
            } catch (Throwable e) {
                return null;
            }
            for (Method method : methods) {
                int modifiers = method.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)
                        || method.isBridge() || method.isSynthetic() || method.getParameterTypes().length != 1) {
                    continue;
                }
                l_2 mark = method.getAnnotation(l_2.class);
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (mark != null) {
                    marked = true;
                    infos.add(new SubscriberMethodInfo(method.getName(), method.getParameterTypes()[0],
                            mark.threadMode(), mark.priority(), mark.sticky()));
                } else if (subscribe != null) {
                    infos.add(new SubscriberMethodInfo(method.getName(), method.getParameterTypes()[0],
                            subscribe.threadMode(), subscribe.priority(), subscribe.sticky()));
                }
            }
            return marked ? new SimpleSubscriberInfo(subscriberClass, false,
                    infos.toArray(new SubscriberMethodInfo[0])) : null;
        }
    }
}
