package events;

/**
 * Handles the events of one type on the component bus.
 */
public interface EventHandler<T> {
    void handle(Event<? extends T> event);
}
