/*
 * Routes events to handlers registered per event class and runs each handler call on the executor
 * given at registration. Events posted before dispatchQueuedEvents are held in a queue. That call
 * turns queuing off permanently and re-posts the held events in order; after it, post delivers
 * directly. Lookup uses the exact class from event.getType() as a map key, so supertypes are not
 * matched. Registration and queue state are guarded by the instance lock, while delivery iterates
 * the per-type concurrent maps outside it.
 */
package app.bus;

import androidx.annotation.GuardedBy;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import events.Event;
import events.EventHandler;
import events.Publisher;
import events.Subscriber;

class EventBus implements Subscriber, Publisher {

    private final Executor executor;
    /**
     * Per-type maps are ConcurrentHashMaps so post can iterate them after leaving the lock while
     * register adds to them; registering the same handler again for a type only replaces its
     * executor.
     */
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers = new HashMap<>();
    /**
     * Non-null while queuing is active; dispatchQueuedEvents sets it to null, which switches post
     * to direct delivery.
     */
    @GuardedBy("this")
    private Queue<Event<?>> queuedEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    /**
     * Retrieves the handlers and their Executors that are currently registered for the type of the given event.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers = this.subscribers.get(event.getType());

        if (subscribers == null) {
            return Collections.emptySet();
        }

        // The live entry set is returned; ConcurrentHashMap iteration is weakly consistent, so
        // concurrent registrations do not make the loop in post throw.
        return subscribers.entrySet();
    }

    @Override
    public synchronized <T> void register(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        DeviceConfig.checkNotNull(type);
        DeviceConfig.checkNotNull(handler);
        DeviceConfig.checkNotNull(executor);

        // The per-type map is created on the first handler registered for that class.
        if (!subscribers.containsKey(type))
            subscribers.put(type, new ConcurrentHashMap<>());

        @SuppressWarnings("unchecked")
        EventHandler<Object> safeHandler = (EventHandler<Object>) handler;

        subscribers.get(type).put(safeHandler, executor);
    }

    /**
     * Passes the event to the handler of the given entry.
     */
    private static void notifySubscriber(final Map.Entry<EventHandler<Object>, Executor> entry,
                                         final Event<?> event) {

        EventHandler<Object> subscriber = entry.getKey();
        subscriber.handle(event);
    }

    /**
     * Stops queuing and publishes the events queued so far.
     */
    void dispatchQueuedEvents() {
        Queue<Event<?>> events;

        synchronized (this) {
            // A second call finds null and does nothing, so queued events are delivered once.
            if (queuedEvents != null) {
                events = queuedEvents;
                queuedEvents = null;
            } else {
                events = null;
            }
        }

        if (events != null) {
            for (final Event<?> event : events) {
                // queuedEvents is already null here, so each event goes straight to its handlers,
                // in the order it was queued.
                this.post(event);
            }
        }
    }

    public void post(final Event<?> event) {
        DeviceConfig.checkNotNull(event);

        synchronized (this) {
            if (queuedEvents != null) {
                queuedEvents.add(event);
                return;
            }
        }

        // An event type with no handlers gets the empty set and is dropped without error.
        for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(() -> notifySubscriber(entry, event));
        }
    }
}
