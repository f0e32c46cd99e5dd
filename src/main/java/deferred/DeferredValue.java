package deferred;

/**
 * A value that is got when it is asked for.
 */
public interface DeferredValue<T> {
    T get();
}
