package events;

import java.util.concurrent.Executor;

/**
 * Registers handlers of event types, each run on the executor given.
 */
public interface Subscriber {
    <T> void register(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
