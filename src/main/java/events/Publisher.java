package events;

/**
 * Posts events to their handlers.
 */
public interface Publisher {
    void post(Event<?> event);
}
